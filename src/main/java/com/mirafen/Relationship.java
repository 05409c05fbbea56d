/*
 * Immutable pairing of a relationship id with its target, plus a flag for external targets.
 */
package com.mirafen;

public class Relationship {
	private boolean external;
	private String relId;
	private String relTarget;

	private Relationship() {

	}

	public Relationship(String id, String target) {
		relId = id;
		relTarget = target;
	}

	/**
	 * The two-argument form leaves external false.
	 */
	public Relationship(String id, String target, boolean isExternal) {
		this(id, target);
		external = isExternal;
	}

	public final boolean isExternal() {
		return external;
	}

	public final String getId() {
		return relId;
	}

	public final String getTarget() {
		return relTarget;
	}
}
