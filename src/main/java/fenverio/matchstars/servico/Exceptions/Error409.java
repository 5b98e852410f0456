/*
 * Checked exception wrapping a single message string, passed straight to the superclass.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error409 extends Exception {
	public Error409(String msg) {
		super(msg);
	}
}
