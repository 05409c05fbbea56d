/*
 * Contract for mapping list indices and for moving or copying elements between backing object
 * arrays within a scope.
 */
package com.mirafen.util;

public interface ArrayStrategy
{
	ArrayStrategy resolve();
	
	int mapIndex(int m_index, int m_mod, Scope p_scope);

	void moveElements(Object[] p_from, Object[] p_to, int p_length, ObjectArrayList p_list, int p_mod, Scope p_scope);

	void copyElements(Object[] p_from, Object[] p_to, int p_length, ObjectArrayList p_list, int p_mod, Scope p_scope);
	
}
