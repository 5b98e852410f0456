/*
 * Checked exception that stores nothing beyond its message; it has no cause constructor.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error511 extends Exception {
	public Error511(String msg) {
		super(msg);
	}
}
