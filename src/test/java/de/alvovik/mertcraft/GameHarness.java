/*
 * Starts the real game on its own thread with a temporary home directory and waits until the main
 * menu shows. After that, tests reach the game only through onGl, which posts a task to the render
 * thread and blocks for up to sixty seconds for its result or exception. waitFor polls a condition
 * through onGl. click and type drive scene2d widgets by feeding the stage touch and key events, as
 * a user would. find walks the actor tree for a button with a given text.
 */
package de.alvovik.mertcraft;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import de.alvovik.mertcraft.screen.MainMenuScreen;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Starts the real game in a window (under Xvfb where there is no desktop) and runs test code on its render thread. */
public final class GameHarness {

    public static Thread appThread;

    private GameHarness() {}

    public static void start() throws Exception {
        // Anything the game stores under the home directory starts empty on every run and stays
        // out of the real home directory.
        System.setProperty("user.home", Files.createTempDirectory("craft-home").toString());
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(800, 600);
        config.disableAudio(true);
        // Lwjgl3Application's constructor runs the main loop and returns only when the application
        // exits, so it needs a thread of its own.
        appThread = new Thread(() -> new Lwjgl3Application(new MertCraft(), config), "game");
        appThread.start();
        // Waits up to 600 times 50 ms, thirty seconds, for the game instance and Gdx.app to
        // appear. It does not fail when time runs out; it simply moves on.
        for (int i = 0; i < 600 && (MertCraft.instance == null || Gdx.app == null); i++) Thread.sleep(50);
        // Then waits up to thirty more seconds for the main menu screen.
        waitFor(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen, 30);
    }

    public static <T> T onGl(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The task runs on the render thread at the next frame. Catching Throwable lets assertion
        // errors reach the waiting test as well.
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // The test thread blocks here. A task taking longer than 60 seconds throws
        // TimeoutException, and an exception from the task is rethrown wrapped in
        // ExecutionException.
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Each check runs on the render thread, about 20 ms apart plus the wait for a frame. The
        // deadline is checked only after a failed check, so at least one check runs even with zero
        // seconds.
        while (!onGl(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Clicks the newest button with this text, through the stage's input as a mouse click. */
    public static void click(String text) throws Exception {
        onGl(() -> {
            Stage stage = MertCraft.instance.stage;
            TextButton button = find(stage.getRoot(), text);
            assertNotNull(button, text);
            // Converts the button's centre from its own coordinates to stage coordinates, then to
            // screen coordinates, which touchDown and touchUp take with y pointing down.
            Vector2 at = stage.stageToScreenCoordinates(
                    button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2)));
            // A press followed by a release at the same point is what makes the button fire its
            // click.
            stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
            stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
            return null;
        });
    }

    /** The text field of the open window. */
    public static TextField field() {
        // Takes the first Window among the stage's top-level actors and the first TextField
        // directly inside it.
        Window window = (Window) MertCraft.instance.stage.getActors().select(actor -> actor instanceof Window).iterator().next();
        return (TextField) window.getChildren().select(actor -> actor instanceof TextField).iterator().next();
    }

    /** Selects all the text of the open window's field and types this text over it, through the stage's input. */
    public static void type(String text) throws Exception {
        onGl(() -> {
            Stage stage = MertCraft.instance.stage;
            TextField field = field();
            // Focus comes first so the typed keys reach the field, and selecting all makes the
            // first character replace the old text.
            stage.setKeyboardFocus(field);
            field.selectAll();
            // Each character arrives only as a typed key; no key-down or key-up events are sent.
            for (char c : text.toCharArray()) stage.keyTyped(c);
            return null;
        });
    }

    public static TextButton find(Group group, String text) {
        // Every later match overwrites found, so the last matching button in child order wins,
        // searching depth-first into nested groups.
        TextButton found = null;
        for (Actor actor : group.getChildren()) {
            if (actor instanceof TextButton button && button.getText().toString().equals(text)) found = button;
            else if (actor instanceof Group child && find(child, text) != null) found = find(child, text);
        }
        return found;
    }
}
