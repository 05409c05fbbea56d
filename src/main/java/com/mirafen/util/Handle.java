package com.mirafen.util;

/**
 * An object that a Scope can register and look up while a graph of nodes is copied.
 */
public interface Handle
{
}
