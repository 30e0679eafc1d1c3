/*
 * Stand-in for the UC game SDK (sign-in and billing), which no registry serves; only what the game calls.
 */
package cn.uc.gamesdk;

/** Thrown where the SDK is handed, or needs, a listener that is null. */
public class UCCallbackListenerNullException extends Exception {
	public UCCallbackListenerNullException() {
		super("callback listener is null");
	}
}
