/*
 * Merges Handle and TransientNode into one type without adding methods.
 */
package com.mirafen.util;

public interface Handle2 extends Handle, TransientNode 
{

}
