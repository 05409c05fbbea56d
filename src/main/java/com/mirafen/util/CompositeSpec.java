/*
 * Combines CopyableNode and Handle2 into one type without adding members.
 */
package com.mirafen.util;

public interface CompositeSpec extends CopyableNode, Handle2 {}
