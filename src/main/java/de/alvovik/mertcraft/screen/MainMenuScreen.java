/*
 * Builds the main menu on the shared stage each time it is shown. A dirt-backed table holds
 * content that fades in over 3 s: the title image with a Craft label, then Play, Settings and Quit
 * buttons. Play switches to a LoadingScreen, Settings adds a window for editing the username, and
 * Quit exits the application. show also routes input to the stage so the buttons react, and hide
 * slides the table away.
 */
package de.alvovik.mertcraft.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.ScreenUtils;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.io.Setting;

public class MainMenuScreen implements Screen {

    /**
     * The stage and skin are the application-wide ones, shared with the other screens.
     */
    final Stage stage = MertCraft.instance.stage;
    final Skin skin = MertCraft.instance.skin;
    /** Loaded once and shared by every menu shown, since a screen is never disposed. */
    private static Texture titleTexture;
    /** This menu's own table, which hide moves out of view. */
    private Table table;

	@Override
	public void show() {
		table = new Table(skin);
		table.setFillParent(true);
		MertCraft.instance.stage.addActor(table);
		
		table.background("dirt");
		
		Table content = new Table();
		table.add(content).grow();
		
		// Alpha starts at 0 so the fade-in begins from fully invisible.
		content.getColor().a = 0f;
		content.addAction(Actions.fadeIn(3f));

		Table titleTable = new Table();
		if (titleTexture == null) titleTexture = new Texture("hsw.png");
		// The title image is drawn at 256 by 128, with the label beside it in the same row.
		titleTable.add(new Image(titleTexture)).size(256, 128);
		titleTable.add(new Label("Craft", skin, "title"));
		
		content.add(titleTable).row();

		TextButton play = new TextButton("Play", skin);
		play.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
                MertCraft.instance.setScreen(new LoadingScreen());
			}
		});
		
		TextButton quit = new TextButton("Quit", skin);
        quit.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Gdx.app.exit();
            }
        });

		TextButton settings = new TextButton("Settings", skin);
		settings.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				stage.addActor(new SettingsWindow());
			}
		});

		// The buttons stack one per row with 10 units of space below Play and Settings.
		content.add(play).spaceBottom(10f).row();
		content.add(settings).spaceBottom(10f).row();
		content.add(quit).row();
		
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void render(float delta) {
		ScreenUtils.clear(Color.BLACK);

		stage.act();
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void hide() {
		// Moves this menu's table upward out of view, even when an older menu's table is still on
		// the stage.
		table.addAction(Actions.moveTo(0, stage.getHeight(), 0.75f));
	}

	@Override
	public void dispose() {}

    /**
     * Dialog that edits the stored username; it is neither modal nor movable, so the menu behind
     * it still takes input.
     */
    private final class SettingsWindow extends Window {
        public SettingsWindow() {
            super("Settings", skin);

            this.setModal(false);
            this.setMovable(false);

            // Sized to 80% of the stage and centered: for a 1280x720 stage it is 1024x576 at (128,
            // 72).
            float w = stage.getWidth() * 0.8f, h = stage.getHeight() * 0.8f;
            this.setPosition(stage.getWidth() * 0.5f - w * 0.5f, stage.getHeight() * 0.5f - h * 0.5f);
            this.setSize(w, h);

            Label userName = new Label("Username", skin);
            add(userName).row();

            // Pre-filled with the current username.
            TextField name = new TextField(Setting.USERNAME, skin);
            add(name).row();

            TextButton save = new TextButton("Save", skin);
            save.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Save stores the name entered, which the next Play joins with, then fades the
                    // window out and removes it.
                    Setting.USERNAME = name.getText();
                    // flush writes the preferences out, so the name is still there after a
                    // restart.
                    Gdx.app.getPreferences("HswCraft").putString("username", Setting.USERNAME).flush();
                    SettingsWindow.this.addAction(Actions.sequence(Actions.fadeOut(1f), Actions.removeActor()));
                }
            });
            // expand with bottom pushes the button to the bottom of the window's remaining space.
            add(save).expand().bottom();
        }

    }

}
