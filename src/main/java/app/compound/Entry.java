package app.compound;

import java.io.IOException;

/**
 * An open stream or storage. The open elements under one storage form a list through their
 * next-sibling links; getSid is the index of the element's directory entry.
 */
interface Entry
{
	Entry getNextSibling();

	// Returns the link it replaces.
	Entry setNextSibling(Entry sibling);

	/**
	 * The directory entry that _flush writes the size and start sector to.
	 */
	int getSid();

	// Writes the element's size and start sector back to its directory entry.
	void _flush()
		throws IOException;
}
