/*
 * Plays the first campaign mission as one run. Small helpers wrap key sequences: entering a
 * colony, opening a category row, building, sailing up to a colonize prompt, and sailing right to
 * a pixel column. The tests run in name order and share state. Island 25, colonized in the second
 * test, is the colony every later test builds, trains, trades and researches in. Resources spent
 * or earned in one test carry into the next, which is why tests read resources before acting and
 * compare afterwards.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * England's first mission: the ship sails, colonizes, lands troops; the colony
 * builds, earns, raises units, trades and researches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeaColonyTest {

    private static AnimationState colony(int island) {
        return IslandConquestCanvas.findColony(island);
    }

    /** Enters the colony of the island the ship stands at (#, then fire). */
    private static void enterColony() {
        // The pause lets the camera settle before fire enters the colony; resetting screenState
        // afterwards gives open its required start state.
        GameDriver.press(35);
        GameDriver.pause(1500);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, IslandConquestCanvas.gameMode);
        ColonyScreen.screenState = 0;
    }

    /** In the colony: a category, then the row of the list it opens. */
    private static void open(int category, int row) {
        assertEquals(0, ColonyScreen.screenState);
        // Moves down through at most five categories until the wanted one is selected, then fire
        // opens its list and the row is reached by pressing down.
        for (int i = 0; i < 5 && ColonyScreen.categoryIndex != category; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
    }

    private static void build(int row) {
        open(0, row);
        // The first fire reaches the confirmation screen (4) and the second builds. After the
        // advice closes, two soft-rights return to state 0, which the next open call asserts.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, ColonyScreen.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.closeMessages(); // the captain's advice
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    private static void colonizeAbove() {
        // Sails up until the colonize prompt (action 101) is showing, then accepts it with
        // soft-left.
        GameDriver.sail(GameDriver.UP, new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.messageVisible && IslandConquestCanvas.messageAction == 101;
            }
        });
        GameDriver.press(GameDriver.SOFT_LEFT);
    }

    private static void sailRightTo(final int x) {
        // Star recentres the camera on the ship, as the first test shows with viewState returning
        // to 0, so heroX measures the ship's sailing.
        GameDriver.press(42); // the camera back to the ship
        GameDriver.pause(1500);
        GameDriver.sail(GameDriver.RIGHT, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.heroX() >= x;
            }
        });
    }

    @Test
    public void a_seaKeysMapOverlayPauseAndMissionText() {
        GameDriver.startToMenu();
        GameDriver.startGame(1, 0, 0);
        GameDriver.quietEnemy();
        GameDriver.closeMessages();
        assertTrue(IslandConquestCanvas.minimapShown);
        // Left twice from selection 1 wraps 1 → 0 → 11.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, IslandConquestCanvas.menuSelection);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(11, IslandConquestCanvas.menuSelection);
        // Key 1 hides the minimap; soft-left then toggles the pause screen on and off.
        GameDriver.press(49);
        assertFalse(IslandConquestCanvas.minimapShown);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.TRUE, GameDriver.get("pauseShown"));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameDriver.get("pauseShown"));
        // Key 7 shows the mission text, Midlet.texts[1].
        GameDriver.press(55);
        assertEquals(Midlet.texts[1], IslandConquestCanvas.messageText);
        GameDriver.closeMessages();
        // Key 0 switches the view to state 1, and star brings it back to 0 after a pause.
        GameDriver.press(48);
        assertEquals(new Integer(1), GameDriver.get("viewState"));
        GameDriver.press(42);
        GameDriver.pause(1500);
        assertEquals(new Integer(0), GameDriver.get("viewState"));
    }

    @Test
    public void b_shipSailsAndColonizesAFreeIsland() {
        int y = GameDriver.heroY();
        colonizeAbove();
        // The ship moved up while sailing to island 25.
        assertTrue(GameDriver.heroY() < y);
        assertEquals(1, IslandConquestCanvas.islandOwned[25]);
        assertNotNull(colony(25));
        GameDriver.message(-1);
        GameDriver.closeMessages();
    }

    @Test
    public void c_shipMenuMovesTroopsBetweenShipAndIsland() {
        // Fire opens the ship menu (mode 2). The 25 down presses empty the ship onto the island,
        // leaving 20 peasants there and none aboard.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, IslandConquestCanvas.gameMode);
        for (int i = 0; i < 25; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        // an island holds 20 peasants of type food
        assertEquals(20, colony(25).counts[0]);
        assertEquals(0, IslandConquestCanvas.shipTroops[0]);
        GameDriver.closeMessages();
        // Moving a unit up to the ship is refused until the colony has houses (flags[0]).
        GameDriver.press(GameDriver.UP);
        assertEquals("There is no space in the ship!", IslandConquestCanvas.messageText); // no houses yet
        GameDriver.closeMessages();
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, IslandConquestCanvas.gameMode);
    }

    @Test
    public void d_colonyBuildsExtractionAndEarnsEvery3Seconds() {
        enterColony();
        int wood = IslandConquestCanvas.shipResources[0];
        // Row 1 sets flags[3] for 10 wood. Income then has to appear within 4 seconds: with
        // incomeScale 1, food rises by at least 20.
        build(1);
        assertTrue(colony(25).flags[3]);
        assertEquals(wood - 10, IslandConquestCanvas.shipResources[0]);
        final int food = IslandConquestCanvas.shipResources[1];
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.shipResources[1] >= food + 20 * IslandConquestCanvas.incomeScale;
            }
        }, 4000);
    }

    @Test
    public void e_colonyBuildsGarrisonAndHouses() {
        // Row 2 sets flags[4], the garrison that infantry needs; row 3 sets flags[0], the houses
        // that allow units onto the ship.
        build(2);
        assertTrue(colony(25).flags[4]);
        build(3);
        assertTrue(colony(25).flags[0]);
    }

    @Test
    public void f_colonyBuildsUnitsAndMovesThemToTheShip() {
        open(1, 1); // infantry, which the garrison allows
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, ColonyScreen.screenState);
        assertEquals(0, ColonyScreen.selectedSide);
        int food = IslandConquestCanvas.shipResources[1];
        // Each fire builds one infantry; the two together must cost more than 150 food.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, colony(25).counts[1]);
        assertTrue(IslandConquestCanvas.shipResources[1] < food - 150);
        // Opens the transfer screen (7). Right selects slot 1, up moves one infantry to the ship,
        // and down moves it back.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, ColonyScreen.screenState);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, ColonyScreen.islandResourceIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(1, IslandConquestCanvas.shipTroops[1]);
        assertEquals(1, colony(25).counts[1]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, IslandConquestCanvas.shipTroops[1]);
        assertEquals(2, colony(25).counts[1]);
        // back on the page of the peasants chosen there, Ok builds a peasant
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.UP);
        assertEquals(19, colony(25).counts[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(20, colony(25).counts[0]);
        assertEquals(2, colony(25).counts[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, ColonyScreen.screenState);
    }

    @Test
    public void g_marketTrades100For10() {
        open(3, 0);
        assertEquals(6, ColonyScreen.screenState);
        // Resetting the slot state makes the right, down, down path land on the trade that swaps
        // 100 wood for 10 gold.
        ColonyScreen.shipSlotState = 0;
        int wood = IslandConquestCanvas.shipResources[0];
        int gold = IslandConquestCanvas.shipResources[2];
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(wood - 100, IslandConquestCanvas.shipResources[0]);
        assertEquals(gold + 10, IslandConquestCanvas.shipResources[2]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void h_researchIsRefusedWhenUnaffordableAndRaisesAttack() {
        open(4, 0);
        assertEquals(8, ColonyScreen.screenState);
        // Two rights select research 2, which is refused at first for lack of resources.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(2, ColonyScreen.researchIndex);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(ColonyScreen.researched[2]);
        assertEquals("It is not enough resources for research!", IslandConquestCanvas.messageText);
        GameDriver.closeMessages();
        // With 6000 in slots 2 and 3, the research succeeds and leaves gold at 1000, so it costs
        // 5000 gold; it also raises attack values 1 and 3.
        IslandConquestCanvas.shipResources[2] = 6000;
        IslandConquestCanvas.shipResources[3] = 6000;
        GameDriver.press(GameDriver.FIRE);
        assertTrue(ColonyScreen.researched[2]);
        assertEquals(1000, IslandConquestCanvas.shipResources[2]);
        assertEquals(4, CombatStats.attack[1]);
        assertEquals(15, CombatStats.attack[3]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, IslandConquestCanvas.gameMode);
    }

    @Test
    public void i_barracksAndAcademyOnMetalAndWoodIslands() {
        // island 26 (metal) lists Barracks last, island 27 (wood) Academy
        for (int island = 26; island <= 27; island++) {
            // Targets the middle of a 128-pixel column: island 26 → 5·128+64 = 704, island 27 →
            // 8·128+64 = 1088.
            sailRightTo((5 + 3 * (island - 26)) * 128 + 64); // columns 5 and 8
            colonizeAbove();
            assertEquals(1, IslandConquestCanvas.islandOwned[island]);
            GameDriver.closeMessages();
            enterColony();
            // Row 3 sets flags[island − 25], so flags[1] on island 26 and flags[2] on island 27.
            build(3);
            assertTrue(colony(island).flags[island - 25]);
            // Leaves the colony so the next pass sails from the sea view.
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
    }
}
