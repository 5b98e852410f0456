/*
 * Callback with two methods, onFinish and onError, each receiving a ServiceDataReceived, so both
 * paths get the same object type.
 */
package fenverio.matchstars.servico.Interfaces;

import fenverio.matchstars.servico.ServiceDataReceived;

public interface OnWebServiceCompleted {
	void onFinish(ServiceDataReceived returnData);
	void onError(ServiceDataReceived returnData);
}
