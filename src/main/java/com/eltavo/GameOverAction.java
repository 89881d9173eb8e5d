/*
 * Last step of the game-over animation: tells the platform bridge the screen is showing, then
 * ends.
 */
package com.eltavo;

import com.badlogic.gdx.scenes.scene2d.Action;

final class GameOverAction extends Action {
    private MainGame game;
    
    GameOverAction(MainGame game) {
    	this.game = game;
    }
    
    @Override
    public final boolean act(float delta) {
    	game.platform.onGameOverShown();
        return true;
    }
}
