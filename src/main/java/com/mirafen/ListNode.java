/*
 * Singly linked node of text and index, owned by a BiffStreamWriter.
 */
package com.mirafen;

public class ListNode
{
	com.mirafen.util.CharBuffer text;
	int index;
	ListNode next;
	private final BiffStreamWriter owner;

	public ListNode(BiffStreamWriter biffstreamwriter)
	{
		owner = biffstreamwriter;
	}
}
