/*
 * Runs the troop fight between two troop arrays whose units 1-4 are the military stacks.
 * startBattle keeps references to the caller's arrays, so each loss is written straight into them.
 * Every fire key then has the player strike the aimed enemy stack and, while the enemy still has
 * units, the enemy strike back. This repeats until one side has no military left and endBattle
 * settles the island.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle between the troops of a ship and of a colony (gameMode 3)
 */
public final class BattleScreen {
    public static Image background;
    /**
     * Attack of the units, the same array as CombatStats.attack
     */
    public static int[] stats = CombatStats.attack;
    public static final int[] defaultStats = {2, 3, 4, 10};
    private static boolean playerAttacks;
    private static int[] playerTroops;
    private static int[] enemyTroops;
    private static int island;
    /**
     * Enemy stack the player aims at (unit 1-4)
     */
    private static int aim = 1;
    /**
     * Stack last hit (unit 1-4, 0 - none) and whether it is the player's
     */
    private static int hitUnit = 0;
    private static boolean hitPlayer = false;

    /**
     * The aim starts on the enemy's first non-empty stack, or on 0 when it has none, which strike
     * ignores.
     */
    public static void startBattle(boolean playerAttacks, int[] attackers, int[] defenders, int island) {
        BattleScreen.playerAttacks = playerAttacks;
        BattleScreen.island = island;
        if (playerAttacks) {
            playerTroops = attackers;
            enemyTroops = defenders;
        } else {
            playerTroops = defenders;
            enemyTroops = attackers;
        }
        aim = firstStack(enemyTroops);
        hitUnit = 0;
        IslandConquestCanvas.gameMode = 3;
        IslandConquestCanvas.midlet.startTask(2);
        IslandConquestCanvas.battleMusic.play(true);
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x6fa0d0);
        g.fillRect(0, 0, 208, 208);
        IslandConquestCanvas.drawImage(g, background, 0, 0, 0);
        Image[] playerImages = IslandConquestCanvas.blueUnitImages;
        Image[] enemyImages = IslandConquestCanvas.redUnitImages;
        if (MenuScreens.countryIndex == 0) {
            playerImages = IslandConquestCanvas.redUnitImages;
            enemyImages = IslandConquestCanvas.blueUnitImages;
        }
        for (int i = 1; i < 5; i++) {
            int y = 10 + (i - 1) * 40;
            drawStack(g, playerImages[i - 1], playerTroops[i], 50, y, hitPlayer && hitUnit == i);
            drawStack(g, enemyImages[i - 1], enemyTroops[i], 158, y, !hitPlayer && hitUnit == i);
        }
        // The cursor's centre, 22 + (aim - 1) x 40, sits 12 below the stack's top, level with the
        // explosion that drawStack draws.
        IslandConquestCanvas.drawImage(g, IslandConquestCanvas.cursorImage, 128, 22 + (aim - 1) * 40, Graphics.VCENTER | Graphics.RIGHT);
        IslandConquestCanvas.drawImage(g, IslandConquestCanvas.panelImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        IslandConquestCanvas.smallFont.drawString(g, "Fire", 6, 204, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static void drawStack(Graphics g, Image image, int count, int x, int y, boolean hit) {
        IslandConquestCanvas.drawImage(g, image, x, y, Graphics.TOP | Graphics.HCENTER);
        IslandConquestCanvas.numberFont.drawString(g, "" + count, x, y + 28, Graphics.TOP | Graphics.HCENTER);
        if (hit) {
            IslandConquestCanvas.drawImage(g, IslandConquestCanvas.explosionImage, x, y + 12, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Keys -3 and 52 move the aim left, -4 and 54 move it right, and -5, 53 and -6 fire; any other
     * key is ignored.
     */
    public static void handleKey(int key) {
        switch (key) {
            case -3:
            case 52:
                moveAim(-1);
                break;
            case -4:
            case 54:
                moveAim(1);
                break;
            case -5:
            case 53:
            case -6:
                strike(playerTroops, enemyTroops, aim);
                hitUnit = aim;
                hitPlayer = false;
                // The counter-blow hits the player's first non-empty stack, and hitUnit moves to
                // it, so paint shows this hit rather than the player's shot.
                if (military(enemyTroops) > 0) {
                    hitUnit = firstStack(playerTroops);
                    hitPlayer = true;
                    strike(enemyTroops, playerTroops, hitUnit);
                    // If the shot emptied the aimed stack, the aim jumps to the enemy's first
                    // remaining one.
                    if (enemyTroops[aim] == 0) {
                        aim = firstStack(enemyTroops);
                    }
                }
                if (military(enemyTroops) == 0 || military(playerTroops) == 0) {
                    endBattle();
                }
                break;
        }
    }

    /**
     * Move the aim to the next enemy stack that still has units
     */
    private static void moveAim(int step) {
        // The formula keeps the index in 1-4 and wraps: from 4 with step 1 it gives (4 + 1 + 3) %
        // 4 + 1 = 1, and from 1 with step -1 it gives 4. After four tries with no stack left, the
        // aim stays as it was.
        int next = aim;
        for (int i = 0; i < 4; i++) {
            next = (next + step + 3) % 4 + 1;
            if (enemyTroops[next] > 0) {
                aim = next;
                return;
            }
        }
    }

    /**
     * Each stack of the striking side deals count x attack to the target stack,
     * which loses that damage divided by its defence
     */
    static void strike(int[] strikers, int[] targets, int target) {
        if (target == 0) {
            return;
        }
        // Only the striker's units 1-4 count, each multiplied by the attack of the same unit.
        int damage = 0;
        for (int i = 1; i < 5; i++) {
            damage += strikers[i] * stats[i - 1];
        }
        if (damage > 0) {
            // The division rounds down, yet at least one unit falls whenever damage > 0, and
            // counts never go below zero. For example, 1 infantry and 1 artillery give 2 + 10 =
            // 12, which kills 6 infantry of defence 2.
            int losses = Math.max(1, damage / CombatStats.defense[target - 1]);
            targets[target] = Math.max(0, targets[target] - losses);
        }
    }

    /**
     * Unit 0 is left out, so a side holding only unit 0 counts as beaten.
     */
    static int military(int[] troops) {
        return troops[1] + troops[2] + troops[3] + troops[4];
    }

    /**
     * Returns the lowest index among 1-4 that has units, or 0 when all four are empty.
     */
    private static int firstStack(int[] troops) {
        for (int i = 1; i < 5; i++) {
            if (troops[i] > 0) {
                return i;
            }
        }
        return 0;
    }

    private static void endBattle() {
        // The player has won when the enemy has no military, even if the player's side is empty
        // too. A failed attack or a held defence changes no ownership.
        boolean playerWon = military(enemyTroops) == 0;
        if (playerAttacks && playerWon) {
            IslandConquestCanvas.captureColony(island);
        } else if (!playerAttacks && !playerWon) {
            IslandConquestCanvas.loseColony(island);
        }
        SoundPlayer.stopCurrent();
        IslandConquestCanvas.midlet.startTask(1);
    }
}
