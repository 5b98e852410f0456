/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error400 extends Exception {
	public Error400(String msg) {
		super(msg);
	}
}
