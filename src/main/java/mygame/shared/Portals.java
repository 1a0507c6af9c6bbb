/*
 * Builds a fixed, read-only catalogue of travel portals when the class loads: eight town portals
 * with zone 0, then sixteen cave portals whose id and zone are the same two-digit number. Each
 * Portal record derives its island, target cave, place label and gold cost from those two numbers,
 * looking up island and cave data by number. byId finds a portal by a linear scan of the list.
 */
package mygame.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Travel portals: one per island town (ids 1..8, zone 0) and one per cave
 *  zone (id equals the zone number, island = zone / 10). */
public final class Portals {
    private Portals() {
    }

    public record Portal(int id, String name, int zone) {
        public boolean isTown() { return zone == 0; }
        /**
         * For caves the tens digit of the zone is the island: zone 72 gives island 7, zone 81
         * gives island 8.
         */
        public int island() { return isTown() ? id : zone / 10; }
        public Labyrinths.Labyrinth cave() { return isTown() ? null : Labyrinths.byZone(zone); }
        public String place() {
            if (isTown()) {
                Islands.Island isl = Islands.get(id);
                return (isl == null ? "Island " + id : isl.name) + " town";
            }
            Labyrinths.Labyrinth l = cave();
            // A cave zone with no matching labyrinth gives the label "?" instead of failing.
            return l == null ? "?" : l.name() + ", " + l.floorName() + " (" + l.levels() + ")";
        }

        /** Trip cost: town trips are flat; cave trips grow with the cave's
         *  lowest level. */
        public long cost() {
            if (isTown()) return TOWN_COST;
            Labyrinths.Labyrinth l = cave();
            // Example: a cave whose lowest level is 50 costs 200 + 40·50 = 2,200 gold; a cave that
            // cannot be resolved costs the town fare of 100.
            return l == null ? TOWN_COST
                    : 200L + 40L * l.lowLevel();
        }
    }

    public static final long TOWN_COST = 100;
    public static final int RANGE = 3;  // tiles
    public static final int SAFE = 1;   // tiles

    private static final String[] TOWN_NAMES = {
        "Haven Portal", "Mirefen Portal", "Sunscar Portal", "Frostpeak Portal",
        "Emberfall Portal", "Shadowmere Portal", "Dragonspire Portal", "Olympeia Portal"
    };

    public static final List<Portal> ALL;
    static {
        List<Portal> a = new ArrayList<>();
        // Town ids start at 1, so array index i becomes portal and island id i + 1.
        for (int i = 0; i < TOWN_NAMES.length; i++) a.add(new Portal(i + 1, TOWN_NAMES[i], 0));
        String[][] caves = {
            {"11", "Bonegate"},        {"21", "Mirelight Pool"},   {"31", "Sandglass Gate"},
            {"41", "Frostgate"},       {"51", "Emberwell"},        {"61", "Shadowgate"},
            {"71", "Wyrmgate"},        {"12", "Ossuary Rift"},     {"22", "Drowned Gate"},
            {"32", "Sunless Door"},    {"42", "Rimeheart Gate"},   {"52", "Cinder Rift"},
            {"62", "Nightwell Gate"},  {"72", "Worldroot Gate"},   {"81", "Ariadne's Thread"},
            {"82", "Gate of Hades"}
        };
        for (String[] c : caves) {
            a.add(new Portal(Integer.parseInt(c[0]), c[1], Integer.parseInt(c[0])));
        }
        // Wrapped as unmodifiable so no portal can be added or removed after class initialisation.
        ALL = Collections.unmodifiableList(a);
    }

    public static Portal byId(int id) {
        for (Portal p : ALL) if (p.id() == id) return p;
        // Null when no portal has that id.
        return null;
    }
}
