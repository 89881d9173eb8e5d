package com.eltavo.desktop;

import com.badlogic.gdx.Gdx;
import com.eltavo.MainGame;
import com.eltavo.PlatformBridge;

/**
 * Stand-in for the platform's game services (sign-in, leaderboard, game-over hook), which can't be
 * had on the desktop: sign-in always succeeds, the best score is kept in memory and the rest is
 * written to the log.
 */
public final class DesktopPlatform implements PlatformBridge {
	MainGame game;
	private Integer bestScore;

	@Override
	public final void submitScore(int score) {
		if(bestScore == null || score > bestScore)
			bestScore = score;
	}

	@Override
	public final void signIn() {
		game.setSignedIn(true);
	}

	@Override
	public final void signOut() {
		game.setSignedIn(false);
	}

	@Override
	public final void showLeaderboard() {
		Gdx.app.log("Leaderboard", bestScore == null ? "no score submitted" : "best score " + bestScore);
	}

	@Override
	public final void onGameOverShown() {
		Gdx.app.log("Platform", "game-over screen shown");
	}
}
