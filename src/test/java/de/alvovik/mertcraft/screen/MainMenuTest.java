package de.alvovik.mertcraft.screen;

import static de.alvovik.mertcraft.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.scenes.scene2d.ui.Window;

import de.alvovik.mertcraft.MertCraft;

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
    void settingsOpensItsWindowAndSaveClosesIt() throws Exception {
        click("Settings");
        assertTrue(onGl(MainMenuTest::windowOpen));
        click("Save");
        waitFor(() -> !windowOpen(), 10);
    }

    @Test
    @Order(3)
    void playWithNoServerComesBackToTheMenu() throws Exception {
        Object menu = onGl(MertCraft.instance::getScreen);
        click("Play");
        assertTrue(onGl(() -> MertCraft.instance.getScreen() instanceof LoadingScreen));
        waitFor(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen && MertCraft.instance.getScreen() != menu, 30);
    }

    @Test
    @Order(4)
    void quitEndsTheProgram() throws Exception {
        click("Quit");
        appThread.join(20000);
        assertFalse(appThread.isAlive());
    }
}
