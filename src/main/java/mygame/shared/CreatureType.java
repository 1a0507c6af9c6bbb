package mygame.shared;

/**
 * An archetype; concrete foes are scaled per level via {@link #maxHpAt} /
 * {@link #damageAt} / {@link #xpAt}, so one definition covers the whole range.
 * Types at or past level {@link #DEEP_LEVEL} are deep and get extra multipliers.
 */
public final class CreatureType {

    /** The body shape a creature type is drawn with. */
    public enum Shape {
        BLOB,
        BEAST,
        HUMANOID,
        BONES,
        FLYER,
        SPIDER,
        SERPENT,
        GOLEM,
        DRAGON,
        SPIRIT
    }

    public final String key;
    public final String name;
    /** the type's level; at {@link #DEEP_LEVEL} and above it is deep */
    public final int level;
    /** the shape this foe is drawn with */
    public final Shape shape;
    /** creature body colour */
    public final String color;
    /** creature secondary colour */
    public final String color2;
    /** element of its attacks */
    public final Element attackElement;
    public final Element weakness;
    public final Element strength;
    public final boolean aggressive;
    /** base interval between steps, before {@link #WALK_SLOWDOWN} */
    public final long moveMs;
    public final long attackMs;
    public final double hpMul;
    public final double dmgMul;
    /** where it appears */
    public final Biome biome;
    /** relative abundance in that biome */
    public final int count;
    /** which special attacks this type uses (a bitmask of the flags below) */
    public final int skills;

    /** skill flag: stun */
    public static final int STUN = 1;
    /** skill flag: poison */
    public static final int POISON = 2;
    /** skill flag: bolt */
    public static final int BOLT = 4;
    /** every special attack */
    public static final int ALL_SKILLS = STUN | POISON | BOLT;

    /** levels from this one on are the deep tier */
    public static final int DEEP_LEVEL = 500;

    /** factor applied on top of the deep hp and damage multipliers */
    public static final double DEEP_EASE = 0.8;

    /** factor by which {@link #stepMs} stretches {@link #moveMs} */
    public static final double WALK_SLOWDOWN = 1.5;

    /**
     * A type built without skills has mask 0, so has() is false for every flag.
     */
    CreatureType(String key, String name, int level, Shape shape, String color, String color2,
                 Element attack, Element weak, Element strong, boolean aggressive,
                 long moveMs, long attackMs, double hpMul, double dmgMul, Biome biome, int count) {
        this(key, name, level, shape, color, color2, attack, weak, strong, aggressive,
                moveMs, attackMs, hpMul, dmgMul, biome, count, 0);
    }

    CreatureType(String key, String name, int level, Shape shape, String color, String color2,
                 Element attack, Element weak, Element strong, boolean aggressive,
                 long moveMs, long attackMs, double hpMul, double dmgMul, Biome biome, int count,
                 int skills) {
        this.key = key; this.name = name; this.level = level; this.shape = shape;
        this.color = color; this.color2 = color2;
        this.attackElement = attack; this.weakness = weak; this.strength = strong;
        this.aggressive = aggressive; this.moveMs = moveMs; this.attackMs = attackMs;
        this.hpMul = hpMul; this.dmgMul = dmgMul; this.biome = biome; this.count = count;
        this.skills = skills;
    }

    /** whether this type is in the deep tier */
    public boolean isDeep() {
        return level >= DEEP_LEVEL;
    }

    /** whether this type carries the given special attack */
    public boolean has(int skill) {
        // True if any bit of the given mask is set, so has(ALL_SKILLS) holds for a type with even
        // one skill.
        return (skills & skill) != 0;
    }

    /** the deep tier's hp multiplier: 1.0 below it, rising from 2.5x at {@link #DEEP_LEVEL}
     * to 6x at level 1000, times {@link #DEEP_EASE} */
    public static double deepHp(int level) {
        if (level < DEEP_LEVEL) {
            return 1.0;
        }
        // t runs from 0 at level 500 to 1 at level 1000 and stays 1 beyond. At level 750, t is 0.5
        // and the result is (2.5 + 1.75) * 0.8 = 3.4; at level 500 it is 2.0.
        double t = Math.min(1.0, (level - DEEP_LEVEL) / (double) DEEP_LEVEL);
        return (2.5 + 3.5 * t) * DEEP_EASE;
    }

    /** the deep tier's damage multiplier: 1.0 below it, rising from 1.3x at {@link #DEEP_LEVEL}
     * to 2x at level 1000, times {@link #DEEP_EASE} */
    public static double deepDamage(int level) {
        if (level < DEEP_LEVEL) {
            return 1.0;
        }
        double t = Math.min(1.0, (level - DEEP_LEVEL) / (double) DEEP_LEVEL);
        // At level 750 this is (1.3 + 0.35) * 0.8 = 1.32; at level 500 it is 1.04.
        return (1.3 + 0.7 * t) * DEEP_EASE;
    }

    /** interval between the foe's steps: {@link #moveMs} stretched by {@link #WALK_SLOWDOWN} */
    public long stepMs() {
        // Rounded, so moveMs 400 gives 600.
        return Math.round(moveMs * WALK_SLOWDOWN);
    }

    /** max hp at a level: quadratic, times the deep multiplier, capped at 2^29-1 */
    public int maxHpAt(int level) {
        // The deep multiplier follows the level passed in, not this type's own level. Doing the
        // math in double keeps level squared from overflowing int; level 10 gives 10 + 60 + 16 =
        // 86 before multipliers.
        double base = 10 + 6.0 * level + 0.16 * level * level;
        // The cap keeps the cast to int within range.
        return (int) Math.min(536_870_911L, Math.round(base * hpMul * deepHp(level)));
    }

    /** damage at a level: linear, times the deep multiplier */
    public double damageAt(int level) {
        // Level 10 with dmgMul 1 gives 13.0 below the deep tier.
        return (2.0 + 1.1 * level) * dmgMul * deepDamage(level);
    }

    /** XP for slaying it: quadratic in level, capped at 2^29-1 */
    public int xpAt(int foeLevel) {
        // This is the mean of the hp and damage multipliers; level 10 with both at 1 gives 5 + 160
        // = 165 XP.
        double avg = (hpMul + dmgMul) / 2;
        return (int) Math.min(536_870_911L, Math.round(
                (5.0 + 1.6 * foeLevel * foeLevel) * avg));
    }

    /** gold value for slaying it at a level */
    public double goldAt(int foeLevel) {
        // Per-type multipliers play no part here; level 10 gives 6 + 20 + 6 = 32.
        return 6.0 + 2.0 * foeLevel + 0.06 * foeLevel * foeLevel;
    }

    /** the multiplier this element applies when the player attacks this type */
    public double multiplierFor(Element element) {
        // Weakness is checked first, so a type whose weakness equals its strength takes 1.4.
        if (element == weakness) {
            return 1.4;
        }
        if (element == strength) {
            return 0.6;
        }
        return 1.0;
    }
}
