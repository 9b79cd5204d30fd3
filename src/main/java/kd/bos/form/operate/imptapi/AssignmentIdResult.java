package kd.bos.form.operate.imptapi;

/**
 * The id a reference value resolved to, and whether resolving it recorded an error for the row.
 */
class AssignmentIdResult {

	private final Object id;

	private final boolean containsError;

	AssignmentIdResult(Object id, boolean containsError) {
		this.id = id;
		this.containsError = containsError;
	}

	/**
	 * Null when nothing was found.
	 */
	public Object getId() {
		return id;
	}

	/**
	 * Set apart from the id; a null id alone does not show whether an error was recorded.
	 */
	public boolean isContainsError() {
		return containsError;
	}
}
