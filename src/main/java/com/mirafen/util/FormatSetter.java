package com.mirafen.util;

/**
 * The source a format property is set from; format properties accept only an IdGenerator
 * (see checkSpec).
 */
public abstract class FormatSetter
{
}
