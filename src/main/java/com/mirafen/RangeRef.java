package com.mirafen;

public class RangeRef
{
}
