/*
 * Checked exception built from a message alone; any underlying cause is not attached.
 */
package fenverio.matchstars.servico.Exceptions;

public class ErrorConnectionException extends Exception{
	public ErrorConnectionException(String msg) {
		super(msg);
	}
}
