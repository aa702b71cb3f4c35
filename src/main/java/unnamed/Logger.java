/*
 * Prints each error message to standard error; tests override it.
 */
package unnamed;

public class Logger {

	public void error( String message ) {
		System.err.println( message );
	}

}
