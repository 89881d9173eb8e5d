/*
 * Drives the real game from the JUnit thread: each step is posted to the game's loop thread
 * through on(), which blocks until a frame has run it, and until() polls a condition that way for
 * up to ten seconds. start() wipes the preferences and installs a GL mock before launch(), so
 * every test begins on the settled menu with no saved best score or mute flag. stop() exits the
 * app after each test; some tests call stop() and launch() themselves to check what a new run
 * reads back from the preferences. Mockito checks the calls the game makes on the platform, the
 * music and the sounds, which are mocks because Gdx.audio is replaced.
 */
package com.eltavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

/**
 * One test for each thing a player can do: the real MainGame runs in a headless application (a
 * 480x640 screen, a mocked GL20 and mocked audio); the test clicks and presses keys through the
 * stage.
 */
class MainGameTest {
	/**
	 * Resolved under the user's home directory; start() deletes it, and launch() hands it to the
	 * configuration so the game's preferences land there.
	 */
	static final String PREFS = ".prefs/eltavo-test/";
	TestApp app;
	MainGame game;
	PlatformBridge platform;
	/**
	 * The Graphics spy made in mainLoop; tests stub and verify it to see the fullscreen and
	 * windowed calls.
	 */
	Graphics screen;

	/** Runs the game's loop; swaps in the screen size and recording audio before create(). */
	final class TestApp extends HeadlessApplication {
		/**
		 * Reads the outer field game, so launch() must assign it before building the app.
		 */
		TestApp(HeadlessApplicationConfiguration config) {
			super(game, config);
		}

		@Override
		protected void mainLoop() {
			// Replaced here, on the loop thread before super.mainLoop calls create(), so the game
			// sees a 480x640 screen and every Sound or Music it loads is a fresh mock that tests
			// can verify.
			Gdx.graphics = screen = mock(Graphics.class, delegatesTo(graphics));
			doReturn(480).when(screen).getWidth();
			doReturn(640).when(screen).getHeight();
			Gdx.audio = mock(Audio.class);
			when(Gdx.audio.newSound(any())).thenAnswer(call -> mock(Sound.class));
			when(Gdx.audio.newMusic(any())).thenAnswer(call -> mock(Music.class));
			super.mainLoop();
		}

		/**
		 * True only if the loop thread ended within five seconds, after exit() or after a quit the
		 * game handled itself.
		 */
		boolean stopped() throws InterruptedException {
			mainLoopThread.join(5000);
			return !mainLoopThread.isAlive();
		}
	}

	@BeforeEach
	void start() {
		// Only start() clears the preferences; a stop() and launch() within one test keeps the
		// saved score and mute flag.
		new FileHandle(new File(System.getProperty("user.home"), PREFS)).deleteDirectory();
		GL20 gl = mock(GL20.class);
		// Non-zero handles make shader and program creation look successful.
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		// SpriteBatch's shader compiles and links; every other query answers 0.
		Answer<Void> status = call -> {
			// Argument 1 is the queried parameter and argument 2 the result buffer; writing 1
			// reports a successful compile or link.
			if(call.<Integer>getArgument(1) == GL20.GL_COMPILE_STATUS || call.<Integer>getArgument(1) == GL20.GL_LINK_STATUS)
				call.<IntBuffer>getArgument(2).put(0, 1);
			return null;
		};
		doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
		doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any());
		Gdx.gl = Gdx.gl20 = gl;
		launch();
	}

	/** Starts a run as DesktopLauncher does: the platform first, then MainGame with it. */
	void launch() {
		// A new mock per run, so after a relaunch verify only counts calls of the new run.
		platform = mock(PlatformBridge.class);
		game = new MainGame(platform);
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = PREFS;
		app = new TestApp(config);
		// The menu buttons swing out from the centre; they are clicked once they have settled.
		until(() -> game.currentScene.equals("main") && !MainGame.stage.getRoot().findActor("btnQuit").hasActions());
	}

	@AfterEach
	void stop() throws InterruptedException {
		// The assertion fails if the loop did not stop within five seconds.
		app.exit();
		assertTrue(app.stopped());
	}

	/** Runs task on the game's thread between two frames and returns its result. */
	<T> T on(Supplier<T> task) {
		CompletableFuture<T> result = new CompletableFuture<T>();
		app.postRunnable(() -> {
			try {
				// A failed assertion or verify on the game thread is passed on, so join rethrows
				// it here wrapped in a CompletionException.
				result.complete(task.get());
			} catch(Throwable error) {
				result.completeExceptionally(error);
			}
		});
		// The timeout turns a stopped or stuck loop into a failure instead of a hang.
		return result.orTimeout(10, TimeUnit.SECONDS).join();
	}

	void until(Supplier<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		while(!on(condition)) {
			// Each poll costs one frame round trip; after ten seconds the test fails with "timed
			// out".
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.yield();
		}
	}

	/** Presses and releases the mouse over the middle of the actor, as a player clicks it. */
	void click(Actor actor) {
		on(() -> {
			Vector2 point = MainGame.stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth()/2, actor.getHeight()/2)));
			MainGame.stage.touchDown((int)point.x, (int)point.y, 0, 0);
			// Both touchDown and touchUp are needed for a click; the touchUp result only satisfies
			// the Supplier.
			return MainGame.stage.touchUp((int)point.x, (int)point.y, 0, 0);
		});
	}

	void key(int keycode) {
		// The non-short-circuit & sends keyUp even when keyDown was not handled.
		on(() -> MainGame.stage.keyDown(keycode) & MainGame.stage.keyUp(keycode));
	}

	Actor actor(String name) {
		// findActor also searches inside groups, so buttons within the pause or game-over groups
		// are found.
		return on(() -> MainGame.stage.getRoot().findActor(name));
	}

	Array<GameActor> balls() {
		return on(() -> {
			Array<GameActor> balls = new Array<GameActor>();
			// Only the root's direct children are scanned, in the stage's order.
			for(Actor actor : MainGame.stage.getActors())
				if("ball".equals(actor.getName()))
					balls.add((GameActor)actor);
			return balls;
		});
	}

	<T> T asset(String name, Class<T> type) {
		return MainGame.assets.get(name, type);
	}

	Array<GameActor> startGame() {
		click(actor("btnStart"));
		return spawned();
	}

	/** Waits for the four balls of a new game; the lowest is first. */
	Array<GameActor> spawned() {
		// Balls exist only once readyLabel has been cleared, as the next test shows: none before,
		// four after.
		until(() -> game.currentScene.equals("game") && game.readyLabel == null);
		return balls();
	}

	/** Gives the ball the colour of circle index (circle 0 faces the balls) and waits until it lands. */
	void land(GameActor ball, int index) {
		// Set on the game thread between frames; the game disables the ball once it lands.
		on(() -> ball.index = index);
		until(() -> !ball.enabled);
	}

	@Test
	void startShowsMenuAndSubmitsSavedBest() throws InterruptedException {
		for(String button : new String[] {"bg", "btnStart", "btnSign", "btnLeaders", "btnSound", "btnQuit"})
			assertTrue(actor(button).isVisible(), button);
		Actor start = actor("btnStart");
		// Stage coordinates of the start button once its swing-out has finished.
		assertEquals(new Vector2(480, 1160), new Vector2(start.getX(), start.getY()));
		until(() -> game.volume > 0.1f);
		verify(game.bgMusic).play();
		verify(platform, never()).submitScore(anyInt());
		// The best score goes to the preferences; the relaunch below keeps them, and the new run
		// submits 40 to its new platform mock.
		on(() -> game.saveScore(40));
		stop();
		launch();
		verify(platform).submitScore(40);
	}

	@Test
	void startGameSpawnsBallsAfterReady() {
		click(actor("btnStart"));
		until(() -> game.currentScene.equals("game"));
		// The four quarters exist as soon as the game scene is shown, before any ball.
		assertEquals(4, game.circles.size);
		assertEquals(0, balls().size);
		until(() -> game.readyLabel == null);
		assertEquals(4, balls().size);
		assertTrue(game.leftButton.enabled && game.rightButton.enabled);
		assertSame(balls().peek(), game.currentBall);
		GameActor lowest = balls().first();
		// Waits until the lowest ball's top edge is below the stage height of 1920.
		until(() -> lowest.getY() + lowest.getHeight() < 1920);
	}

	@Test
	void boardTurnsOnlyOnceItReachedItsTarget() {
		startGame();
		// With && the second press is only sent if the first was handled; the 90 degree result
		// shows the board turns one step, not two.
		on(() -> MainGame.stage.keyDown(Keys.LEFT) && MainGame.stage.keyDown(Keys.LEFT));
		until(() -> game.leftButton.enabled);
		assertEquals(90, Math.round(Math.toDegrees(game.circles.get(3).body.getAngle())));
		// The actor follows its body's angle to within half a degree.
		assertEquals(90, on(() -> game.circles.get(3).getRotation()), .5f);
		verify(asset("sndMove.ogg", Sound.class)).play(.3f);
		click(game.rightButton);
		until(() -> game.leftButton.enabled);
		assertEquals(0, Math.round(Math.toDegrees(game.circles.get(0).body.getAngle())));
		click(game.leftButton);
		until(() -> game.leftButton.enabled);
		assertEquals(90, Math.round(Math.toDegrees(game.circles.get(0).body.getAngle())));
	}

	@Test
	void ballOnItsOwnColourScores() {
		Array<GameActor> balls = startGame();
		GameActor ball = balls.first();
		// Index 0 matches circle 0, which faces the balls, so the landing scores 10.
		land(ball, 0);
		assertEquals(10, game.score);
		verify(asset("sndYes.ogg", Sound.class)).play(.5f);
		assertEquals(10, game.prefs.getInteger("score"));
		verify(platform).submitScore(10);
		until(() -> ball.enabled);
		assertSame(ball, game.currentBall);
		// The ball is reused as the next current ball and placed above the rest: 15 physics units
		// is 480 stage pixels at 32 pixels per unit.
		assertTrue(ball.body.getPosition().y > balls.get(3).body.getPosition().y + 15);
	}

	@Test
	void ballOnAnotherColourEndsTheGame() {
		// Index 1 does not match circle 0, so this landing ends the game.
		land(startGame().first(), 1);
		verify(asset("sndNo.ogg", Sound.class)).play(.5f);
		verify(game.gameOverSound).play(.9f);
		// The game-over screen follows later, hence the timeout.
		verify(platform, timeout(5000)).onGameOverShown();
		key(Keys.LEFT);
		verify(asset("sndMove.ogg", Sound.class), never()).play(.3f);
		assertFalse(game.pauseButton.enabled || game.leftButton.enabled);
		// The quarters' bodies are destroyed, so no quarter may still hold one.
		assertTrue(on(() -> {
			Array<Body> alive = new Array<Body>();
			MainGame.world.getBodies(alive);
			for(GameActor circle : game.circles)
				if(circle.body != null && !alive.contains(circle.body, true))
					return false;
			return true;
		}));
		Actor digit = game.gameOverGroup.getChildren().peek();
		// The score digit is centred at 720, half the 1440 stage width.
		assertEquals(720, digit.getX() + digit.getWidth()/2);
		assertTrue(game.gameOverGroup.isVisible());
		assertEquals(0, game.score);
		verify(platform, never()).submitScore(anyInt());
	}

	@Test
	void restartAndQuitAfterGameOver() {
		land(startGame().first(), 2);
		verify(platform, timeout(5000)).onGameOverShown();
		click(game.gameOverGroup.findActor("btnRestart"));
		land(spawned().first(), 3);
		// times(2) counts both game-overs of this run.
		verify(platform, timeout(5000).times(2)).onGameOverShown();
		click(game.gameOverGroup.findActor("btnQuit"));
		until(() -> game.currentScene.equals("main"));
	}

	@Test
	void pauseStopsTheGame() {
		GameActor ball = startGame().first();
		click(game.pauseButton);
		assertTrue(game.pauseGroup.isVisible());
		// While paused, neither the key nor the physics may change the board or the ball.
		float y = on(() -> ball.body.getPosition().y);
		key(Keys.LEFT);
		assertEquals(0, Math.round(Math.toDegrees(game.circles.get(0).body.getAngle())));
		assertEquals(y, on(() -> ball.body.getPosition().y));
		click(game.pauseGroup.findActor("btnResume"));
		until(() -> ball.body.getPosition().y < y);
		click(game.pauseButton);
		click(game.pauseGroup.findActor("btnQuit"));
		until(() -> game.currentScene.equals("main"));
	}

	@Test
	void soundButtonMutesAndIsRemembered() throws InterruptedException {
		click(game.soundButton);
		assertTrue(game.prefs.getBoolean("mute"));
		// After muting, the button shows btnSound.png and the music pauses.
		assertSame(asset("btnSound.png", Texture.class), game.soundButton.region.getTexture());
		verify(game.bgMusic).pause();
		stop();
		launch();
		// The mute flag is read back on relaunch, so the new run never starts the music.
		assertSame(asset("btnSound.png", Texture.class), game.soundButton.region.getTexture());
		verify(game.bgMusic, never()).play();
		click(game.soundButton);
		assertSame(asset("btnMute.png", Texture.class), game.soundButton.region.getTexture());
		verify(game.bgMusic).play();
	}

	@Test
	void signButtonAsksThePlatform() {
		// Makes the mock answer sign-in as DesktopPlatform does, so the button flips to sign-out.
		doAnswer(call -> { game.setSignedIn(true); return null; }).when(platform).signIn();
		click(game.signInButton);
		verify(platform).signIn();
		assertSame(asset("btnSignOut.png", Texture.class), game.signInButton.region.getTexture());
		click(game.signInButton);
		verify(platform).signOut();
	}

	@Test
	void leaderboardButtonAsksThePlatform() {
		click(actor("btnLeaders"));
		verify(platform).showLeaderboard();
	}

	@Test
	void backGoesToMenuThenCloses() throws InterruptedException {
		startGame();
		key(Keys.BACK);
		until(() -> game.currentScene.equals("main"));
		key(Keys.BACK);
		// A second BACK in the menu ends the application.
		assertTrue(app.stopped());
	}

	@Test
	void quitInMenuCloses() throws InterruptedException {
		click(actor("btnQuit"));
		assertTrue(app.stopped());
	}

	@Test
	void enterAndEscapeSwitchFullscreen() {
		// The size set here is what ESCAPE restores; stubbing isFullscreen makes ESCAPE take the
		// windowed branch.
		on(() -> { game.resize(600, 800); return null; });
		key(Keys.ENTER);
		on(() -> verify(screen).setFullscreenMode(any()));
		on(() -> doReturn(true).when(screen).isFullscreen());
		key(Keys.ESCAPE);
		on(() -> verify(screen).setWindowedMode(600, 800));
	}

	@Test
	void musicPausesWhileMinimised() {
		on(() -> { game.pause(); return null; });
		verify(game.bgMusic).pause();
		on(() -> { game.resume(); return null; });
		// Once at start and once on resume.
		verify(game.bgMusic, times(2)).play();
	}

	@Test
	void bestScoreIsKeptOnlyWhenBeaten() {
		// Only a score above the saved best is kept; a tie or a lower score returns false.
		assertTrue(game.saveScore(20));
		assertFalse(game.saveScore(20));
		assertFalse(game.saveScore(10));
		assertEquals(20, game.prefs.getInteger("score"));
	}
}
