/*
 * One biometric check: its cancellation signal and whether it has been answered.
 */
package unnamed;

import android.os.CancellationSignal;

public final class AuthSession {
	public final CancellationSignal cancellationSignal = new CancellationSignal();
	public boolean done;
}
