/*
 * Builds a scene when the timer fires: it clears the stage, makes pendingScene the current scene
 * and builds actors from that scene's map file through SceneBuilder. The main scene gets a
 * background and five menu buttons that fly out from the screen centre. The game scene gets the
 * four board quarters, the score and ready labels, the arrow and pause controls, and hidden pause
 * and game-over groups. Both end by reading the map's size and colour and adding a focus actor
 * that holds the shared listener.
 */
package com.eltavo;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.Timer;

/**
 * Made once in create and rescheduled for every scene switch, so all its state lives on game.
 */
final class SceneLoadTask extends Timer.Task {
	final MainGame game;
	
	SceneLoadTask(MainGame game) {
		this.game = game;
	}
	
	@Override
    public final void run() {
    	game.stage.clear();
	    game.currentScene = game.pendingScene;
    
	    if(game.currentScene.equals("main")) {
	    	game.mapJson = new JsonReader().parse(Gdx.files.internal("main.hmp"));
	    	
			SceneBuilder.buildActors("bg", game.mapJson, game.stage.getRoot(), 0);
			
			Array<GameActor> buttons = new Array<GameActor>();
			buttons.add(SceneBuilder.buildActors("btnStart", game.mapJson, game.stage.getRoot(), 0).first());
			game.signInButton = SceneBuilder.buildActors("btnSign", game.mapJson, game.stage.getRoot(), 0).first();
			buttons.add(game.signInButton);
			// Refreshes the new sign button's image from the stored sign-in state.
			game.setSignedIn(game.signedIn);
			buttons.add(SceneBuilder.buildActors("btnLeaders", game.mapJson, game.stage.getRoot(), 0).first());
			game.soundButton = SceneBuilder.buildActors("btnSound", game.mapJson, game.stage.getRoot(), 0).first();
			// While muted the button shows the sound icon, offering to unmute; otherwise it shows
			// the mute icon.
			game.soundButton.region = new TextureRegion(game.assets.get(game.prefs.getBoolean("mute", false) ? "btnSound.png" : "btnMute.png", Texture.class));
			buttons.add(game.soundButton);
			buttons.add(SceneBuilder.buildActors("btnQuit", game.mapJson, game.stage.getRoot(), 0).first());
			
			// Screen centre in stage coordinates, the point every menu button starts from.
			Vector2 center = game.stage.screenToStageCoordinates(new Vector2(Gdx.graphics.getWidth()/2, Gdx.graphics.getHeight()/2));
			
			for(int i = 0; i < buttons.size; i++) {
				buttons.get(i).setZIndex(1);
				buttons.get(i).setAlpha(0);
				buttons.get(i).setScale(.5f);
				// Each button jumps to the centre, waits 0.15 s times its position, then over 0.3
				// s fades in, scales from 0.5 to 1 and swings back; the fifth button starts at 0.6
				// s. getX and getY are read now, before the first moveTo runs, so they still hold
				// the map position.
				buttons.get(i).addAction(sequence(moveTo(center.x-(buttons.get(i).getWidth()/2), center.y-(buttons.get(i).getHeight()/2)), delay((i*0.3f*0.5f)),
				parallel(alpha(1, 0.3f), rotateTo(0, 0.3f), scaleTo(1, 1, 0.3f), moveTo(buttons.get(i).getX(), buttons.get(i).getY(), 0.3f, Interpolation.swingOut))));
			}
	    } else if(game.currentScene.equals("game")) {
	    	game.mapJson = new JsonReader().parse(Gdx.files.internal("game.hmp"));
			
			SceneBuilder.buildActors("sky", game.mapJson, game.stage.getRoot(), 0);
			SceneBuilder.buildActors("bg", game.mapJson, game.stage.getRoot(), 0);
			game.circles.add(SceneBuilder.buildActors("circle0", game.mapJson, game.stage.getRoot(), 0).first());
			game.circles.add(SceneBuilder.buildActors("circle1", game.mapJson, game.stage.getRoot(), 0).first());
			game.circles.add(SceneBuilder.buildActors("circle2", game.mapJson, game.stage.getRoot(), 0).first());
			game.circles.add(SceneBuilder.buildActors("circle3", game.mapJson, game.stage.getRoot(), 0).first());
			
			// Each quarter's index equals its position, 0 to 3, the same range as a ball's index,
			// and a contact scores when the two are equal.
			for(int i = 0; i < game.circles.size; i++)
				game.circles.get(i).index = i;
			
			game.scoreLabel = SceneBuilder.buildActors("txtScore", game.mapJson, game.stage.getRoot(), 0).first();
			// Starts hidden; ContactHandler shows it on a score and render fades it out again.
			game.scoreLabel.setAlpha(0);
			game.readyLabel = SceneBuilder.buildActors("txtReady", game.mapJson, game.stage.getRoot(), 0).first();
			
			// After one second the ready label fades, then BallSpawnAction starts the round.
			game.readyLabel.addAction(sequence(delay(1), alpha(0, .2f), new BallSpawnAction(this)));
			
			game.leftButton = SceneBuilder.buildActors("controlLeft", game.mapJson, game.stage.getRoot(), 0).first();
			game.rightButton = SceneBuilder.buildActors("controlRight", game.mapJson, game.stage.getRoot(), 0).first();
			// The arrows stay disabled until BallSpawnAction enables them.
			game.leftButton.enabled = false;
			game.rightButton.enabled = false;
			game.pauseButton = SceneBuilder.buildActors("btnPause", game.mapJson, game.stage.getRoot(), 0).first();
			
			game.gameOverGroup = SceneBuilder.buildGroup("groupGameOver", game.mapJson, game.stage.getRoot(), 0);
			game.gameOverGroup.setVisible(false);
			game.pauseGroup = SceneBuilder.buildGroup("groupPause", game.mapJson, game.stage.getRoot(), 0);
			game.pauseGroup.setVisible(false);
			// The pause group has its own sound button, which replaces the main scene's in
			// soundButton so the toggle updates the visible one.
			game.soundButton = game.pauseGroup.findActor("btnSound");
			game.soundButton.region = new TextureRegion(game.assets.get(game.prefs.getBoolean("mute", false) ? "btnSound.png" : "btnMute.png", Texture.class));
		}
	    
	    // Missing map keys fall back to a size of 0 and no clear colour.
	    game.mapWidth = game.mapJson.getInt("map_width", 0);
	    game.mapHeight = game.mapJson.getInt("map_height", 0);
	    game.mapColor = game.mapJson.getString("map_color", null);
	    GameActor focusActor = new GameActor("");
	    game.stage.addActor(focusActor);
	    // The focus actor carries the shared listener and keyboard focus, so keyDown and keyUp
	    // reach InputHandler in every scene.
	    focusActor.addListener(game.touchListener);
	    game.stage.setKeyboardFocus(focusActor);
    }
	
}
