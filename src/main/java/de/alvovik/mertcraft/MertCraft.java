/*
 * libGDX entry point. On create it publishes itself as the static instance, installs the client
 * logger and enables debug logging. It then loads the shared UI skin and stage and opens the main
 * menu. Dispose lets the base game release its screen, then frees the stage and the skin.
 */
package de.alvovik.mertcraft;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import de.alvovik.mertcraft.screen.MainMenuScreen;
import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.util.ClientLogger;

public class MertCraft extends Game {
    public static MertCraft instance;
    public Skin skin;
    public Stage stage;

    @Override
    public void create() {
        // Assigned first, so any code that runs later in create can already reach this instance.
        instance = this;

        Log._init(new ClientLogger());

        Gdx.app.setLogLevel(Application.LOG_DEBUG);

        skin = new Skin(Gdx.files.internal("skin/craftacular-ui.json"));

        stage = new Stage();
        setScreen(new MainMenuScreen());
    }

    @Override
    public void dispose() {
        super.dispose();
        stage.dispose();
        skin.dispose();
    }
}
