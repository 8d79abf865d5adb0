/*
 * Checks the enemy fleet's turn. Test a waits in the running game for the enemy to colonize, earn,
 * recruit and finally attack the player's colony. Tests b-e freeze the game and call Fleet.update
 * by hand to check which island it chooses, that it leaves a colony as strong as its ship alone,
 * that it needs units 0 to colonize, and PathFinder's routes. Tests run in name order and each
 * builds on the state the one before left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemy's turn: it colonizes, earns, recruits and attacks weaker colonies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FleetTest {

    /**
     * Sums the four enemy resources, which is 40 right after the test sets each one to 10.
     */
    private static int enemyMoney() {
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += IslandConquestCanvas.enemyResources[i];
        }
        return sum;
    }

    @Test
    public void a_enemyColonizesEarnsRecruitsAndAttacks() {
        GameDriver.startToMenu();
        GameDriver.startGame(1, 0, 0);
        assertFalse(Fleet.isIdle());
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return Fleet.colonies.size() > 0;
            }
        }, 20000);
        // The first enemy colony has units 0 and flag 3 set, and its kind field is the island
        // index that islandOwned marks with owner 2.
        AnimationState colony = (AnimationState) Fleet.colonies.elementAt(0);
        assertTrue(colony.counts[0] > 0);
        assertTrue(colony.flags[3]);
        assertEquals(2, IslandConquestCanvas.islandOwned[colony.kind]);
        assertTrue(IslandConquestCanvas.enemyShipTroops[4] > 0); // bought artillery
        assertTrue(Fleet.strength >= 50);

        // no money and no peasants: what it has next, its colonies earned
        for (int i = 0; i < 4; i++) {
            IslandConquestCanvas.enemyResources[i] = 10;
        }
        IslandConquestCanvas.enemyShipTroops[0] = 0;
        // The wait ends when the sum rises above the 40 just set or when units 0 reappear, within
        // five seconds.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return enemyMoney() > 40 || IslandConquestCanvas.enemyShipTroops[0] > 0;
            }
        }, 5000);

        // the player colonizes the island above the ship; no free island is left
        GameDriver.closeMessages();
        GameDriver.press(49);
        GameDriver.sail(GameDriver.UP, new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.messageVisible && IslandConquestCanvas.messageAction == 101;
            }
        });
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Every island still unowned goes to owner 2, so nothing is left to colonize; the attack
        // that follows must target island 25.
        for (int i = 0; i < IslandConquestCanvas.islandOwned.length; i++) {
            if (IslandConquestCanvas.islandOwned[i] == 0) {
                IslandConquestCanvas.islandOwned[i] = 2;
            }
        }
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.attackIncoming;
            }
        }, 30000);
        assertEquals(25, IslandConquestCanvas.attackTarget);
        // The attack passes through the attacked message into battle mode 3, and loaded waits out
        // the battle's loading.
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return "Our colony was attacked!".equals(IslandConquestCanvas.messageText);
            }
        }, 5000);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.gameMode == 3;
            }
        }, 5000);
        GameDriver.loaded();
    }

    @Test
    public void b_targetIsTheNearestFreeIslandThroughWater() {
        GameDriver.freeze();
        GameDriver.quietEnemy();
        IslandConquestCanvas.colonies.removeAllElements();
        for (int i = 0; i < IslandConquestCanvas.islandOwned.length; i++) {
            IslandConquestCanvas.islandOwned[i] = 2;
        }
        IslandConquestCanvas.islandOwned[0] = 0;
        IslandConquestCanvas.islandOwned[4] = 0;
        IslandConquestCanvas.enemyShipTroops[0] = 3;
        IslandConquestCanvas.enemyX = 13 * 128 + 64; // the enemy's start, top right
        IslandConquestCanvas.enemyY = 64;
        Fleet.moving = false;
        assertFalse(Fleet.isIdle());
        Fleet.update();
        assertTrue(Fleet.moving);
        // Islands 0 and 4 are the only free ones, and with 3 units 0 on board the ship heads for
        // island 4.
        assertEquals(4, Fleet.targetIsland);
        int[] path = PathFinder.path;
        // The path ends on island 4's map cell, and every cell before it has map type 100.
        assertEquals(IslandConquestCanvas.islandIds[4], path[path.length - 1]);
        for (int i = 0; i < path.length - 1; i++) {
            assertEquals(100, IslandConquestCanvas.mapTypes[path[i]]);
        }
    }

    @Test
    public void c_strongerColonyIsLeftAloneAndWeakerOneAttacked() {
        IslandConquestCanvas.islandOwned[0] = 2;
        IslandConquestCanvas.islandOwned[4] = 2;
        AnimationState colony = new AnimationState(29);
        IslandConquestCanvas.colonies.addElement(colony);
        IslandConquestCanvas.islandOwned[29] = 1;
        IslandConquestCanvas.enemyShipTroops[1] = 10; // strength 10
        colony.counts[1] = 4;
        colony.counts[2] = 2; // strength 10
        Fleet.moving = false;
        // Ship and colony both rate 10, so the fleet counts as idle and update leaves it still.
        assertTrue(Fleet.isIdle());
        Fleet.update();
        assertFalse(Fleet.moving);

        colony.counts[2] = 1; // strength 7
        assertFalse(Fleet.isIdle());
        // At 7 the colony is weaker, so update sets off for island 29 and records both strengths.
        Fleet.update();
        assertTrue(Fleet.moving);
        assertEquals(29, Fleet.targetIsland);
        assertEquals(7, Fleet.targetStrength);
        assertEquals(10, Fleet.strength);
    }

    @Test
    public void d_noPeasantsNoColonizing() {
        IslandConquestCanvas.colonies.removeAllElements();
        IslandConquestCanvas.islandOwned[29] = 2;
        IslandConquestCanvas.islandOwned[4] = 0;
        IslandConquestCanvas.enemyShipTroops[0] = 0;
        // Island 4 is free again but units 0 are zero, so update does not move, though isIdle is
        // still false.
        Fleet.moving = false;
        Fleet.update();
        assertFalse(Fleet.moving);
        assertFalse(Fleet.isIdle());
    }

    @Test
    public void e_routeHeadsForTheGoalAndThereIsNoneToAWalledInIsland() {
        byte[] sea = new byte[256];
        for (int i = 0; i < sea.length; i++) {
            sea[i] = 100;
        }
        // The route runs from row 5, column 5 (cell 85) to row 12, column 5 (cell 197). The path
        // holds the start and the goal as eight cells 16 apart, and the closed list holds just
        // those eight.
        PathFinder.findPath(5 * 16 + 5, 12 * 16 + 5, sea, 16, 16);
        assertEquals(8, PathFinder.path.length);
        for (int i = 0; i < 8; i++) {
            assertEquals((5 + i) * 16 + 5, PathFinder.path[i]);
        }
        assertEquals(8, PathFinder.closedList.size()); // the cheapest cell first: none off the way
        for (int i = 0; i < 8; i++) {
            // Setting all eight neighbours of the start to 0 leaves no way out, and findPath sets
            // path to null.
            sea[5 * 16 + 5 + PathFinder.neighborOffsets[i]] = 0;
        }
        PathFinder.findPath(5 * 16 + 5, 12 * 16 + 5, sea, 16, 16); // the start walled in
        assertNull(PathFinder.path);

        // the free island is walled in by land: the enemy ship stays
        int island = IslandConquestCanvas.islandIds[4];
        // Land on all eight cells around island 4's cell leaves no route to it. With 3 units 0 on
        // board the ship still does not move, on this update or the next.
        for (int i = 0; i < 8; i++) {
            IslandConquestCanvas.mapTypes[island + PathFinder.neighborOffsets[i]] = 0;
        }
        IslandConquestCanvas.enemyShipTroops[0] = 3;
        Fleet.moving = false;
        Fleet.update();
        assertNull(PathFinder.path);
        assertFalse(Fleet.moving);
        Fleet.update();
        assertFalse(Fleet.moving);
    }
}
