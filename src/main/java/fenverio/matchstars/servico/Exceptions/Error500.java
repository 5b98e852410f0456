/*
 * Checked exception whose only state is the message handed to Exception.
 */
package fenverio.matchstars.servico.Exceptions;

public class Error500 extends Exception{
	public Error500(String msg) {
		super(msg);
	}
}
