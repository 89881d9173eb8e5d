package com.eltavo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Queues the game's assets and builds actors from the entries of a map file (.hmp, JSON). An
 * entry has "image", "x" and "y", an optional "name" (the key otherwise) and, where it takes part
 * in the physics, a "body": its "type" (a BodyDef.BodyType name) and either "radius" for a circle
 * or "vertices" for a polygon, in physics units about the actor's centre. A group's entry holds
 * the entries of its children.
 */
final class SceneBuilder {

	/**
	 * Queues every asset on MainGame.assets; loading.png is loaded before it returns, the rest
	 * only with finish set, else while render polls the asset manager.
	 */
	static void loadAssets(boolean finish) {
		// The loading texture is finished at once, so it can be drawn while everything else is
		// still loading.
		MainGame.assets.load("loading.png", Texture.class);
		MainGame.assets.finishLoadingAsset("loading.png");
		// Every image named in either map is queued here, because buildActors later gets its
		// texture from the asset manager, which throws for a file that was never loaded.
		queueImages(new JsonReader().parse(Gdx.files.internal("main.hmp")));
		queueImages(new JsonReader().parse(Gdx.files.internal("game.hmp")));
		for(String image : new String[] {"ball0", "ball1", "ball2", "ball3", "btnSignIn", "btnSignOut", "btnMute", "btnSound"})
			MainGame.assets.load(image+".png", Texture.class);
		for(String sound : new String[] {"sndGameOver", "sndYes", "sndNo", "sndBtn", "sndMove"})
			MainGame.assets.load(sound+".ogg", Sound.class);
		MainGame.assets.load("sndBg.ogg", Music.class);
		MainGame.assets.load("number.atlas", TextureAtlas.class);
		if(finish)
			MainGame.assets.finishLoading();
	}
	
	private static void queueImages(JsonValue entries) {
		// An entry with "image" is one actor. An object without "image" is a group, and its
		// children are searched as well. Any other value is skipped.
		for(JsonValue entry = entries.child; entry != null; entry = entry.next) {
			if(entry.has("image"))
				MainGame.assets.load(entry.getString("image"), Texture.class);
			else if(entry.isObject())
				queueImages(entry);
		}
	}
	
	/** One-time work once all is loaded: smooth filtering, as the 1440x1920 screen is drawn scaled. */
	static void setup() {
		// getAll returns only textures that have finished loading, so this must run after loading
		// is complete.
		for(Texture texture : MainGame.assets.getAll(Texture.class, new Array<Texture>()))
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
	}
	
	/**
	 * Builds the map's entry name, with its body if it has one, appends it to parent and returns it;
	 * the actor gets the given colour index and carries the shared listener.
	 */
	static Array<GameActor> buildActors(String name, JsonValue map, Group parent, int index) {
		JsonValue entry = map.get(name);
		// The region covers the whole texture, so the actor's size equals the image's size in
		// pixels.
		GameActor actor = new GameActor(entry.getString("name", name), entry.getFloat("x"), entry.getFloat("y"), new TextureRegion(MainGame.assets.get(entry.getString("image"), Texture.class)));
		actor.index = index;
		actor.addListener(MainGame.touchListener);
		parent.addActor(actor);
		
		JsonValue bodySpec = entry.get("body");
		if(bodySpec != null) {
			BodyDef bodyDef = new BodyDef();
			// The name must match the enum exactly, such as "DynamicBody". Any other name makes
			// valueOf throw.
			bodyDef.type = BodyDef.BodyType.valueOf(bodySpec.getString("type"));
			// The body sits at the actor's centre in physics units. An actor at (400, 800) that is
			// 64x64 gives (13.5, 26).
			bodyDef.position.set((actor.getX()+actor.getWidth()/2)/32, (actor.getY()+actor.getHeight()/2)/32);
			actor.body = MainGame.world.createBody(bodyDef);
			// This links the body back to its actor, so code that only holds the body can find the
			// actor.
			actor.body.setUserData(actor);
			Shape shape;
			if(bodySpec.has("vertices")) {
				// The "vertices" array is flat x,y pairs, as PolygonShape.set expects.
				shape = new PolygonShape();
				((PolygonShape)shape).set(bodySpec.get("vertices").asFloatArray());
			} else {
				shape = new CircleShape();
				shape.setRadius(bodySpec.getFloat("radius"));
			}
			actor.body.createFixture(shape, 1);
			// The fixture keeps its own copy of the shape, so the native shape is freed right
			// away.
			shape.dispose();
		}
		return Array.with(actor);
	}
	
	/** Builds each child of the map's entry name into a new Group added to parent. */
	static Group buildGroup(String name, JsonValue map, Group parent, int index) {
		JsonValue entry = map.get(name);
		Group group = new Group();
		group.setName(name);
		for(JsonValue child = entry.child; child != null; child = child.next)
			buildActors(child.name, entry, group, index);
		parent.addActor(group);
		return group;
	}
}
