package com.mirafen;

public class CellFormatRecord
{
}
