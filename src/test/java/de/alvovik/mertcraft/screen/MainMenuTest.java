/*
 * Walks the main menu of the running game in test order. It checks the Play and Quit buttons and
 * opens Settings with a name written to the preferences beforehand. Then it plays with no server
 * and again with a server that never accepts, and last quits. The quit ends the app thread, so it
 * must be the last test.
 */
package de.alvovik.mertcraft.screen;

import static de.alvovik.mertcraft.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.io.Setting;
import de.alvovik.mertcraft.shared.net.NetConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {

    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    /**
     * True when any Window is among the stage's top-level actors, which is how the Settings window
     * is found.
     */
    private static boolean windowOpen() {
        return MertCraft.instance.stage.getActors().select(actor -> actor instanceof Window).iterator().hasNext();
    }

    @Test
    @Order(1)
    void theGameStartsToItsMainMenu() throws Exception {
        assertTrue(onGl(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen
                && find(MertCraft.instance.stage.getRoot(), "Play") != null
                && find(MertCraft.instance.stage.getRoot(), "Quit") != null));
    }

    @Test
    @Order(2)
    void settingsOpensItsWindowWithTheStoredNameAndSaveClosesIt() throws Exception {
        // A name stored by an earlier run, before Setting first reads the preferences.
        onGl(() -> { Gdx.app.getPreferences("HswCraft").putString("username", "Stored").flush(); return null; });
        click("Settings");
        assertTrue(onGl(MainMenuTest::windowOpen));
        // Opening Settings loads the name written above into Setting.USERNAME and into the text
        // field.
        assertEquals("Stored", Setting.USERNAME);
        assertEquals("Stored", onGl(() -> field().getText()));
        click("Save");
        waitFor(() -> !windowOpen(), 10);
    }

    @Test
    @Order(3)
    void playWithNoServerComesBackToTheMenu() throws Exception {
        Object menu = onGl(MertCraft.instance::getScreen);
        click("Play");
        // The loading screen is already shown when the click has been handled, before any connect
        // result.
        assertTrue(onGl(() -> MertCraft.instance.getScreen() instanceof LoadingScreen));
        // A new MainMenuScreen instance, not the one taken before the click, shows that the failed
        // Play rebuilt the menu.
        waitFor(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen && MertCraft.instance.getScreen() != menu, 30);
    }

    @Test
    @Order(4)
    void playWithAServerThatNeverAnswersComesBackToTheMenuAfterTheTimeout() throws Exception {
        // Backlog 1 with two connections queued: a new connect is neither accepted nor refused.
        try (ServerSocket listener = new ServerSocket(42069, 1, InetAddress.getLoopbackAddress());
                Socket first = new Socket(InetAddress.getLoopbackAddress(), 42069);
                Socket second = new Socket(InetAddress.getLoopbackAddress(), 42069)) {
            Object menu = onGl(MertCraft.instance::getScreen);
            // Start time for checking that the game waited out the connect timeout, compared in
            // milliseconds below.
            long start = System.currentTimeMillis();
            click("Play");
            // The menu shown after the failed Play moves out of view.
            waitFor(() -> find(MertCraft.instance.stage.getRoot(), "Play").localToStageCoordinates(new Vector2()).y >= MertCraft.instance.stage.getHeight(), 5);
            waitFor(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen && MertCraft.instance.getScreen() != menu, 10);
            assertTrue(System.currentTimeMillis() - start >= NetConfig.CONNECTING_TIMEOUT);
        }
    }

    @Test
    @Order(5)
    void quitEndsTheProgram() throws Exception {
        click("Quit");
        // Waits up to 20 s for the app thread to end after Quit.
        appThread.join(20000);
        assertFalse(appThread.isAlive());
    }
}
