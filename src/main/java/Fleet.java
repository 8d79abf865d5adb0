import java.util.Vector;

/**
 * The enemy side: its colonies, and the turn of its ship, which the canvas
 * sails along PathFinder.path
 */
public final class Fleet {
    /**
     * Enemy colonies
     */
    public static Vector colonies = new Vector();
    /**
     * Military strength of the enemy ship and of the player colony it goes for
     */
    public static int strength = 0;
    public static int targetStrength = 0;
    public static boolean moving = false;
    public static int targetIsland = 0;
    /**
     * Strength weights for units 0-4, with peasants counting nothing. For example, 4 infantry and
     * 2 musketeers weigh 4 + 6 = 10.
     */
    private static final int[] unitWeights = {0, 1, 3, 8, 50};
    private static long lastPurchase = 0;
    private static int[] islands;

    public static void update() {
        // Compared by reference, so handing over a new array counts as a new map.
        if (islands != IslandConquestCanvas.islandOwned) {
            // a new map: the old route is gone
            islands = IslandConquestCanvas.islandOwned;
            moving = false;
        }
        // Taken before recruit(), so a unit bought on this call counts from the next one.
        strength = strengthOf(IslandConquestCanvas.enemyShipTroops);
        recruit();
        if (!moving) {
            int target = chooseTarget(strength);
            // && binds before ||. A free island is skipped without peasants to land, while a
            // player colony needs none.
            if (target < 0 || IslandConquestCanvas.islandOwned[target] == 0 && IslandConquestCanvas.enemyShipTroops[0] == 0) {
                // nothing to go for, or no peasants to land yet
                return;
            }
            targetIsland = target;
            // Only refreshed for player colonies. Going for a free island keeps the previous
            // value.
            if (IslandConquestCanvas.islandOwned[target] == 1) {
                targetStrength = strengthOf(IslandConquestCanvas.findColony(target).counts);
            }
            int here = IslandConquestCanvas.tileIdAt(IslandConquestCanvas.enemyX, IslandConquestCanvas.enemyY);
            if (here == IslandConquestCanvas.islandIds[target]) {
                arrive();
                return;
            }
            PathFinder.findPath(here, IslandConquestCanvas.islandIds[target], IslandConquestCanvas.mapTypes, 16, 16);
            IslandConquestCanvas.routeIndex = 0;
            // A null path means the target can't be reached by water. The ship stays still and
            // tries again on the next update.
            moving = PathFinder.path != null;
        } else if (IslandConquestCanvas.routeIndex >= PathFinder.path.length) {
            moving = false;
            arrive();
        }
    }

    /**
     * True when the enemy has nothing left to go for
     */
    public static boolean isIdle() {
        // Recomputes strength rather than reading the field, which may lag by one purchase.
        return chooseTarget(strengthOf(IslandConquestCanvas.enemyShipTroops)) < 0;
    }

    /**
     * The nearest free island, else the nearest player colony weaker than the
     * ship; -1 when there is none
     */
    private static int chooseTarget(int shipStrength) {
        int here = IslandConquestCanvas.tileIdAt(IslandConquestCanvas.enemyX, IslandConquestCanvas.enemyY);
        int free = -1;
        int weak = -1;
        for (int i = 0; i < IslandConquestCanvas.islandIds.length; i++) {
            int owner = IslandConquestCanvas.islandOwned[i];
            // Any free island beats every colony, however far away. With the strict <, ties keep
            // the lower index.
            if (owner == 0 && (free < 0 || distance(here, i) < distance(here, free))) {
                free = i;
            } else if (owner == 1 && (weak < 0 || distance(here, i) < distance(here, weak))) {
                AnimationState colony = IslandConquestCanvas.findColony(i);
                if (colony != null && strengthOf(colony.counts) < shipStrength) {
                    weak = i;
                }
            }
        }
        return free >= 0 ? free : weak;
    }

    private static int distance(int cell, int island) {
        int id = IslandConquestCanvas.islandIds[island];
        // Cells are numbered row * 16 + column, and a diagonal step counts as 1. For example,
        // cells 5*16+5 and 12*16+5 are 7 apart.
        return Math.max(Math.abs(cell % 16 - id % 16), Math.abs(cell / 16 - id / 16));
    }

    private static int strengthOf(int[] troops) {
        int sum = 0;
        for (int i = 1; i < 5; i++) {
            sum += troops[i] * unitWeights[i];
        }
        return sum;
    }

    /**
     * The ship has reached its target island: colonize it or attack it
     */
    private static void arrive() {
        int[] troops = IslandConquestCanvas.enemyShipTroops;
        if (IslandConquestCanvas.islandOwned[targetIsland] == 0) {
            AnimationState colony = IslandConquestCanvas.colonizeEnemyIsland();
            if (colony != null) {
                // Half the peasants, rounded up, land: 3 gives 2 ashore and 1 aboard, and 1 gives
                // 1.
                int peasants = (troops[0] + 1) >> 1;
                colony.counts[0] = peasants;
                troops[0] -= peasants;
                colony.flags[3] = true;
                IslandConquestCanvas.drawExtraction(colony.kind, true);
            }
        } else if (IslandConquestCanvas.islandOwned[targetIsland] == 1) {
            AnimationState colony = IslandConquestCanvas.findColony(targetIsland);
            // Rechecked on arrival, because the colony may have grown while the ship sailed.
            targetStrength = strengthOf(colony.counts);
            if (targetStrength < strength) {
                IslandConquestCanvas.startAttack(troops, colony.counts, targetIsland);
            }
        }
    }

    /**
     * Buy one unit for the ship each income period: peasants while it has few
     * to land, else the strongest unit it can afford
     */
    private static void recruit() {
        // At most one purchase per updateInterval milliseconds.
        if (System.currentTimeMillis() - lastPurchase < IslandConquestCanvas.updateInterval) {
            return;
        }
        lastPurchase = System.currentTimeMillis();
        // With fewer than 2 peasants it buys a peasant or nothing. Otherwise it buys the first
        // unit it can afford, counting down from 4.
        int unit = IslandConquestCanvas.enemyShipTroops[0] < 2 ? 0 : 4;
        while (unit >= 0 && !ColonyScreen.canAfford(unit, IslandConquestCanvas.enemyResources, ColonyScreen.unitBuildCosts)) {
            unit--;
        }
        if (unit >= 0) {
            ColonyScreen.payCost(unit, IslandConquestCanvas.enemyResources, ColonyScreen.unitBuildCosts);
            IslandConquestCanvas.enemyShipTroops[unit]++;
        }
    }
}
