/**
 * Attack and defence of the military units (infantry, musketeers, officers,
 * artillery: units 1-4 of every troop array)
 */
public final class CombatStats {
    /**
     * Attack of each unit, raised by half by the researches 2 and 3
     */
    public static int[] attack = {2, 3, 4, 10};
    public static final int[] defense = {2, 4, 8, 20};
}
