package com.eltavo.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.eltavo.MainGame;

/** Desktop start: the game in a resizable portrait window, with the platform stand-in. */
public final class DesktopLauncher {
	public static void main(String[] args) {
		DesktopPlatform platform = new DesktopPlatform();
		// The platform needs the game before anything starts, because signIn and signOut call
		// game.setSignedIn.
		platform.game = new MainGame(platform);
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Colour Board");
		// 480x640 is a third of the 1440x1920 screen and keeps its 3:4 shape.
		config.setWindowedMode(480, 640);
		config.setResizable(true);
		new Lwjgl3Application(platform.game, config);
	}
}
