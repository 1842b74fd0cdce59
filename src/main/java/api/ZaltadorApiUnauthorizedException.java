/*
 * Signals an HTTP 401 by type, so ZaltadorApiResponseHandler.onFailure sends a logout message
 * instead of showing an error.
 */
package api;

public class ZaltadorApiUnauthorizedException extends Throwable {

	private static final long serialVersionUID = -4589425603273663352L;

	public ZaltadorApiUnauthorizedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
