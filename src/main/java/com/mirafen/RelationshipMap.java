/*
 * Hashtable of relationships keyed by ids of the form rId1, rId2 and so on, where each add takes
 * the lowest free id.
 */
package com.mirafen;

import java.util.Hashtable;

public class RelationshipMap {
	private Hashtable relationships = new Hashtable();

	public final Hashtable getRelationships() {
		return relationships;
	}

	public final String addRelationship(Relationship xsirel) {
		String id = this.nextId();
		relationships.put(id, xsirel);
		return id;
	}

	public final String nextId() {
		String id = null;
		// Linear search from 1, so with rId1 and rId3 present it returns rId2.
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			id = new StringBuffer().append("rId").append(i).toString();
			if (!relationships.containsKey(id))
				break;
		}
		return id;
	}

	public final int size() {
		return relationships.size();
	}

	public final void Clear() {
		relationships.clear();
	}

	/**
	 * Stores under a caller-chosen id, replacing any entry already under that id.
	 */
	public final void put(String id, Relationship xsirel) {
		relationships.put(id, xsirel);
	}

	public final String getTargetById(String id) {
		Relationship rel = (Relationship) relationships.get(id);
		if (rel != null)
			return rel.getId();
		return null;
	}

}
