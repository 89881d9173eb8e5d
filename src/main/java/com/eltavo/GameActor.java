package com.eltavo;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

/**
 * The actor every scene is built from: draws its region and, when it has a physics body, follows
 * the body at 32 stage pixels per physics unit.
 */
final class GameActor extends Actor {
	boolean enabled = true;
	int index;
	TextureRegion region;
	Body body;
	float pressScale = 1;

	GameActor(String name) {
		setName(name);
	}

	GameActor(String name, float x, float y, TextureRegion region) {
		this(name);
		this.region = region;
		setBounds(x, y, region.getRegionWidth(), region.getRegionHeight());
		// Turning and scaling happen about the middle, which is where the body's position is
		// placed.
		setOrigin(Align.center);
	}

	final void setAlpha(float alpha) {
		getColor().a = alpha;
	}

	@Override
	public final void act(float delta) {
		super.act(delta);
		// Centred on the body and turned by its angle, so the quarters turn about the board's centre.
		if(body != null) {
			// Physics units become stage pixels at 32 each: a body at (22.5, 30) puts the actor's
			// centre at (720, 960).
			setPosition(body.getPosition().x*32, body.getPosition().y*32, Align.center);
			setRotation((float)Math.toDegrees(body.getAngle()));
		}
	}

	@Override
	public final void draw(Batch batch, float parentAlpha) {
		if(region != null) {
			Color color = getColor();
			// The group's alpha is multiplied in, so fading a group also fades its children.
			batch.setColor(color.r, color.g, color.b, color.a*parentAlpha);
			// pressScale is applied only when drawing, so the values returned by getScaleX and
			// getScaleY are left as they were set.
			batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX()*pressScale, getScaleY()*pressScale, getRotation());
		}
	}
}
