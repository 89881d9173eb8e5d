/*
 * Runs once, after the ready label's fade: it enables both arrow buttons, sets them to fade out
 * after a second, removes the ready label and stacks four new balls falling toward the board.
 * Returning true ends the action after this single step.
 */
package com.eltavo;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;

final class BallSpawnAction extends Action {
	private SceneLoadTask owner;
	
	BallSpawnAction(SceneLoadTask owner) {
		this.owner = owner;
	}
	
	@Override
	public final boolean act(float delta) {
		owner.game.leftButton.addAction(sequence(delay(1), alpha(0, .2f)));
		owner.game.rightButton.addAction(sequence(delay(1), alpha(0, .2f)));
		owner.game.leftButton.enabled = true;
		owner.game.rightButton.enabled = true;
		
		owner.game.readyLabel.remove();
		owner.game.readyLabel = null;
		
		// Each ball starts 15.625 above the last: at 61.5625, 77.1875, 92.8125 and 108.4375.
		// currentBall is left as the highest, and later respawns stack above it.
		float spawnPos = 61.5625f;
		// Spawn four balls
		for(int i = 0; i < 4; i++) {
			owner.game.currentBall = SceneBuilder.buildActors("ball", owner.game.mapJson, owner.game.stage.getRoot(), 0).first();
			owner.game.currentBall.setZIndex(owner.game.scoreLabel.getZIndex());
			// Random index 0 to 3, each equally likely.
			owner.game.currentBall.index = (int)(Math.random()*4);
			owner.game.currentBall.region = new TextureRegion(owner.game.assets.get("ball"+owner.game.currentBall.index+".png", Texture.class));
			owner.game.currentBall.body.setTransform(22.5f, spawnPos, 0);
	        owner.game.currentBall.body.setLinearVelocity(0, -10);
	        spawnPos += 15.625f;
		}
		return true;
	}
}
