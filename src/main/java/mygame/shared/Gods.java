package mygame.shared;

/**
 * The five Olympian gods — each teaches an Olympian skill, grants a timed
 * blessing, and is woken by a guardian creature.
 */
public enum Gods {
    ZEUS('(', "Zeus", "king of the gods", null, "typhon", "Typhon", "+10% damage",
            "Thunder in your arms: you hit 10% harder."),
    ATHENA(')', "Athena", "goddess of war", PlayerClass.WARRIOR,
            "nemean_lion", "the Nemean Lion", "+10% armor",
            "Athena's shield: 10% more armor."),
    HECATE('[', "Hecate", "goddess of magic", PlayerClass.WIZARD,
            "medusa", "Medusa", "+15% mana",
            "Hecate's moonlight: 15% more mana."),
    HERMES(']', "Hermes", "the messenger", PlayerClass.ASSASSIN,
            "minotaur", "the Minotaur", "+10% attack speed",
            "Hermes' wings: you attack 10% faster."),
    ARTEMIS('{', "Artemis", "the huntress", PlayerClass.ARCHER,
            "hydra", "the Lernaean Hydra", "+10% critical chance",
            "Artemis' eye: 10% more chance of a critical (double) hit.");

    /** Marker character identifying this god. */
    public final char marker;
    public final String displayName;
    public final String title;
    /** The class whose Olympian skill this god teaches (null for Zeus, who teaches the thunderbolt). */
    public final PlayerClass teaches;
    /** Creature kind that wakes this god. */
    public final String wakeKind;
    public final String wakeName;
    /** Short label of the blessing. */
    public final String blessing;
    /** What the blessing actually does. */
    public final String blessingText;

    Gods(char marker, String name, String title, PlayerClass teaches,
         String wakeKind, String wakeName, String blessing, String blessingText) {
        this.marker = marker;
        this.displayName = name;
        this.title = title;
        this.teaches = teaches;
        this.wakeKind = wakeKind;
        this.wakeName = wakeName;
        this.blessing = blessing;
        this.blessingText = blessingText;
    }

    /** The NPC kind standing for this god. */
    public String kind() {
        // Gives "npc_god_" plus the lower-cased constant name, for example "npc_god_zeus". byKind
        // matches against this exact form.
        return Protocol.KIND_GOD_PREFIX + name().toLowerCase();
    }

    /** Whether talking to this god can teach the given skill. */
    public boolean teachesSkill(Skill s) {
        if (!s.isOlympian()) return false;
        // Zeus teaches only the thunderbolt. Every other god needs a non-thunderbolt Olympian
        // skill of its own class. The thunderbolt check keeps Zeus's null class from matching
        // skills whose cls is null.
        return this == ZEUS ? s.isThunderbolt()
                : (!s.isThunderbolt() && s.cls == teaches);
    }

    /** The god who teaches a skill, or null if none does. */
    public static Gods teacherOf(Skill s) {
        // Returns the first match in declaration order. Under teachesSkill, at most one god can
        // match a skill, unless two gods share a class.
        for (Gods g : values()) {
            if (g.teachesSkill(s)) return g;
        }
        return null;
    }

    public static Gods byMarker(char c) {
        for (Gods g : values()) {
            if (g.marker == c) return g;
        }
        return null;
    }

    public static Gods byKind(String kind) {
        for (Gods g : values()) {
            if (g.kind().equals(kind)) return g;
        }
        return null;
    }

    /**
     * Matches the constant name case-insensitively, not displayName. Null or an unknown name
     * returns null.
     */
    public static Gods parse(String s) {
        for (Gods g : values()) {
            if (g.name().equalsIgnoreCase(s)) return g;
        }
        return null;
    }

    /** The god woken by the given creature kind, or null. */
    public static Gods wokenBy(String creatureKind) {
        for (Gods g : values()) {
            // Null creatureKind returns null, because equals(null) is false.
            if (g.wakeKind.equals(creatureKind)) return g;
        }
        return null;
    }

    /** Blessing duration (one hour). */
    public static final long BLESSING_MS = 60L * 60_000L;
    /** Cost of a blessing. */
    public static final long BLESSING_COST = 250_000L;
}
