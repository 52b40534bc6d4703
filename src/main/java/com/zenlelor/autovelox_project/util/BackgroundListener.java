package com.zenlelor.autovelox_project.util;

/**Questa interfaccia viene utilizzata per notificare un cambiamento del background
 *
 */
public interface BackgroundListener {

	/**
	 * Called when the background should be refreshed.
	 */
	public void setBackground();

}
