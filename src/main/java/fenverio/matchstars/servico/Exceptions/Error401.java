/*
 * Checked exception holding just the message given to its constructor; no extra fields.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error401 extends Exception {
	public Error401(String msg) {
		super(msg);
	}
}
