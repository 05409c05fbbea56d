/*
 * Keeps a sheet's GRObject items in a doubly linked list through their prevSibling and nextSibling
 * fields; append and remove keep head, tail and size in step. Moves to either end are built from
 * remove plus relinking. copy rebuilds the list from another list and keeps its ids, and
 * computeBounds folds every object's position into one area.
 */
package com.mirafen;

class ObjectList {
	AxisMetrics owner;
	GRObject head;
	GRObject tail;
	int size;
	/**
	 * Next id candidate; nextId returns it without advancing it.
	 */
	int lastId;

	ObjectList(AxisMetrics owner) {
		this.owner = owner;

		// Object ids start at 1.
		lastId = 1;
	}
	final void append(GRObject object) {
		object.prevSibling = tail;
		if (tail != null)
			tail.nextSibling = object;
		else
			head = object;
		tail = object;
		size++;
	}
	final void moveToTail(GRObject object) {
		if (tail != object) {
			remove(object);
			append(object);
		}
	}
	final void clear() {
		while (head != null) {
			remove(head);
		}
	}
	final void clearMarks() {
		for (GRObject temp = head; temp != null; temp = temp.nextSibling) {
			temp.layerIndex = 0;
		}
	}
	final void copy(ObjectList from, CellSpan archive) {
		clear();
		for (GRObject source = from.head; source != null; source = source.nextSibling) {
			GRObject copy = source.createCopy(owner, archive);
			append(copy);
			copy.objectId = source.objectId;
		}
		lastId = from.lastId;
	}
	/**
	 * Only sets the flag; the object stays linked and counted.
	 */
	final void delete(GRObject object) {
		object.m_bDeleted = true;
	}
	final GRObject findById(int id) {
		GRObject object;
		for (object = this.head;
			object != null && object.objectId != id;
			object = object.nextSibling) {
		}
		return object;
	}
	final GRObject findObject(final GRObject find) {
		GRObject object = head;
		while (object != find && object != null)
			object = object.nextSibling;
		return object;
	}
	final GRObject findByName(String name) {
		GRObject object;
		for (object = this.head;
			object != null && (object.name == null || !object.name.equals(name));
			object = object.nextSibling) {
		}
		return object;
	}
	final void computeBounds(CellArea area) {
		// Starts from inverted sentinels so that the first object sets every edge. With no
		// objects, top stays at 1 << 30, above bottom's -1, and all edges become -1.
		area.setBounds(1 << 30, 1 << 15, -1, -1);
		for (GRObject object = head; object != null; object = object.nextSibling) {
			if (object.m_pos.getTopCell() < area.getTopCell())
				area.setTopCell(object.m_pos.getTopCell());
			if (object.m_pos.getBottomCell() > area.getBottomCell())
				area.setBottomCell(object.m_pos.getBottomCell());
			if (object.m_pos.getLeftCell() < area.getLeftCell())
				area.setLeftCell(object.m_pos.getLeftCell());
			if (object.m_pos.getRightCell() > area.getRightCell())
				area.setRightCell(object.m_pos.getRightCell());
		}
		if (area.getTopCell() > area.getBottomCell())
			area.setBounds(-1, -1, -1, -1);
	}
	/**
	 * With ids 1 and 2 in use and lastId 1, this returns 3. Until an object holds that id, a
	 * repeat call returns it again, and a result needs a free id in 1..0xFFFF.
	 */
	final int nextId() {
		while (findById(lastId) != null) {
			// Wrap around to 1 once the id leaves the 16-bit range.
			if ((++lastId & 0xFFFF0000) != 0) {
				lastId = 1;
			}
		}
		return lastId;
	}
	final boolean isFull() {
		return size >= 0xFFFF;
	}
	/**
	 * The object must be in this list, since size drops and the neighbours are relinked without a
	 * check.
	 */
	public final void remove(GRObject object) {
		size--;

		GRObject prevSibling = object.prevSibling;
		GRObject nextSibling = object.nextSibling;
		object.prevSibling = null;
		object.nextSibling = null;

		if (nextSibling != null)
			nextSibling.prevSibling = prevSibling;
		else
			tail = prevSibling;
		if (prevSibling != null)
			prevSibling.nextSibling = nextSibling;
		else
			head = nextSibling;
	}
	/**
	 * remove has already lowered size, so it is restored once the object is linked in front.
	 */
	final void moveToHead(GRObject object) {
		if (this.head != object) {
			remove(object);
			object.nextSibling = head;
			head.prevSibling = object;
			head = object;
			size++;
		}
	}
}
