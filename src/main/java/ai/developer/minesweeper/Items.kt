package ai.developer.minesweeper

/**
 * Items that can be used in a game, with their price and database key
 */
enum class Items(val price: Int, val db: String) {

    /**
     * Each item is identified by its db string, not its enum name.
     */
    STOP_POWER_USED(3, "stop"),

    DISCOVERY_POWER_USED(5, "discovery"),

    RECOVERY_LIFE_USED(10, "recovery");
}
