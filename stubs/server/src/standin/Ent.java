package standin;

import mygame.shared.Protocol;

/** Stand-in game server (not part of My World): an NPC, a creature, a pet or a player's avatar. */
final class Ent {
    final int id;
    final String kind, name;
    int x, y;
    Protocol.Dir dir = Protocol.Dir.S;
    int hp, maxHp, level;
    boolean alive = true;
    /** Where a creature comes back, and when (0 while it lives). */
    int homeX, homeY;
    long respawnAt;
    /** The portal a portal stone stands for, 0 for none. */
    int portalId;
    /** The pet's owner, or null. */
    Player owner;
    /** The player this avatar belongs to, or null. */
    Player player;
    /** A dungeon creature's dungeon zone does not bring it back. */
    boolean respawns = true;
    /** The player a creature strikes back at, and when its next blow comes. */
    Player foe;
    long nextBlowAt;

    Ent(int id, String kind, String name, int x, int y, int level, int maxHp) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.x = homeX = x;
        this.y = homeY = y;
        this.level = level;
        this.hp = this.maxHp = maxHp;
    }

    /** A creature of the world: not a player, an NPC or someone's pet. */
    boolean isCreature() {
        return player == null && owner == null && !kind.startsWith("npc_");
    }

    int distance(int tx, int ty) {
        return Math.max(Math.abs(x - tx), Math.abs(y - ty));
    }
}
