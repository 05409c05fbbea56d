/*
 * Walks the records of the holder's context, iterated with STYLE_HIDDEN, and yields only the
 * BorderStroke entries whose owner is this holder. It keeps one matching item read ahead in next,
 * so hasNext is only a null check; release frees the underlying item source.
 */
package com.mirafen;

class RecordCursor
{

	private final model.ItemSource items;
	private final ViewHolder owner;
	private BorderStroke next;

	private final BorderStroke findNext()
	{
        do
	    {
		if(!this.items.hasMore())
			return null;

		BorderStroke borderstroke = (BorderStroke)this.items.nextItem();
		if(BorderStroke.getOwner(borderstroke) == this.owner)
			return borderstroke;
	    }while(true);
	}

    protected final boolean hasNext()
    {
        return next != null;
    }

    protected final BorderStroke next()
    {
        BorderStroke rc = next;
        this.next = findNext();

        return rc;
    }

    protected final void release()
    {
        this.items.release();
    }


    RecordCursor(ViewHolder viewHolder)
    {
	owner = viewHolder;
	items = ViewHolder.getContext(viewHolder).records.iterate(CellRangeView.STYLE_HIDDEN);
	next = findNext();
    }
}
