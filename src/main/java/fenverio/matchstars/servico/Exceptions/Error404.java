/*
 * Checked exception with only a message; throwing methods must declare it explicitly.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error404 extends Exception {
	public Error404(String msg) {
		super(msg);
	}
}
