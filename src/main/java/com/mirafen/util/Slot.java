package com.mirafen.util;

/**
 * One of the shared keys in CellFormat; it holds no state and is compared by identity.
 */
public final class Slot
{
}
