package com.mirafen;

/**
 * Marks a holder of view or cell properties.
 */
interface PropertyHolder
{
}
