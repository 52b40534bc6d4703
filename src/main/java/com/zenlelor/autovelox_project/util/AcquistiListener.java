package com.zenlelor.autovelox_project.util;

/**Questa interfaccia viene utilizzata per essere informati sui cambiamenti che riguardano gli acquisti
 *
 */
public interface AcquistiListener {

	/**
	 * Callbacks fired when the purchase state, the purchase support or the app version check for
	 * purchases may have changed.
	 */
	public void aggiornaSituazioneAcquisti();
	public void aggiornaSupportoAcquisti();
	public void verificaUltimaVersioneAppXAcquisti();
}
