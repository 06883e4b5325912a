package com.elviza.android.ads;

/*
 * VPAIDPlayerConfig
 * Contains configuration values for the VPAID html player
 */
class VPAIDPlayerConfig {
	// html file
	public final static String PLAYER_HTML_FILE = "vpaid_player.html";
	/**
	 * Mutable and static, so a change affects every player in the process.
	 */
	public static boolean autoPlayEnabled = true;
	// ad states
	public enum VPAIDAdState {
		ad_session_in_progress,
		ad_session_not_started,
		error,
		completed,
		cancelled
	}
	// timeout in milliseconds
	public final static int TIMEOUT_MS = 9*1000; 
	// retry limit
	public final static int DEFAULT_RETRY_LIMIT = 8;
	// log tag
	public final static String LOG_TAG = "VPAIDPlayer";

	private VPAIDPlayerConfig() {
	}
}
