/*
 * Runs the game: render shows the loading image until the asset manager finishes, then requests
 * the main scene. switchScene clears the stage and schedules a SceneLoadTask that builds the
 * "main" or "game" scene and sets currentScene, and render branches on that name. In the game
 * scene render steps the Box2D world, turns the four board quarters toward targetAngle and places
 * the buttons. ContactHandler scores a ball that meets a quarter of its own index and ends the run
 * otherwise. Bodies and joints queued in deadBodies and joints are destroyed at the end of render,
 * only while the world is unlocked.
 */
package com.eltavo;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class MainGame extends ApplicationAdapter {
	static AssetManager assets;
	private Viewport viewport;
	static Stage stage;
	static World world;
	static InputListener touchListener;

	private SpriteBatch batch;
	private Vector2 stagePos;
	/**
	 * Board angle in whole degrees that render turns the quarters toward; each arrow press adds
	 * +90 or -90, and only resetScene sets it back to 0.
	 */
	private float targetAngle;
	
	/**
	 * The four board quarters in order circle0 to circle3, each with index equal to its position;
	 * render drives quarters 1 to 3 from quarter 0.
	 */
	Array<GameActor> circles;
	JsonValue mapJson;
	String currentScene;
	
	float mapWidth, mapHeight;
	boolean signedIn;
	Preferences prefs;
	String mapColor;
	
	/**
	 * Grows by 10 per matching contact and is reset to 0 by resetScene.
	 */
	int score = 0;
	/**
	 * Music volume that render raises from 0 toward 0.2 in steps of 0.005, about 40 frames; muting
	 * sets it back to 0 so the next play fades in again.
	 */
	float volume = 0;
	/**
	 * False while the app is paused; each sound or music play in this file checks it together with
	 * the mute preference.
	 */
	boolean soundOn = true;
	
	Group pauseGroup, gameOverGroup;
	TextureAtlas numberAtlas;
	Music bgMusic;
	Sound gameOverSound;
	/**
	 * Scene that SceneLoadTask will build; switchScene sets it just before scheduling the task.
	 */
	String pendingScene;
	private Timer.Task sceneTask;
	
	/**
	 * Box2D bodies can't be destroyed during a step or a contact callback, so ContactHandler and
	 * resetScene only queue them here and render destroys them once the world is unlocked.
	 */
	static Array<Body> deadBodies;
	private static Array<Joint> joints;
	PlatformBridge platform;
	private boolean assetsLoaded;
	/**
	 * currentBall is the highest ball in the falling stack; each respawned ball is placed 15.625
	 * above it.
	 */
	GameActor signInButton, soundButton, pauseButton, leftButton, rightButton, currentBall, scoreLabel, readyLabel;
	/**
	 * While true, render neither steps the world nor acts the stage but still draws, so the game
	 * scene freezes in place.
	 */
	boolean paused;
	private OrthographicCamera camera;
	/**
	 * Last windowed size, used to restore the window on leaving fullscreen.
	 */
	int screenWidth, screenHeight;

	public MainGame(PlatformBridge platform) {
		currentScene = "";
		this.platform = platform;
	}

	@Override
	public final void create() {
		batch = new SpriteBatch();
		// A timer task takes Gdx.app when it is made, so it can't be made before the application.
		sceneTask = new SceneLoadTask(this);
		touchListener = new InputHandler();
		deadBodies = new Array<Body>();
		joints = new Array<Joint>();
		screenWidth = Gdx.graphics.getWidth();
		screenHeight = Gdx.graphics.getHeight();
		assets = new AssetManager();
		// Catching the back key lets keyUp return from the game to the main scene instead of
		// closing the app.
		Gdx.input.setCatchBackKey(true);
		
		circles = new Array<GameActor>();
		prefs = Gdx.app.getPreferences("preferences");
		// Resends the stored best score to the platform at every start.
		if(prefs.contains("score"))
			platform.submitScore(prefs.getInteger("score"));
		
		// 45 by 60 units is the 1440 by 1920 stage at 32 pixels per unit, the factor render
		// divides by when it centres the camera.
		camera = new OrthographicCamera(45, 60);
		// FillViewport keeps the 1440 by 1920 virtual size and aspect, filling the screen and
		// cropping whichever side overflows.
		viewport = new FillViewport(1440, 1920);
		// Zero gravity, so balls move only by the velocity they are given when they spawn.
		world = new World(new Vector2(0, 0), true);
		world.setContactListener(new ContactHandler());
		stage = new Stage(viewport, batch);
		Gdx.input.setInputProcessor(stage);
		SceneBuilder.loadAssets(false);
		// Centres the loading image on the stage; for an image 400 pixels wide, x is (1440 - 400)
		// / 2 = 520.
		stage.addActor(new GameActor("", (1440 - assets.get("loading.png", Texture.class).getWidth())/2f, (1920 - assets.get("loading.png", Texture.class).getHeight())/2f, new TextureRegion(assets.get("loading.png", Texture.class))));
	}
	
	/**
	 * resetScene cancels any build still pending, so only the latest request runs; the build is
	 * delayed by the last frame's time, capped at 0.02 s.
	 */
	final void switchScene(String sceneName) {
		resetScene();
		pendingScene = sceneName;
		Timer.schedule(sceneTask, Math.min(Gdx.graphics.getDeltaTime(), 0.02f));
	}
	
	/**
	 * Returns shared state to empty: currentScene becomes "" so render takes the loading branch,
	 * every world body and joint is queued for destruction, the stage is emptied and one frame is
	 * drawn before the loading image is added back.
	 */
	private void resetScene() {
		currentScene = "";
		sceneTask.cancel();
		mapColor = null;
		paused = false;
		score = 0;
		circles.clear();
		targetAngle = 0;
		if(gameOverSound != null)
			gameOverSound.stop();
		
		if(world != null) {
			world.clearForces();
			world.getJoints(joints);
			world.getBodies(deadBodies);
		}
		stage.clear();
		// Drawing a frame also runs the destroy pass at the end of render, so while the world is
		// unlocked the queued bodies and joints are gone before the next scene builds its own.
		render();
		
		stage.addActor(new GameActor("", (1440 - assets.get("loading.png", Texture.class).getWidth())/2f, (1920 - assets.get("loading.png", Texture.class).getHeight())/2f, new TextureRegion(assets.get("loading.png", Texture.class))));
	}

	@Override
	public final void render() {
		// Fades the music in once a scene is up, unless muted or paused.
		if(!currentScene.isEmpty() && !prefs.getBoolean("mute", false) && soundOn && volume < 0.2f) {
			volume += 0.005f;
			bgMusic.setVolume(volume);
		}
		
		// mapColor is a colour string from the map file; with none, the previous clear colour
		// stays.
		if(mapColor != null) {
			Color color = Color.valueOf(mapColor);
			Gdx.gl.glClearColor(color.r, color.g, color.b, 1);
		}
	    
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
	    if(currentScene.equals("game")) {
			if(!paused) {
				// Centres the map on the 1440 by 1920 stage; a 1200 by 1600 map puts the root at
				// (120, 160).
				stage.getRoot().setPosition((1440-mapWidth)*.5f, (1920-mapHeight)*.5f);
				// Camera centre in world units is the stage centre minus the root offset, divided
				// by 32; a root at (120, 160) gives (18.75, 25).
				camera.position.set((720 - stage.getRoot().getX())/32, (960 - stage.getRoot().getY())/32, 0);
				camera.update();
				// A score sets the label to scale 0.8 and alpha 1; it then grows by 0.02 and fades
				// by 0.05 each frame, vanishing after about 20 frames near scale 1.2.
				if(scoreLabel.getColor().a > 0) {
					scoreLabel.setScale(scoreLabel.getScaleX()+.02f);
					scoreLabel.setAlpha(Math.max(scoreLabel.getColor().a-0.05f, 0));
				}
				
				// The groups are children of the offset root, so moving them by minus that offset
				// pins them to the stage origin.
				pauseGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
				gameOverGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
				
				// Turns the board 9 degrees per frame toward targetAngle; a 90-degree turn takes
				// 10 frames. The angle is rounded to whole degrees, so steps land exactly on the
				// target. The arrow buttons are enabled again only once it is reached. After game
				// over the quarter bodies are destroyed, so the board is no longer touched.
				if(pauseButton.enabled) {
					if(Math.round(Math.toDegrees(circles.get(0).body.getAngle())) > targetAngle)
						circles.get(0).body.setTransform(circles.get(0).body.getPosition(), (float)Math.toRadians(Math.round(Math.toDegrees(circles.get(0).body.getAngle())-9)));
					else if(Math.round(Math.toDegrees(circles.get(0).body.getAngle())) < targetAngle)
						circles.get(0).body.setTransform(circles.get(0).body.getPosition(), (float)Math.toRadians(Math.round(Math.toDegrees(circles.get(0).body.getAngle())+9)));
					else {
						leftButton.enabled = true;
						rightButton.enabled = true;
					}
				
					// Quarters 1 to 3 copy quarter 0's position and angle every frame, so the four
					// turn as one board.
					circles.get(1).body.setTransform(circles.get(0).body.getPosition(), circles.get(0).body.getAngle());
					circles.get(2).body.setTransform(circles.get(0).body.getPosition(), circles.get(0).body.getAngle());
					circles.get(3).body.setTransform(circles.get(0).body.getPosition(), circles.get(0).body.getAngle());
				}
				
				// Position control buttons
				stagePos = stage.screenToStageCoordinates(new Vector2(0, Gdx.graphics.getHeight()));
				// Screen y grows downward, so screen (0, height) is the bottom-left stage corner;
				// subtracting the root offset turns it into root-local coordinates, which keeps
				// the arrows in the visible corners whatever the viewport crops.
				leftButton.setPosition(stagePos.x-stage.getRoot().getX(), stagePos.y-stage.getRoot().getY());
				stagePos = stage.screenToStageCoordinates(new Vector2(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
				rightButton.setPosition(stagePos.x-rightButton.getWidth()-stage.getRoot().getX(), stagePos.y-stage.getRoot().getY());
				stagePos = stage.screenToStageCoordinates(new Vector2(Gdx.graphics.getWidth(), 0));
				// Pause sits 20 pixels in from the top-right visible corner.
				pauseButton.setPosition(stagePos.x-pauseButton.getWidth()-20-stage.getRoot().getX(), stagePos.y-pauseButton.getHeight()-20-stage.getRoot().getY());
				
				// One fixed 1/30 s physics step per frame whatever the frame time, with 8 velocity
				// and 3 position iterations; actor time is capped at 0.02 s.
				world.step(1 / 30f, 8, 3);
				stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.02f));
			}
			stage.draw();
		} else if(currentScene.equals("main")) {
			// The main scene also steps physics but has no board or controls to place.
			world.step(1 / 30f, 8, 3);
			stage.getRoot().setPosition((1440-mapWidth)*.5f, (1920-mapHeight)*.5f);
			camera.position.set((720 - stage.getRoot().getX())/32, (960 - stage.getRoot().getY())/32, 0);
			camera.update();
			stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.02f));
			stage.draw();
		} else {
			// Loading screen: the root stays at the origin, where the loading image was centred.
			stage.getRoot().setPosition(0, 0);
			camera.position.set((720 - stage.getRoot().getX())/32, (960 - stage.getRoot().getY())/32, 0);
			camera.update();
			stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.02f));
			stage.draw();
			
			// assets.update loads a little more each frame and returns true once the queue is
			// done; the music, sound and atlas are then cached and the main scene is requested,
			// once only because of assetsLoaded.
			if(!assetsLoaded && assets.update()) {
				assetsLoaded = true;
				SceneBuilder.setup();
				bgMusic = assets.get("sndBg.ogg", Music.class);
				playMusic();
				gameOverSound = assets.get("sndGameOver.ogg", Sound.class);
				numberAtlas = assets.get("number.atlas", TextureAtlas.class);
				switchScene("main");
			}
		}
		
		// Joints go first because destroying a body also destroys its joints, which would leave
		// the queued joint references dangling.
		if(!world.isLocked()) {
			for(int i = 0; i < joints.size; i++)
				world.destroyJoint(joints.get(i));
    	
			for(int i = 0; i < deadBodies.size; i++)
				world.destroyBody(deadBodies.get(i));
    	
			joints.clear();
			deadBodies.clear();
		}
	}
	
	@Override
	public final void pause() {
		// Skipped while currentScene is empty, which covers the loading screen before bgMusic is
		// assigned.
		if(!currentScene.isEmpty()) {
			bgMusic.pause();
			soundOn = false;
		}
		super.pause();
	}

	@Override
	public final void resume() {
		super.resume();
		
		if(!currentScene.isEmpty()) {
			soundOn = true;
			// assets.update returns false while loading remains; finishLoading then blocks until
			// all of it is done, before the music restarts.
			if(!assets.update())
				assets.finishLoading();
			playMusic();
		}
	}

	@Override
	public final void resize(int width, int height) {
		super.resize(width, height);
		viewport.update(width, height);
		
		// Fullscreen sizes are not stored, so ESCAPE goes back to the last windowed size.
		if(!Gdx.graphics.isFullscreen()) {
			screenWidth = width;
			screenHeight = height;
		}
	}

	@Override
	public final void dispose() {
		// resetScene queues the world's bodies and joints and, through render, destroys them
		// before the world itself is disposed.
		resetScene();
		batch.dispose();
		stage.dispose();
		assets.dispose();
		if(world != null)
			world.dispose();
		System.gc();
	}
	
	/**
	 * One listener shared by scene actors: names starting with "btn" shrink to 0.9 while pressed
	 * and act on release, while the arrow controls turn the board on press. Key events arrive
	 * through the focus actor each scene adds. Targets are cast to GameActor, so only GameActor
	 * instances may carry this listener.
	 */
	final class InputHandler extends InputListener {
		private MainGame game;

		InputHandler() {
			game = MainGame.this;
		}
		
		@Override
		public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
			if(((GameActor)event.getTarget()).enabled) {
				// min(3, length) keeps names shorter than three characters, such as the empty
				// names of plain actors, from throwing.
				if(event.getTarget().getName().substring(0, Math.min(3, event.getTarget().getName().length())).equals("btn")) {
					((GameActor)event.getTarget()).pressScale = .9f;
					if(!game.prefs.getBoolean("mute", false) && game.soundOn)
						assets.get("sndBtn.ogg", Sound.class).play(.9f);
				}
				
				// Arrows act on press and only while not paused; rotateBoard then disables both,
				// so presses are ignored until render reaches the new angle.
				if(!game.paused) {
					if(event.getTarget().getName().equals("controlLeft")) {
						game.rotateBoard(90);
					} else if(event.getTarget().getName().equals("controlRight")) {
						game.rotateBoard(-90);
					}
				}
			}
			// Returning true claims the touch, so touchUp is delivered to this listener.
			return true;
		}
		
		@Override
		public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
			super.touchUp(event, x, y, pointer, button);
			
			if(((GameActor)event.getTarget()).enabled) {
				if(event.getTarget().getName().substring(0, Math.min(3, event.getTarget().getName().length())).equals("btn"))
					((GameActor)event.getTarget()).pressScale = 1;
				
				// Acts only if the pointer is released over the actor it pressed, so sliding off a
				// button cancels it.
				Actor source = stage.hit(event.getStageX(), event.getStageY(), true);
				if(source == event.getTarget()) {
					if(event.getTarget().getName().equals("btnPause")) {
						game.paused = true;
						game.pauseGroup.setVisible(true);
						game.pauseButton.setVisible(false);
					} else if(event.getTarget().getName().equals("btnSign")) {
						if(game.signedIn)
							game.platform.signOut();
						else
							game.platform.signIn();
					} else if(event.getTarget().getName().equals("btnLeaders")) {
						game.platform.showLeaderboard();
					} else if(event.getTarget().getName().equals("btnStart") || event.getTarget().getName().equals("btnRestart")) {
						game.switchScene("game");
					} else if(event.getTarget().getName().equals("btnSound")) {
						// The mute preference is flushed at once, and the button then shows the
						// icon for the opposite action.
						if(prefs.getBoolean("mute", false)) {
							prefs.putBoolean("mute", false);
							prefs.flush();
							game.soundButton.region = new TextureRegion(assets.get("btnMute.png", Texture.class));
							playMusic();
						} else {
							prefs.putBoolean("mute", true);
							prefs.flush();
							game.soundButton.region = new TextureRegion(assets.get("btnSound.png", Texture.class));
							bgMusic.pause();
							// A volume of 0 makes the music fade in again when sound is switched
							// back on.
							volume = 0;
						}
					} else if(event.getTarget().getName().equals("btnQuit")) {
						// Quit closes the app from the main scene and returns to the main scene
						// from the game.
						if(game.currentScene.equals("main")) {
							Gdx.app.exit();
						} else if(game.currentScene.equals("game")) {
							game.switchScene("main");
						}
					} else if(event.getTarget().getName().equals("btnResume")) {
						game.paused = false;
						game.pauseGroup.setVisible(false);
						game.pauseButton.setVisible(true);
					}
				}
			}
		}
		
		@Override
		public final void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
			super.enter(event, x, y, pointer, fromActor);
			if(((GameActor)event.getTarget()).enabled && event.getTarget().getName().substring(0, Math.min(3, event.getTarget().getName().length())).equals("btn")) {
				((GameActor)event.getTarget()).pressScale = .9f;
			}
		}
		
		@Override
		public final void exit(InputEvent event, float x, float y, int pointer, Actor fromActor) {
			super.exit(event, x, y, pointer, fromActor);
			if(event.getTarget().getName().substring(0, Math.min(3, event.getTarget().getName().length())).equals("btn"))
				((GameActor)event.getTarget()).pressScale = 1;
		}
		
		@Override
		public final boolean keyDown(InputEvent event, int keycode) {
			// Keys follow the arrow buttons' rule: they are ignored while paused or while the
			// board is still turning, since leftButton.enabled is false then.
			if(currentScene.equals("game") && !paused && leftButton.enabled)
				switch(keycode) {
				    case Keys.LEFT:
				    	rotateBoard(90);
				        break;
				    case Keys.RIGHT:
				    	rotateBoard(-90);
				        break;
				}
			
		    return true;
		}
		
		@Override
		public final boolean keyUp(InputEvent event, int keycode) {
		    switch(keycode) {
		    	case Keys.ENTER: // Fullscreen
		    		if(!Gdx.graphics.isFullscreen())
		    			Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
		    		break;
		    	case Keys.ESCAPE: // Exit fullscreen
		    		if(Gdx.graphics.isFullscreen())
		    			Gdx.graphics.setWindowedMode(screenWidth, screenHeight);
		    		break;
		        case Keys.BACK:
		        	if(game.currentScene.equals("game"))
		        		game.switchScene("main");
		        	else
		        		Gdx.app.exit();
		            break;
		    }
		    return true;
		}
    }
    
    /**
     * Reacts to a ball touching a board quarter while the game runs: an equal index scores 10
     * points and a different one ends the game. Either way the ball fades, and it is only reused
     * while the game is still running.
     */
    final class ContactHandler implements ContactListener {

		@Override
		public final void beginContact(Contact contact) {
			GameActor actor1 = (GameActor)contact.getFixtureA().getBody().getUserData();
			GameActor actor2 = (GameActor)contact.getFixtureB().getBody().getUserData();
			// pauseButton.enabled serves as the game-running flag and is cleared on game over, so
			// later contacts are ignored; disabled actors such as a fading ball are skipped too,
			// so each ball counts once.
			if(pauseButton.enabled && ((actor1.getName().equals("ball") && actor2.getName().equals("circle")) || (actor2.getName().equals("ball") && actor1.getName().equals("circle"))) && actor1.enabled && actor2.enabled) {
				if(actor1.index == actor2.index) {
					score += 10;
					scoreLabel.setScale(.8f);
					scoreLabel.setAlpha(1);
					// saveScore returns true only for a new best, so each new record is sent to
					// the platform as it happens.
					if(saveScore(score))
						platform.submitScore(score);
					
					if(!prefs.getBoolean("mute", false) && soundOn)
						assets.get("sndYes.ogg", Sound.class).play(.5f);
				} else {
					if(!prefs.getBoolean("mute", false) && soundOn)
						assets.get("sndNo.ogg", Sound.class).play(.5f);
					
					// The bodies are only queued because they can't be destroyed inside a contact
					// callback; nulling the field drops each quarter's link to a body render will
					// destroy.
					for(int i = 0; i < circles.size; i++) {
						deadBodies.add(circles.get(i).body);
						circles.get(i).body = null;
						circles.get(i).addAction(alpha(0, .2f));
					}
					
					pauseButton.enabled = false;
					// Removing the shared listener stops the buttons taking input while they fade;
					// clearActions drops any fade BallSpawnAction left pending.
					pauseButton.removeListener(touchListener);
					pauseButton.addAction(alpha(0, .2f));
					leftButton.enabled = false;
					rightButton.enabled = false;
					leftButton.removeListener(touchListener);
					rightButton.removeListener(touchListener);
					leftButton.clearActions();
					rightButton.clearActions();
					leftButton.addAction(alpha(0, .2f));
					rightButton.addAction(alpha(0, .2f));
					
					if(!prefs.getBoolean("mute", false) && soundOn)
						gameOverSound.play(.9f);
					
					// Each digit becomes an atlas actor at y 970, and the row is then centred: for
					// 120 with digits 60 pixels wide, the width is 180 and the first x is (1440 -
					// 180) / 2 = 630.
					String scoreString = String.valueOf(score);
					int scoreWidth = 0;
					Array<GameActor> scoreActors = new Array<GameActor>();
					// Display final score
					for(int i =0; i < scoreString.length(); i++) {
						GameActor digit = new GameActor("", 0, 970, numberAtlas.findRegion(scoreString.substring(i, i+1)));
						scoreActors.add(digit);
						gameOverGroup.addActor(digit);
						scoreWidth += digit.getWidth();
					}
					
					float startX = (1440-scoreWidth)/2f;
					for(int i = 0; i < scoreActors.size; i++) {
						scoreActors.get(i).setX(startX);
						startX += scoreActors.get(i).getWidth();
					}
					
					gameOverGroup.setVisible(true);
					SnapshotArray<Actor> groupActors = gameOverGroup.getChildren();
					
					// Children pop in from scale 0 one after another, 0.2 s apart, each over 1 s
					// with an elastic ease; only the last child's sequence ends with
					// GameOverAction, so the platform is told after the whole screen is in.
					for(int i = 0; i < groupActors.size; i++) {
						groupActors.get(i).setScale(0);
						if(i != groupActors.size-1)
							groupActors.get(i).addAction(sequence(delay(0+(i*.2f)), scaleTo(1, 1, 1, Interpolation.elasticOut)));
						else
							groupActors.get(i).addAction(sequence(delay(0+(i*.2f)), scaleTo(1, 1, 1, Interpolation.elasticOut), new GameOverAction(MainGame.this)));
					}
				}
				// Picks whichever of the pair is the ball.
				if(!actor1.getName().equals("ball"))
					actor1 = actor2;
				// Disabling the ball keeps any further contact during its fade from counting.
				actor1.enabled = false;
				// Fade the ball out, then respawn it above the last ball
				actor1.addAction(sequence(alpha(0, .2f), new Action() {
				    @Override
				    public final boolean act(float delta) {
				    	// After game over pauseButton is disabled, so the faded ball stays hidden
				    	// and is not reused.
				    	if(pauseButton.enabled) {
				        	GameActor actor = (GameActor)getTarget();
					    	actor.setAlpha(1);
					    	actor.enabled = true;
					        actor.index = (int)(Math.random()*4);
					        actor.region = new TextureRegion(assets.get("ball"+actor.index+".png", Texture.class));
					        // Respawns 15.625 above currentBall and becomes the new highest ball,
					        // which keeps the falling stack evenly spaced.
					        actor.body.setTransform(22.5f, currentBall.body.getPosition().y + 15.625f, 0);
					        actor.body.setLinearVelocity(0, -10);
					        currentBall = actor;
				    	}
				        return true;
				    }
				})); 
			}
		}
		
		@Override
		public final void endContact(Contact contact) {}
		@Override
		public final void preSolve(Contact contact, Manifold oldManifold) {}
		@Override
		public final void postSolve(Contact contact, ContactImpulse impulse) {}
	}
    
	/**
	 * Also swaps the sign button's image, so signInButton must already exist; SceneLoadTask builds
	 * it before calling this.
	 */
	public final void setSignedIn(boolean value) {
		signedIn = value;
		signInButton.region = new TextureRegion(assets.get(signedIn ? "btnSignOut.png" : "btnSignIn.png", Texture.class));
	}
	
	/**
	 * Stores value only when no score is stored or it is strictly higher, and returns whether it
	 * stored it; a tie returns false.
	 */
	public final boolean saveScore(int value) {
		if(prefs.contains("score") && value <= prefs.getInteger("score")) {
			return false;
		} else {
			prefs.putInteger("score", value);
			prefs.flush();
			return true;
		}
	}
	
	/**
	 * Does nothing while muted or paused; otherwise plays looping music at the current fade
	 * volume, which render then raises.
	 */
	final void playMusic() {
		if(!prefs.getBoolean("mute", false) && soundOn) {
			bgMusic.setVolume(volume);
			bgMusic.setLooping(true);
			bgMusic.play();
		}
	}
	
	/**
	 * Positive angles turn counterclockwise, as Box2D angles do; the arrows stay disabled until
	 * render reaches the target.
	 */
	final void rotateBoard(int angle) {
		targetAngle += angle;
		leftButton.enabled = false;
		rightButton.enabled = false;
		if(!prefs.getBoolean("mute", false) && soundOn)
			assets.get("sndMove.ogg", Sound.class).play(.3f);
	}
}
