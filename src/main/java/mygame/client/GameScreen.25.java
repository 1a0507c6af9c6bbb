package mygame.client;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import mygame.shared.Biome;
import mygame.shared.Compat;
import mygame.shared.CreatureType;
import mygame.shared.Creatures;
import mygame.shared.ItemType;
import mygame.shared.Items;
import mygame.shared.Labyrinths;
import mygame.shared.Protocol;
import mygame.shared.Rarity;

/** The playing screen. */
public final class GameScreen extends ScreenAdapter {
    private final MyWorldGame game;
    private final ScreenViewport uiView = new ScreenViewport();
    private final GlyphLayout layout = new GlyphLayout();
    private final float[] killsRect;
    private final float[] killDetailRect;
    private final float[] killDetailClose;
    private int[][] islandOf;

    /**
     * Draws the detail panel for one kill-list row. r holds the display name, rank, creature key
     * and kill count at indices 0 to 3. The panel and close-button bounds are left in the rect
     * fields as x, y, width, height.
     */
    private void drawKillDetail(String[] r) {
        float W = uiView.getWorldWidth(), H = uiView.getWorldHeight();
        int rank = Protocol.toInt(r[1], 0);
        CodexCreature row = codexRowFor(r[0], rank, r[2]);
        // When there is no codex row, the key alone is used. If that also fails, there is no
        // portrait and only the kill count is listed.
        CreatureType c = row != null ? row.type() : Creatures.byKey(r[2]);
        List<ItemType> drops = new ArrayList<>();
        if (row != null) {
            String nm = codexName(row);
            for (ItemType it : Items.ALL) {
                if (!it.isEquipment()) continue;
                List<String> by = droppersOf(it);
                // Boss droppers carry a " (boss)" suffix in droppersOf, so both forms are matched.
                if (by != null && (by.contains(nm) || by.contains(nm + " (boss)"))) drops.add(it);
            }
        }
        // Layout: portrait and stats on top, a grid of dropped gear below.
        float w = Math.min(560, W - 40);
        float x = (W - w) / 2f;
        float cell = 40f, dropCols = 2, dropRowH = cell + 6;
        int maxRows = 6;
        // dropCols is a float, so this division keeps its fraction before ceil. For example, 5
        // drops gives 2.5, which rounds up to 3 rows. With an int it would truncate to 2.
        int dropRows = Math.min(maxRows, (int) Math.ceil(drops.size() / dropCols));
        // At least one row is reserved even with no drops, so the "Gold and potions" line fits.
        // For example, 3 rows gives 250 + 3 * 46 + 40 = 428, capped at H - 60.
        float h = Math.min(H - 60, 250 + Math.max(1, dropRows) * dropRowH + 40);
        float y = (H - h) / 2f;
        killDetailRect[0] = x; killDetailRect[1] = y; killDetailRect[2] = w; killDetailRect[3] = h;
        game.batch.setColor(0, 0, 0, 0.5f);
        game.batch.draw(game.white, killsRect[0], killsRect[1], killsRect[2], killsRect[3]);
        game.batch.setColor(0.05f, 0.05f, 0.08f, 1);
        game.batch.draw(game.white, x, y, w, h);
        game.batch.setColor(0.85f, 0.66f, 0.28f, 1);
        rectOutline(x, y, w, h, 2);
        game.batch.setColor(Color.WHITE);
        killDetailClose[0] = x + w - 40; killDetailClose[1] = y + h - 38; killDetailClose[2] = 30; killDetailClose[3] = 28;
        game.batch.setColor(0.45f, 0.17f, 0.14f, 1);
        game.batch.draw(game.white, killDetailClose[0], killDetailClose[1], 30, 28);
        game.batch.setColor(Color.WHITE);
        game.font.getData().setScale(1f);
        game.font.draw(game.batch, "X", killDetailClose[0] + 9, killDetailClose[1] + 21);

        // Left column: portrait box + stats.
        float pic = 110, px = x + 18, top = y + h - 18;
        game.batch.setColor(0.1f, 0.1f, 0.14f, 1);
        game.batch.draw(game.white, px, top - pic, pic, pic);
        game.batch.setColor(0.45f, 0.45f, 0.6f, 1);
        rectOutline(px, top - pic, pic, pic, 1);
        game.batch.setColor(Color.WHITE);
        Texture tex = c != null ? game.art.creature(c.key, false) : null;
        if (tex != null) {
            // Fits the texture inside the box with a 5 px margin and keeps its aspect ratio. For
            // example, 64x32 scales by min(100/64, 100/32) = 1.5625 to 100x50.
            float sc = Math.min((pic - 10) / tex.getWidth(), (pic - 10) / tex.getHeight());
            game.batch.draw(tex, px + (pic - tex.getWidth() * sc) / 2, top - pic + 5, tex.getWidth() * sc, tex.getHeight() * sc);
        }
        float tx = px + pic + 18;
        boolean boss = Labyrinths.isBoss(rank);
        game.font.getData().setScale(1.35f);
        game.font.setColor(boss ? new Color(1f, 0.55f, 0.95f, 1) : (rank == 4 ? new Color(0.8f, 0.8f, 0.85f, 1) : Color.GOLD));
        game.font.draw(game.batch, r[0], tx, top - 4);
        game.font.getData().setScale(0.9f);
        String[][] stats;
        if (row != null && c != null) {
            int[] lv = codexLevels(row);
            double[] mul = codexMuls(row);
            long hpLo = Math.round(c.maxHpAt(lv[0]) * mul[0]), hpHi = Math.round(c.maxHpAt(lv[1]) * mul[0]);
            long xpLo = Math.round(c.xpAt(lv[0]) * mul[1]), xpHi = Math.round(c.xpAt(lv[1]) * mul[1]);
            stats = new String[][]{
                    {"Level", lv[0] == lv[1] ? String.valueOf(lv[0]) : lv[0] + " - " + lv[1]},
                    {"Health", range(hpLo, hpHi)},
                    {"XP per kill", range(xpLo, xpHi)},
                    {"Found in", row.lab() == null ? islandOf(c.biome)
                            : row.k() == Integer.MIN_VALUE ? "Tartarus" : row.lab().name()},
                    {"Attacks with", c.attackElement.displayName + (c.weakness != null ? "   Weak to " + c.weakness.displayName : "")},
                    {"You defeated", Protocol.shortNum(Protocol.toLong(r[3], 0L))},
            };
        } else {
            stats = new String[][]{{"You defeated", Protocol.shortNum(Protocol.toLong(r[3], 0L))}};
        }
        float sy = top - 40;
        for (String[] st : stats) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, st[0], tx, sy);
            game.font.setColor(st[0].equals("Health") ? new Color(1f, 0.5f, 0.45f, 1)
                    : st[0].equals("XP per kill") ? new Color(1f, 0.85f, 0.35f, 1) : Color.WHITE);
            game.font.draw(game.batch, st[1], tx + 130, sy);
            sy -= 24;
        }

        // Below the portrait and stats: what it drops.
        float dy = Math.min(top - pic - 20, sy - 6);
        game.font.getData().setScale(1.05f);
        game.font.setColor(Color.GOLD);
        game.font.draw(game.batch, "Drops", x + 18, dy);
        game.font.getData().setScale(0.8f);
        game.font.setColor(Color.GRAY);
        String sub = drops.isEmpty() ? "" : drops.size() + " kinds of gear (and gold, potions)";
        // The scale is set before measuring, so the right-aligned width matches the drawn text.
        layout.setText(game.font, sub);
        game.font.draw(game.batch, sub, x + w - 18 - layout.width, dy - 2);
        float gy = dy - 14;
        float colW = (w - 36) / dropCols;
        if (drops.isEmpty()) {
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Gold and potions", x + 18, gy - 16);
        }
        // Worked example: 13 drops against 6 rows * 2 cols = 12 slots shows 11 items, and slot 12
        // reads "+2 more".
        int shown = (int) Math.min(drops.size(), maxRows * dropCols);
        if (shown < drops.size()) shown--;  // leave a slot for the "+N more" note
        for (int i = 0; i < shown; i++) {
            ItemType it = drops.get(i);
            float cx = x + 18 + (i % (int) dropCols) * colW;
            float cy = gy - cell - (i / (int) dropCols) * dropRowH;
            game.batch.setColor(0.1f, 0.1f, 0.14f, 1);
            game.batch.draw(game.white, cx, cy, cell, cell);
            game.batch.setColor(Color.WHITE);
            drawItemIcon(it.id, cx + 3, cy + 3, cell - 6);
            Rarity rar = Rarity.of(it);
            game.font.setColor(Color.valueOf(rar.color));
            String nm = it.name;
            layout.setText(game.font, nm);
            // Trims two characters at a time while measuring with ".." appended, and stops at 6
            // characters even if the name still overflows.
            while (layout.width > colW - cell - 18 && nm.length() > 6) {
                nm = nm.substring(0, nm.length() - 2);
                layout.setText(game.font, nm + "..");
            }
            // The ".." is added only when the name was actually shortened.
            if (!nm.equals(it.name)) nm += "..";
            game.font.draw(game.batch, nm, cx + cell + 8, cy + cell / 2 + 13);
            game.font.setColor(Color.GRAY);
            game.font.draw(game.batch, "Lv " + it.level, cx + cell + 8, cy + cell / 2 - 6);
        }
        if (shown < drops.size()) {
            int i = shown;
            float cx = x + 18 + (i % (int) dropCols) * colW;
            float cy = gy - cell - (i / (int) dropCols) * dropRowH;
            game.font.setColor(Color.LIGHT_GRAY);
            game.font.draw(game.batch, "+" + (drops.size() - shown) + " more (see the Codex)", cx + 8, cy + cell / 2 + 4);
        }
        // Restores scale and colours so later drawing does not inherit this panel's settings.
        game.font.getData().setScale(1f);
        game.font.setColor(Color.WHITE);
        game.batch.setColor(Color.WHITE);
    }

    /** The island (home region) where a biome's creatures live. */
    private static String islandOf(Biome b) {
        return switch (b) {
            case MEADOW, FOREST -> "Haven Isle";
            case SWAMP -> "Mirefen Marsh";
            case DESERT -> "Sunscar Desert";
            case SNOW -> "Frostpeak Isle";
            case VOLCANO -> "Emberfall Isle";
            case DARK -> "Shadowmere";
            case OLIVE, HILLS, CLIFFS, FORGE -> "Olympeia";
            // Every biome not listed above maps here.
            default -> "Dragonspire";
        };
    }

    /** What an item is, as one line, for display. */
    private String itemKind(ItemType it) {
        // The first matching kind wins, so reordering these checks changes the text for items that
        // satisfy several.
        if (it.isManaPotion()) return "Potion  +" + it.mana + " mana";
        if (it.isPotion()) return "Potion  +" + it.heal + " HP";
        if (it.tamer) return "Taming Orb  (tame a creature)";
        if (it.isPetOrb()) return "Pet orb";
        if (it.isWeapon()) return "Weapon  atk " + it.attack + " " + it.element.displayName
                + (it.range > 1 ? "  range " + it.range : "");
        StringBuilder s = new StringBuilder(it.slot.displayName);
        if (it.armor > 0) s.append("  armor +").append(it.armor);
        if (it.attackBonus > 0) s.append("  atk +").append(it.attackBonus);
        if (it.hpBonus > 0) s.append("  HP +").append(it.hpBonus);
        if (it.protects != null) s.append("  ").append(it.protects.displayName).append(" ").append(it.protectPercent).append("%");
        return s.toString();
    }

    // ---- the Codex ----
    /** A codex row: the species plus where it was found (lab/rank; lab == null = overworld),
     *  with k being the creature's slot in the lab (negative = boss -(k+1); Integer.MIN_VALUE =
     *  Tartarus's Typhon). */
    private record CodexCreature(CreatureType type, int rank, Labyrinths.Labyrinth lab, int k) {}

    private List<CodexCreature> codexCreatures;
    private java.util.Map<Integer, List<String>> droppers;   // itemId -> names of those that drop it

    /**
     * Built once on first use. Order: overworld species, rank-0 creatures of deep or island-8+
     * labyrinths, ranks 1, 2, 4, then bosses and Typhon.
     */
    private List<CodexCreature> codexCreatures() {
        if (codexCreatures == null) {
            codexCreatures = new ArrayList<>();
            // Overworld creatures first.
            for (var c : Creatures.ALL) if (c.count > 0) codexCreatures.add(new CodexCreature(c, 0, null, 0));
            // Rank-0 creatures of deep labyrinths and of labyrinths on island 8 and beyond.
            for (var l : Labyrinths.ALL) {
                if (!l.deep() && l.island() < 8) continue;
                for (int k = 0; k < l.creatures().length; k++) {
                    var c = Creatures.byKey(l.creatures()[k]);
                    if (c != null) codexCreatures.add(new CodexCreature(c, 0, l, k));
                }
            }
            // Ranked variants in the order 1, 2, 4, then the bosses and Typhon.
            int[] order = {1, 2, 4, 3};
            for (int rank : order) if (rank == 3) {
                for (var l : Labyrinths.ALL) for (int b = 0; b < l.bossCount(); b++) {
                    var c = Creatures.byKey(l.bossKindFor(b));
                    // Boss index b is stored as k = -1 - b (0 becomes -1, 1 becomes -2) and read
                    // back with -1 - k.
                    if (c != null) codexCreatures.add(new CodexCreature(c, l.bossRank(), l, -1 - b));
                }
                var ty = Creatures.byKey("typhon");
                var tartarus = Labyrinths.byZone(82);
                if (ty != null && tartarus != null) codexCreatures.add(new CodexCreature(ty, tartarus.bossRank(), tartarus, Integer.MIN_VALUE));
            } else for (var l : Labyrinths.ALL) {
                // Rank 4 variants exist only for deep labyrinths.
                if (rank == 4 && !l.deep()) continue;
                for (int k = 0; k < l.creatures().length; k++) {
                    var c = Creatures.byKey(l.creatures()[k]);
                    if (c != null) codexCreatures.add(new CodexCreature(c, rank, l, k));
                }
            }
        }
        return codexCreatures;
    }

    /** Names of the creatures and bosses that can drop this item, worked out once for all
     *  equipment and cached. */
    private List<String> droppersOf(ItemType it) {
        // The whole table for every equipment item is built on the first call, and later calls are
        // lookups.
        if (droppers == null) {
            droppers = new HashMap<>();
            // Hunters: each creature's name, level range and how far above that range its
            // loot reaches.
            List<Object[]> hunters = new ArrayList<>();   // {name, lo, hi, reach}
            for (var c : Creatures.ALL) {
                if (c.count == 0) continue;
                // Worked example: level 45 gives spread 4, a band of 41..49, and loot reaching 3
                // above it. The spread is never below 1.
                int spread = Math.max(1, c.level / 10);
                hunters.add(new Object[]{c.name, c.level - spread, c.level + spread, 3});
            }
            for (CodexCreature e : codexCreatures()) {
                // Only ranked, non-boss labyrinth variants are added here. Rank 0 is added by the
                // loop below.
                if (e.lab() == null || e.rank() == 0 || Labyrinths.isBoss(e.rank())) continue;
                int[] lv = e.lab().levelRange(e.k(), e.rank());
                hunters.add(new Object[]{Labyrinths.nameFor(e.type(), e.rank()), lv[0], lv[1],
                        Labyrinths.RANK_LOOT_ABOVE[e.rank()]});
            }
            for (var l : Labyrinths.ALL) for (int k = 0; k < l.creatures().length; k++) {
                var c = Creatures.byKey(l.creatures()[k]);
                int[] lv = l.levelRange(k, 0);
                if (c != null) hunters.add(new Object[]{c.name, lv[0], lv[1], Labyrinths.RANK_LOOT_ABOVE[0]});
            }
            // Both sorts are stable, so hunters tied on distance later stay ordered by lower band
            // level.
            hunters.sort((a, b) -> Integer.compare((int) a[1], (int) b[1]));
            for (ItemType item : Items.ALL) {
                if (!item.isEquipment()) continue;
                if (Items.isDeepGear(item)) {
                    // Deep gear: listed by the deep creatures and bosses whose level band it
                    // falls within.
                    java.util.LinkedHashSet<String> deep = new java.util.LinkedHashSet<>();
                    if (Items.isWorldEater(item)) {
                        deep.add("World-Eater Dragon (boss)");
                        deep.add("Black skulls of the Worldroot Depths");
                    } else {
                        boolean olympian = Items.isOlympianGear(item);
                        if (olympian && item.level >= 5000) deep.add("Typhon (world boss)");
                        for (CodexCreature e : codexCreatures()) {
                            boolean ofOlympeia = Creatures.isOlympeia(e.type());
                            // Olympian gear comes only from Olympeia creatures and the reverse.
                            // Typhon is handled above.
                            if (olympian != ofOlympeia || e.k() == Integer.MIN_VALUE) continue;
                            if (olympian ? false : (e.lab() == null || !e.lab().deep())) continue;
                            boolean boss = Labyrinths.isBoss(e.rank());
                            int spread = Math.max(1, e.type().level / 10);
                            // Overworld entries use the plus-or-minus spread band, and bosses use
                            // their single boss level.
                            int[] lv = e.lab() == null
                                    ? new int[]{e.type().level - spread, e.type().level + spread}
                                    : boss ? new int[]{e.lab().bossLevel(), e.lab().bossLevel()}
                                    : e.lab().levelRange(e.k(), e.rank());
                            int reach = 50;
                            // Worked example: band 200..220 with reach 50 lists items of level 150
                            // to 270.
                            if (item.level >= lv[0] - reach && item.level <= lv[1] + reach)
                                deep.add(boss ? e.lab().bossNameFor(-1 - e.k()) + " (boss)"
                                        : e.rank() == 0 ? e.type().name : Labyrinths.nameFor(e.type(), e.rank()));
                        }
                    }
                    droppers.put(item.id, new ArrayList<>(deep));
                    continue;
                }
                List<Object[]> match = new ArrayList<>();
                for (Object[] h : hunters) {
                    int top = Items.COMMON_MAX_LEVEL;
                    // Bands are clamped to the common cap. Worked example: band 41..49 with reach
                    // 3 matches items of level 21 to 52.
                    int lo = Math.min((int) h[1], top), hi = Math.min((int) h[2], top);
                    boolean reach = item.level >= lo - 20 && item.level <= hi + (int) h[3];
                    // Hunters at the level cap also reach gear just under the cap.
                    if (!reach && (int) h[2] >= top && item.level >= top - 10) reach = true;
                    if (reach) match.add(h);
                }
                // Labyrinth bosses reach up to 30 levels above their (capped) level, non-shop
                // gear only, and anything near the level cap if they stand at it.
                for (var l : Labyrinths.ALL) {
                    if (l.island() >= 8) continue;   // bosses of island 8 and beyond are skipped
                    int bl = Math.min(l.bossLevel(), Items.COMMON_MAX_LEVEL);
                    // Worked example: boss level 40 reaches non-shop items of level 40 to 70.
                    boolean bossReach = (!Items.inShop(item)
                            && item.level >= bl && item.level <= bl + 30)
                        || (l.bossLevel() >= Items.COMMON_MAX_LEVEL - 10
                            && item.level >= Items.COMMON_MAX_LEVEL - 10);
                    if (bossReach) match.add(new Object[]{l.bossName() + " (boss)", bl, bl, 30});
                }
                // Closest level band first.
                match.sort((a, b) -> Integer.compare(
                        Math.abs(((int) a[1] + (int) a[2]) / 2 - item.level),
                        Math.abs(((int) b[1] + (int) b[2]) / 2 - item.level)));
                // The LinkedHashSet drops repeated names and keeps the closest-first order.
                java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<>();
                for (Object[] h : match) names.add((String) h[0]);
                droppers.put(item.id, new ArrayList<>(names));   // empty when nothing drops it
            }
        }
        // Items that are not equipment are never stored, so they get an empty list.
        return droppers.getOrDefault(it.id, Compat.listOf(new String[0]));
    }

    /** First one or two names of {@link #droppersOf(ItemType)}, for the inventory line. */
    private String droppedByShort(ItemType it, List<String> names) {
        // With no droppers, pet orbs read "taming", shop items "shops only", and anything else
        // "-".
        if (names.isEmpty()) return it.isPetOrb() ? "taming" : Items.inShop(it) ? "shops only" : "-";
        String first = names.get(0) + (names.size() > 1 ? ", " + names.get(1) : "");
        // Worked example: four names give "A, B +2".
        return names.size() > 2 ? first + " +" + (names.size() - 2) : first;
    }

}
