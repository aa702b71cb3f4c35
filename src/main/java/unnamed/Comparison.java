/*
 * Immutable pair of an actual value and its diff text, printed in failure descriptions.
 */
package unnamed;

public class Comparison {

	private final String actual;
	private final String diff;

	public Comparison( String actual, String diff ) {
		this.actual = actual;
		this.diff = diff;
	}

	public String getActual() {
		return actual;
	}

	public String getDiff() {
		return diff;
	}

}
