/*
 * Plays campaign missions through the headless game by key presses. It checks the briefings, each
 * mission's starting islands and troops, the won-mission and lost-mission messages, and the
 * closing text after the last mission. It also checks that new games and mission choices do not
 * carry over between games or countries. Tests run in name order on one shared game, so each
 * expects the screen the one before left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Campaign missions for England and France: briefing, set-up, won and lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * Leaves the game from the sea: the right soft key brings message 104, and the left one
     * confirms it. At message 105 the left soft key is pressed when save is true and the right one
     * otherwise, and the main menu must follow.
     */
    private static void quit(boolean save) {
        GameDriver.closeMessages();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.message(104);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.message(105);
        GameDriver.press(save ? GameDriver.SOFT_LEFT : GameDriver.SOFT_RIGHT);
        GameDriver.loaded();
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
    }

    /**
     * Opens the first main-menu entry, moves up to option 0 within three presses, and confirms,
     * which must land on the campaign briefing. The right soft key from there returns to the main
     * menu.
     */
    private static void continueAndGoBack() {
        MenuScreens.menuIndex = 0;
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3 && MenuScreens.optionIndex != 0; i++) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
    }

    @Test
    public void a_englandFirstMissionStartsFromTheBriefing() {
        GameDriver.startToMenu();
        // Three fire presses from the freshly started main menu reach the briefing of England's
        // first mission.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        assertEquals(22, Midlet.texts.length);
        assertTrue(Midlet.texts[0].startsWith("Mission 1"));
        // On the briefing, the first fire key shows the mission info and the second starts the
        // mission and its loading.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, MenuScreens.showingInfo);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loaded();
        assertEquals(1, IslandConquestCanvas.screenState);
        assertEquals(30, IslandConquestCanvas.islandIds.length);
        assertEquals(3000, IslandConquestCanvas.shipResources[2]);
        assertEquals(20, IslandConquestCanvas.shipTroops[0]);
        assertEquals(200, IslandConquestCanvas.messageAction); // the captain's tutorial
        quit(false);
    }

    @Test
    public void b_englandSecondMissionHasEightEnemyColonies() {
        // With one unlocked England mission, index 1 becomes selectable, and startGame presses
        // down until the selected mission is 1.
        IslandConquestCanvas.unlockedEnglandMissions = 1;
        GameDriver.startGame(1, 0, 1);
        assertEquals(1, IslandConquestCanvas.missionIndex);
        int[] enemy = {10, 11, 12, 14, 15, 17, 18, 19};
        for (int i = 0; i < enemy.length; i++) {
            assertEquals(2, IslandConquestCanvas.islandOwned[enemy[i]]);
        }
        assertTrue(Fleet.colonies.size() >= 8);
        assertEquals(50, IslandConquestCanvas.shipTroops[0]);
        assertEquals(20, IslandConquestCanvas.shipTroops[1]);
        quit(false);
    }

    @Test
    public void c_franceMissionStartsWithItsTextAndSetup() {
        // Country 1 with three unlocked missions, and index 3 chosen.
        IslandConquestCanvas.unlockedFranceMissions = 3;
        GameDriver.startGame(1, 1, 3);
        assertEquals(1, MenuScreens.countryIndex);
        assertTrue(Midlet.texts[7].indexOf("English") > 0);
        int[] own = {8, 10, 11, 13, 14, 15};
        for (int i = 0; i < own.length; i++) {
            assertEquals(1, IslandConquestCanvas.islandOwned[own[i]]);
        }
        assertEquals(6, IslandConquestCanvas.colonies.size());
        quit(false);
    }

    @Test
    public void d_wonMissionUnlocksTheNext() {
        IslandConquestCanvas.unlockedEnglandMissions = 2;
        GameDriver.startGame(1, 0, 2);
        assertEquals(2, IslandConquestCanvas.missionIndex);
        IslandConquestCanvas.shipResources[2] = 30000; // 30000 gold gathered
        // Once the resource is set, the test waits for the won-mission message 500, and its right
        // soft key moves on to mission 3 and unlocks it.
        GameDriver.message(500);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.loaded();
        assertEquals(3, IslandConquestCanvas.missionIndex);
        assertEquals(3, IslandConquestCanvas.unlockedEnglandMissions);
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        // Leaves the briefing for the main menu, where the next test starts.
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void e_lostMissionGoesBackToTheBriefingAndPlaysAgain() {
        IslandConquestCanvas.unlockedEnglandMissions = 5;
        GameDriver.startGame(1, 0, 5);
        assertEquals(8, IslandConquestCanvas.colonies.size());
        // the enemy ship takes the colony on island 21
        GameDriver.freeze();
        IslandConquestCanvas.enemyAtIsland = true;
        IslandConquestCanvas.enemyIsland = 21;
        // loseColony is called directly while the loop is frozen. Setting screenState back to 1
        // then lets the game run on to the lost-mission message 501.
        IslandConquestCanvas.loseColony(21);
        IslandConquestCanvas.screenState = 1;
        GameDriver.message(501);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.loaded();
        // The lost mission returns to its own briefing with the same index. Two fire keys then
        // start it again from its set-up: eight colonies, island 21 owned by the player, and no
        // lost message.
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        assertEquals(5, IslandConquestCanvas.missionIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loaded();
        GameDriver.pause(300);
        assertEquals(8, IslandConquestCanvas.colonies.size());
        assertEquals(1, IslandConquestCanvas.islandOwned[21]);
        assertFalse(IslandConquestCanvas.messageVisible && IslandConquestCanvas.messageAction == 501);
    }

    @Test
    public void f_allTenWonShowsTheClosingText() {
        GameDriver.freeze();
        // Index 9 is the tenth mission. With message 500 shown by hand, its right soft key raises
        // the index to 10 and shows text 21 with the info instead of a next mission.
        IslandConquestCanvas.missionIndex = 9;
        IslandConquestCanvas.screenState = 1;
        IslandConquestCanvas.showMessage("Excellent! The mission is completed!", 1, 50, 500, 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.loaded();
        assertEquals(10, IslandConquestCanvas.missionIndex);
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        assertEquals(1, MenuScreens.showingInfo);
        assertTrue(Midlet.texts[21].indexOf("England rules the seas") >= 0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
    }

    @Test
    public void g_newGameAfterContinueAndBackStartsFresh() {
        GameDriver.startGame(1, 0, 0);
        // The game is saved with 15 on the ship, yet a new game of the same type must start again
        // at 20. After a second trip to the briefing and back, a game of type 2 starts with 10 and
        // no colonies.
        IslandConquestCanvas.shipTroops[0] = 15;
        quit(true);
        continueAndGoBack();
        GameDriver.startGame(1, 0, 0);
        assertEquals(20, IslandConquestCanvas.shipTroops[0]);
        quit(false);
        continueAndGoBack();
        GameDriver.startGame(2, 0, 0);
        assertEquals(10, IslandConquestCanvas.shipTroops[0]);
        assertEquals(0, IslandConquestCanvas.colonies.size());
    }

    @Test
    public void h_theMissionChosenForOneCountryIsNotPlayedForTheOther() {
        // Leaves the game that test g left running.
        quit(false);
        IslandConquestCanvas.unlockedEnglandMissions = 5;
        IslandConquestCanvas.unlockedFranceMissions = 0;
        GameDriver.chooseCountry(1, 0);
        GameDriver.press(GameDriver.UP); // the list wraps to mission 6
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, IslandConquestCanvas.missionIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.chooseCountry(1, 1);
        // With no France mission unlocked, choosing France goes straight to the briefing of
        // mission 0, not England's chosen 5.
        assertEquals(MenuScreens.CAMPAIGN_BRIEFING, MenuScreens.screen);
        assertEquals(0, IslandConquestCanvas.missionIndex);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        IslandConquestCanvas.unlockedFranceMissions = 1;
        GameDriver.chooseCountry(1, 1);
        GameDriver.press(GameDriver.FIRE);
        // With one unlocked France mission, fire picks index 1 from France's own list.
        assertEquals(1, IslandConquestCanvas.missionIndex);
    }
}
