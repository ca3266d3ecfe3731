package com.telvator.bfglib;

/**
 * Told by bfgManager.pauseApp() and resumeApp() when the game should pause or resume, e.g. while
 * a bfgLib screen covers it.
 */
public interface bfgManagerPauseResumeDelegate {
	void bfgManagerShouldPauseGame();
	/**
	 * Called from bfgManager.resumeApp(), for example when the screen comes back on.
	 */
	void bfgManagerShouldResumeGame();
}
