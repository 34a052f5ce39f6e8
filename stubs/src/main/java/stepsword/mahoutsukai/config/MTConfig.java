// Stand-in for Mahou Tsukai: MTConfig, written from the mod's calls.
package stepsword.mahoutsukai.config;

public class MTConfig {
    // Mana
    public static int MAX_MANA_CAP = 100000;
    public static int STARTING_MAX_MANA = 100;

    // Look / targeting
    public static double GLOBAL_LOOK_RANGE = 32.0D;

    // Mana costs
    public static int DISPLACEMENT_BARRIER_MANA_COST = 200;
    public static int ALARM_BARRIER_MANA_COST = 100;
    public static int PROJECTILE_DISPLACEMENT_MANA_COST = 300;
    public static int INSIGHT_MANA_COST = 150;
    public static int STRENGTHENING_MANA_COST = 250;
    public static int REVERSION_EYES_MANA_COST = 400;
    public static int SELECTIVE_DISPLACEMENT_MANA_COST = 300;
    public static int PROXIMITY_PROJECTION_MANA_COST = 100;
    public static int CATALYST_EXCHANGE_MANA_COST = 200;
    public static int MYSTIC_STAFF_BIG_MANA_COST = 1000;
    public static int TREASURY_PROJECTION_GAUNTLET_MANA_COST = 50;
    public static int TREASURY_PROJECTION_CHAINS_MANA_COST = 40;
    public static int TREASURY_PROJECTION_AOE_MANA_COST = 150;
    public static int RETRIBUTION_MANA_PER_DIFFERENCE = 10;

    // Durations (ticks)
    public static int FAY_SIGHT_TIME = 1200;
    public static int CLAIRVOYANCE_TIME = 600;
    public static int BLACK_FLAME_TIME = 200;
    public static int INSIGHT_TIME = 600;
    public static int REVERSION_EYES_TIME = 400;
    public static int SELECTIVE_DISPLACEMENT_TIME = 100;
    public static int AUTHORITY_TIME = 600;
    public static int MYSTIC_EYES_TIME = 600;

    // Gandr
    public static double GANDR_MANA_COST_FACTOR = 0.1D;
    public static boolean GANDR_MANA_SCALES = true;
    public static double GANDR_SPEED = 1.5D;
    public static double GANDR_DAMAGE = 6.0D;

    // Mystic staff / spatial disorientation
    public static int MYSTIC_STAFF_BIG_SIZE = 10;
    public static double MYSTIC_STAFF_SCALING_MANA = 0.2D;
    public static double MYSTIC_STAFF_DAMAGE = 20.0D;
    public static double MYSTIC_STAFF_DAMAGE_SCALING = 0.01D;
    public static double SPATIAL_DISORIENTATION_AOE_RADIUS = 6.0D;
    public static int SPATIAL_DISORIENTATION_MANA_COST = 20;

    // Treasury projection
    public static double TREASURY_PROJECTION_SPEED = 2.0D;
    public static double TREASURY_PROJECTION_SPEED_MIN = 1.0D;
    public static double TREASURY_PROJECTION_SPEED_INCREASE_PER_SWORD = 0.1D;
    public static int TREASURY_PROJECTION_COOLDOWN = 10;
    public static int TREASURY_PROJECTION_COOLDOWN_MIN = 2;
    public static int TREASURY_PROJECTION_COOLDOWN_INCREASE_PER_SWORD = 1;
    public static int TREASURY_PROJECTION_CHAINS_COOLDOWN = 20;
    public static int TREASURY_PROJECTION_CHAINS_COUNT = 4;
    public static int TREASURY_PROJECTION_AOE_COOLDOWN = 30;
    public static int TREASURY_PROJECTION_AOE_MAX_SPAWNS = 5;
    public static int TREASURY_PROJECTION_AOE_SWORDS_PER_SPAWN = 4;

    // Client HUD
    public static int CLIENT_GUI_MAHOU_PLACEMENT_X = 10;
    public static int CLIENT_GUI_MAHOU_PLACEMENT_Y = 10;

    /** MT bakes its server config into the fields above; the stand-in has no config file, so it
     *  resets the mana cap to its default. Mixins hook the RETURN of this method. */
    public static void bakeConfigServer() {
        MAX_MANA_CAP = 100000;
    }
}
