/*
 * Drives battles through the running headless game. Test a sails to an enemy colony and wins it by
 * key presses. Test b sets troop counts by hand and checks the damage rule and each way a battle
 * can end. Test c checks that a new game restores raised attack values. The tests run in name
 * order and share one game, so each starts from the state the one before left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles: the player's attack on an enemy colony, and the enemy's on the
 * player's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Calls handleKey directly with the FIRE code, which is one of its fire keys, then waits until
     * no loading screen is shown.
     */
    private static void fire() {
        BattleScreen.handleKey(GameDriver.FIRE);
        GameDriver.loaded();
    }

    /** The player colonizes the island as its prompt does. */
    private static AnimationState colonize(int island) {
        IslandConquestCanvas.selectedIsland = island;
        IslandConquestCanvas.showMessage("Is this island to be colonized?", 2, 10, 101, 1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.closeMessages();
        return IslandConquestCanvas.findColony(island);
    }

    @Test
    public void a_playerAttacksAnEnemyColonyAndTakesIt() {
        GameDriver.startToMenu();
        IslandConquestCanvas.unlockedEnglandMissions = 1;
        GameDriver.startGame(1, 0, 1);
        GameDriver.quietEnemy();
        GameDriver.press(49);
        GameDriver.sail(GameDriver.RIGHT, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.heroX() >= 448;
            }
        });
        GameDriver.sail(GameDriver.UP, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.heroY() <= 830;
            }
        });
        GameDriver.sail(GameDriver.LEFT, new GameDriver.Condition() {
            public boolean holds() {
                return IslandConquestCanvas.messageVisible && IslandConquestCanvas.messageAction == 102;
            }
        });
        assertEquals(10, IslandConquestCanvas.selectedIsland);
        // Forty artillery give the ship 40 x 10 = 400 damage per shot from that stack alone.
        IslandConquestCanvas.shipTroops[4] = 40;
        AnimationState enemy = IslandConquestCanvas.findEnemyColony(10);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.loaded();
        assertEquals(3, IslandConquestCanvas.gameMode);
        assertNotNull(BattleScreen.background);

        int infantry = enemy.counts[1];
        int musketeers = enemy.counts[2];
        // The aim starts on the enemy's first non-empty stack, so one step right reaches the
        // musketeers only when the colony has both infantry and musketeers.
        GameDriver.press(GameDriver.RIGHT); // aim at the musketeers
        GameDriver.press(GameDriver.FIRE);
        assertEquals(infantry, enemy.counts[1]);
        assertTrue(enemy.counts[2] < musketeers);
        // The counter-blow lands on the ship's first non-empty stack, its infantry, which is
        // asserted to have dropped below 20.
        assertTrue(IslandConquestCanvas.shipTroops[1] < 20); // the enemy strikes back
        // Fires at most twenty times while battle mode lasts; mode 0 with owner 1 afterwards means
        // island 10 was captured.
        for (int i = 0; i < 20 && IslandConquestCanvas.gameMode == 3; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.loaded();
        assertEquals(0, IslandConquestCanvas.gameMode);
        assertEquals(1, IslandConquestCanvas.islandOwned[10]);
        assertNull(IslandConquestCanvas.findEnemyColony(10));
        assertNotNull(IslandConquestCanvas.findColony(10));
    }

    @Test
    public void b_damageRuleAndAttackerWhoLosesLeavesTheIsland() {
        GameDriver.closeMessages();
        AnimationState tenth = colonize(25);
        AnimationState sixth = colonize(26);
        GameDriver.freeze();
        AnimationState enemy = IslandConquestCanvas.findEnemyColony(11);
        enemy.counts[1] = 20;
        enemy.counts[2] = 0;
        enemy.counts[3] = 0;
        enemy.counts[4] = 1;
        // Unit 0 is zero, so only the infantry and the artillery fight.
        int[] attackers = {0, 1, 0, 0, 1};
        BattleScreen.startBattle(true, attackers, enemy.counts, 11);
        GameDriver.loaded();
        fire();
        // 1 infantry (2) + 1 artillery (10) = 12 damage on infantry of defence 2
        assertEquals(14, enemy.counts[1]);
        // 14 x 2 + 1 x 10 = 38 damage on the player's infantry, which had 1
        assertEquals(0, attackers[1]);
        assertEquals(1, attackers[4]);
        assertEquals(3, IslandConquestCanvas.gameMode);
        fire();
        // 1 artillery: 10 damage on infantry, 5 lost; then 9 x 2 + 10 = 28 on artillery of defence 20
        assertEquals(9, enemy.counts[1]);
        // The last artillery takes 28 / 20 = 1 loss, leaving the player with no military. The
        // attack has failed, so the island keeps owner 2 and its colony.
        assertEquals(0, attackers[4]);
        assertEquals(0, IslandConquestCanvas.gameMode);
        assertEquals(2, IslandConquestCanvas.islandOwned[11]);
        assertSame(enemy, IslandConquestCanvas.findEnemyColony(11));

        // the enemy attacks the colony on island 25, which has no soldier
        IslandConquestCanvas.enemyAtIsland = true;
        IslandConquestCanvas.enemyIsland = 25;
        int[] enemyShip = {0, 10, 0, 0, 0};
        BattleScreen.startBattle(false, enemyShip, tenth.counts, 25);
        GameDriver.loaded();
        // The colony has no units 1-4, so the player's shot does nothing, and the counter-blow
        // finds no stack because firstStack gives 0. The player's empty side still ends the battle
        // as a lost defence, and the island passes to owner 2.
        fire();
        assertEquals(0, IslandConquestCanvas.gameMode);
        assertEquals(2, IslandConquestCanvas.islandOwned[25]);
        assertNull(IslandConquestCanvas.findColony(25));
        assertNotNull(IslandConquestCanvas.findEnemyColony(25));

        // the enemy attacks the colony on island 26, which has artillery
        sixth.counts[4] = 5;
        IslandConquestCanvas.enemyIsland = 26;
        BattleScreen.startBattle(false, enemyShip, sixth.counts, 26);
        GameDriver.loaded();
        // enemyShip still holds its 10 infantry, since the last battle never damaged it. Five
        // artillery deal at least 5 x 10 = 50 on that infantry of defence 2, which is 25 or more
        // losses against 10. The enemy therefore falls before it can strike, and the held defence
        // keeps the colony.
        fire();
        assertEquals(0, enemyShip[1]);
        assertEquals(0, IslandConquestCanvas.gameMode);
        assertEquals(1, IslandConquestCanvas.islandOwned[26]);
        assertSame(sixth, IslandConquestCanvas.findColony(26));
    }

    @Test
    public void c_newGameRestoresTheResearchedAttack() {
        ColonyScreen.researched[3] = true;
        // 3 and 6 are the first and third attack values raised by half. The asserts read
        // CombatStats.attack, the array that BattleScreen.stats shares.
        CombatStats.attack[0] = 3;
        CombatStats.attack[2] = 6;
        IslandConquestCanvas.resetGame();
        GameDriver.loaded();
        assertEquals(2, CombatStats.attack[0]);
        assertEquals(4, CombatStats.attack[2]);
        assertFalse(ColonyScreen.researched[3]);
    }
}
