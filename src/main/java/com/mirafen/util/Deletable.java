package com.mirafen.util;

/**
 * Something that the user can delete.
 */
public interface Deletable
{
	/**
	 * Callers must handle a CodeException when the delete is refused.
	 */
	void delete () throws CodeException;
}
