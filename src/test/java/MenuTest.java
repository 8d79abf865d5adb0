/*
 * Walks the main menu of the headless game in name order, each test starting where the one before
 * left. It covers the sound prompt, the options page and its saved settings, the help pages, the
 * about page, and exit. The menu cursor moves one entry further down per test, reaching entry 4 in
 * the last.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, the menu, settings, help, about and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Test
    public void a_startShowsTheLogosThenTheSoundPromptThenTheMenu() {
        GameDriver.start();
        assertEquals(1, MenuScreens.introState);
        // The left soft key answers the sound prompt so that sound is on; startToMenu uses the
        // right one, which leaves it off.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
        assertTrue(SoundPlayer.isEnabled());
    }

    @Test
    public void b_settingsChangeAreSavedOnLeavingAndReadAtStart() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.MAIN_OPTIONS, MenuScreens.screen);
        // Right on the first option turns sound off. On the second option, two presses go to
        // difficulty 2 and then wrap to 0.
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(SoundPlayer.isEnabled());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, IslandConquestCanvas.c_difficulty);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, IslandConquestCanvas.c_difficulty);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, IslandConquestCanvas.c_speed);
        // Leaving the options page is what saves the values that loadSettings reads back below.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);

        // what the next start reads back
        IslandConquestCanvas.c_difficulty = 1;
        // Other values are put in memory, then the private loadSettings is called by reflection.
        // Getting 0, 0 and sound off back shows they came from the saved settings.
        IslandConquestCanvas.c_speed = 1;
        SoundPlayer.setEnabled(true);
        GameDriver.call(IslandConquestCanvas.class, "loadSettings");
        assertEquals(0, IslandConquestCanvas.c_difficulty);
        assertEquals(0, IslandConquestCanvas.c_speed);
        assertFalse(SoundPlayer.isEnabled());
    }

    @Test
    public void c_helpPagesTurn() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.MAIN_HELP, MenuScreens.screen);
        assertEquals(0, MenuScreens.pageIndex);
        // Three presses down from page 0 end on page 2, and up goes back one page.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(2, MenuScreens.pageIndex);
        assertTrue(Midlet.labels.length > 26);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, MenuScreens.pageIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
    }

    @Test
    public void d_aboutShowsTheDeveloperPage() {
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.MAIN_ABOUT, MenuScreens.screen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        GameDriver.press(GameDriver.DOWN);
        assertEquals(4, MenuScreens.menuIndex);
        // Only a key press is sent, and the MIDlet gets half a second to end, after which
        // MIDletBridge must report a different current MIDlet.
        GameDriver.display().keyPressed(GameDriver.FIRE);
        GameDriver.pause(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
