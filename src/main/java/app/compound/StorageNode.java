package app.compound;

import java.io.IOException;

/**
 * The parent of open elements: a storage, or the directory for the root storage. Each open child
 * holds a reference to it.
 */
interface StorageNode
{
	int addRef();

	/**
	 * Drops one reference; this may write to the file, hence IOException.
	 */
	int release()
		throws IOException;

	void addChild(Entry child);

	void removeChild(Entry child);

	Entry getFirstChild();
}
