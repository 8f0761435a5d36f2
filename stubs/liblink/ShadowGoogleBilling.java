// Stand-in for the game's native library liblink: records, in order, what its callbacks receive.
package liblink;

import com.prinenor.linktheslug.GoogleBilling;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleBilling.class)
public class ShadowGoogleBilling {
	public static final List<String> received = new ArrayList<String>();

	/**
	 * Replaces the native method, so no game code runs; only the text is kept.
	 */
	@Implementation
	protected static void nativeactionFinished(long callback_address, int resultMessage) {
		received.add(callback_address + " " + resultMessage);
	}

	@Implementation
	protected static void nativepurchaiseFinished(long callback_address, int resultMessage, String sku) {
		received.add(callback_address + " " + resultMessage + " " + sku);
	}
}
