/*
 * Shows a loading screen while a game session starts: a dirt-backed table slides up from below the
 * stage, and its label cycles through zero to three dots. The session start runs on the first
 * render, after the screen has been drawn once. Any failure or exception returns to the main menu,
 * and later frames pass on network events through GameSession.updateListener.
 */
package de.alvovik.mertcraft.screen;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.ScreenUtils;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.game.GameSession;
import de.alvovik.mertcraft.shared.log.Log;

public class LoadingScreen implements Screen {
    
	private final Skin skin = MertCraft.instance.skin;
	private final Table table = new Table(skin);
	private final Label loading = new Label("Loading", skin);
	
	@Override
	public void show() {
		table.setFillParent(true);
		table.setBackground("dirt");
		
		table.add(loading);
		
		// Starts one stage height below the view and moves to 0 over 0.75 s.
		table.setPosition(0, -MertCraft.instance.stage.getHeight());
		table.addAction(Actions.moveTo(0, 0, 0.75f));
		
		MertCraft.instance.stage.addActor(table);
	}
	
	private void startLoading() {
		try {
			boolean success = GameSession.startSession();
			if(!success) {
				// Hide self
				MertCraft.instance.setScreen(new MainMenuScreen());
			}
		} catch(Exception e) {
			Log.error("LoadingScreen", "Error while loading", e);
			MertCraft.instance.setScreen(new MainMenuScreen());
		}
	}

	private boolean firstDraw = true;
	private boolean verified;

	float time = 0f;
	int dots = 0;
	
	@Override
	public void render(float delta) {
		ScreenUtils.clear(Color.BLACK);
		
		time += delta;
		// Every 0.3 s one dot is added, wrapping after three: Loading, Loading., Loading..,
		// Loading..., then plain Loading again. Time beyond 0.3 s is dropped on reset.
		if (time >= 0.3f) {
			time = 0f;
			dots++;
			if (dots == 4) {
				dots = 0;
			}
			String s = "Loading";
			for (int i = 0; i < dots; i++) {
				s += ".";
			}
			loading.setText(s);
		}

		MertCraft.instance.stage.act();
		MertCraft.instance.stage.draw();

		if(firstDraw) {
			// We should start loading now
			firstDraw = false;
			startLoading();
		} else {
			// Keep informed about packets
			GameSession.getInstance().updateListener();
		}
	}
	
	@Override
	public void resize(int width, int height) {
		MertCraft.instance.stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void hide() {
		// Fades out over 0.5 s, then removes the table from the stage.
		table.addAction(Actions.sequence(Actions.fadeOut(0.5f), Actions.removeActor()));
	}

	@Override
	public void dispose() {}

}
