package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mygame.shared.MapData;

/** Stand-in game server (not part of My World): one map and what stands on it. */
final class Zone {
    final int id, island, floor;
    final String name;
    final MapData map;
    final List<Ent> ents = new ArrayList<>();
    /** Items on the ground: ground id -> {itemId, x, y}. */
    final Map<Integer, int[]> ground = new HashMap<>();
    /** The dungeon run held in this zone, or null. */
    Run run;

    Zone(int id, int island, int floor, String name, MapData map) {
        this.id = id;
        this.island = island;
        this.floor = floor;
        this.name = name;
        this.map = map;
    }

    Ent entAt(int x, int y) {
        for (Ent e : ents) if (e.alive && e.x == x && e.y == y) return e;
        return null;
    }

    Ent byId(int id) {
        for (Ent e : ents) if (e.id == id) return e;
        return null;
    }

    /** A dungeon run: its waves, its boss and its countdown. */
    static final class Run {
        final int dungeon;
        int wave = 1;
        long endsAt;
        boolean boss, cleared;

        Run(int dungeon, long endsAt) {
            this.dungeon = dungeon;
            this.endsAt = endsAt;
        }
    }
}
