/* Stand-in for the Presage SDK's IADHandler (not served by any registry): what became of an ad request. */
package io.presage.utils;

public interface IADHandler {

	void onAdFound();

	void onAdNotFound();

	void onAdClosed();
}
