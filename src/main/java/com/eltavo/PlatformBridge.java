package com.eltavo;

/**
 * The platform's game services: sign-in, the leaderboard and the hook called once the game-over
 * screen is shown. The launcher hands one in to MainGame.
 */
public interface PlatformBridge {
	void submitScore(int score);
	void signIn();
	void signOut();
	void showLeaderboard();
	/**
	 * The game calls this once for each time the game-over screen is shown.
	 */
	void onGameOverShown();
}
