/*
 * Plays a single-map game through saving and loading. The first test starts a random map and
 * checks that its island list matches its land cells. The second checks that the 7 key gives no
 * mission text. The third lets the enemy take an island, colonizes a free island, then quits with
 * saving and snapshots the game state. The last test continues from the menu and compares the
 * restored state with that snapshot. The tests run in name order and share the game's static
 * state, so a single test run on its own does not reproduce this sequence.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A single map on a random map, saved from the quit dialog and continued from
 * the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {
    /**
     * The snapshot is filled just before the save is confirmed and compared after loading; the
     * fields are static because JUnit builds a new instance for each test method.
     */
    private static byte[] map;
    private static int[] owners;
    private static int[] ship;
    private static int[] enemyShip;
    private static int[] resources;
    private static int[] colony;

    @Test
    public void a_singleMapStartsOnARandomMap() {
        GameDriver.startToMenu();
        assertFalse(IslandConquestCanvas.savedFlag);
        GameDriver.startGame(2, 0, 0);
        assertEquals(1, IslandConquestCanvas.campaignFlag);
        assertEquals(1, IslandConquestCanvas.screenState);
        assertFalse(IslandConquestCanvas.messageVisible); // no tutorial
        // Each of the 256 cells that is not of type 100 counts as land, so 40 water cells would
        // require 216 island ids.
        int water = 0;
        for (int i = 0; i < 256; i++) {
            if (IslandConquestCanvas.mapTypes[i] == 100) {
                water++;
            }
        }
        assertEquals(256 - water, IslandConquestCanvas.islandIds.length);
        // At least four islands must exist.
        assertTrue(IslandConquestCanvas.islandIds.length > 3);
        assertTrue(IslandConquestCanvas.islandIds.length != 30 || IslandConquestCanvas.islandIds[0] != 34);
    }

    @Test
    public void ab_sevenShowsNoMissionTextOnASingleMap() {
        GameDriver.press(55);
        assertFalse(IslandConquestCanvas.messageVisible);
        // Soft-right brings up the quit dialog (message 104), and a second soft-right leaves it
        // without quitting, so the next test starts in play.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.message(104); // the keys still reach the game
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void b_quitAndSaveGoesBackToTheMenu() {
        // the enemy takes its first island, then stays still
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return Fleet.colonies.size() > 0;
            }
        }, 20000);
        // The enemy is frozen once it holds a colony; its troop slot is set to a known value that
        // the save must carry over.
        GameDriver.quietEnemy();
        IslandConquestCanvas.enemyShipTroops[1] = 8;
        // the player colonizes an island the enemy does not sail to
        int free = 0;
        // The search skips owned islands and the enemy's target island, so the player's colony
        // cannot be taken before saving.
        while (IslandConquestCanvas.islandOwned[free] != 0 || free == Fleet.targetIsland) {
            free++;
        }
        assertTrue(free < IslandConquestCanvas.islandOwned.length);
        IslandConquestCanvas.selectedIsland = free;
        // Shows the colonize prompt (action 101) for the chosen island and accepts it, instead of
        // sailing there.
        IslandConquestCanvas.showMessage("Is this island to be colonized?", 2, 10, 101, 1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        // These non-default counts, the houses flag and ship troops make the restored values
        // distinguishable from a fresh colony.
        IslandConquestCanvas.findColony(free).counts[0] = 7;
        IslandConquestCanvas.findColony(free).flags[0] = true; // houses
        IslandConquestCanvas.shipTroops[2] = 3;
        GameDriver.closeMessages();

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.message(104);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.message(105);
        // The snapshot is taken after the save prompt (105) appears but before it is confirmed; it
        // is cloned so that nulling the map later cannot change it.
        map = (byte[]) IslandConquestCanvas.mapTypes.clone();
        owners = (int[]) IslandConquestCanvas.islandOwned.clone();
        ship = (int[]) IslandConquestCanvas.shipTroops.clone();
        enemyShip = (int[]) IslandConquestCanvas.enemyShipTroops.clone();
        resources = (int[]) IslandConquestCanvas.shipResources.clone();
        colony = (int[]) IslandConquestCanvas.findColony(free).counts.clone();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.loaded();
        assertEquals(MenuScreens.MAIN_MENU, MenuScreens.screen);
        assertTrue(IslandConquestCanvas.savedFlag);
    }

    @Test
    public void c_savedGameContinuesFromTheMenu() {
        // With the map cleared, an equal map after continuing can only come from the loaded save.
        IslandConquestCanvas.mapTypes = null;
        MenuScreens.menuIndex = 0;
        GameDriver.press(GameDriver.FIRE);
        // Moves up to the first option with at most three presses; fire then starts the saved
        // game.
        for (int i = 0; i < 3 && MenuScreens.optionIndex != 0; i++) {
            GameDriver.press(GameDriver.UP);
        }
        assertEquals(0, MenuScreens.optionIndex);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.loaded();
        assertEquals(1, IslandConquestCanvas.screenState);
        assertEquals(1, IslandConquestCanvas.campaignFlag);
        assertTrue(Arrays.equals(map, IslandConquestCanvas.mapTypes));
        assertTrue(Arrays.equals(owners, IslandConquestCanvas.islandOwned));
        assertTrue(Arrays.equals(ship, IslandConquestCanvas.shipTroops));
        // Compared as strings so that a failure shows both arrays.
        assertEquals(Arrays.toString(enemyShip), Arrays.toString(IslandConquestCanvas.enemyShipTroops));
        assertTrue(Arrays.equals(resources, IslandConquestCanvas.shipResources));
        // Exactly one player colony comes back, the one made before saving.
        assertEquals(1, IslandConquestCanvas.colonies.size());
        AnimationState saved = (AnimationState) IslandConquestCanvas.colonies.elementAt(0);
        assertTrue(Arrays.equals(colony, saved.counts));
        assertTrue(saved.flags[0]);
        // The enemy's colonies are restored too.
        assertTrue(Fleet.colonies.size() > 0);
    }
}
