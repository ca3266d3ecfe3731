package co.midalor.sdk.internal.net.action.v2;

/**
 * An action that sets its own network timeout; null leaves the default.
 */
public interface ITimeoutProvider {

	/**
	 * Boxed so that null can mean no timeout of its own.
	 */
	Integer getTimeout();
}
