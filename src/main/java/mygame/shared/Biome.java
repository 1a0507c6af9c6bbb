package mygame.shared;

/**
 * The biomes of the world map; each is drawn with its own ground symbol.
 */
public enum Biome {
    /**
     * Ground symbols must stay distinct, or ofGround returns only the first biome declared with a
     * shared symbol.
     */
    MEADOW('.'), FOREST('g'), SWAMP('m'), DESERT(':'), SNOW('*'),
    VOLCANO('a'), DARK('d'), ABYSS('v'),
    OLIVE('!'), HILLS('^'), CLIFFS('&'), FORGE('$');

    /** The symbol drawn for this biome's ground. */
    public final char ground;

    Biome(char ground) {
        this.ground = ground;
    }

    /** Display name for messages (overrides where a biome reads better as a place). */
    public String placeName() {
        return switch (this) {
            case OLIVE -> "the Olive Groves";
            case HILLS -> "the Satyr Hills";
            case CLIFFS -> "the Harpy Cliffs";
            case FORGE -> "the Cyclops Forge";
            // Other biomes use their lower-cased constant name, e.g. "meadow".
            default -> name().toLowerCase();
        };
    }

    /** The biome for a map symbol, or null if no biome uses it as ground. */
    public static Biome ofGround(char c) {
        // A linear scan over all values; a symbol no biome uses, such as '#', gives null.
        for (Biome b : values()) {
            if (b.ground == c) {
                return b;
            }
        }
        return null;
    }
}
