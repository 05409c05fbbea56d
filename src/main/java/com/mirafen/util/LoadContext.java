package com.mirafen.util;

/**
 * What a reader hands to the objects it creates: the context of the load under way.
 */
public interface LoadContext {

    /**
     * What it returns depends on the reader that implements it.
     */
    Object getContext();
}
