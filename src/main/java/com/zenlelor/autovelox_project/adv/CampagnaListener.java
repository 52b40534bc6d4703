package com.zenlelor.autovelox_project.adv;

/**
 * Told how a campaign ended: the user went on through it (onGo) or closed it (onClose).
 */
public interface CampagnaListener {

	public void onGo();

	/**
	 * This is also called when no campaign is shown, so the caller always goes on.
	 */
	public void onClose();
}
