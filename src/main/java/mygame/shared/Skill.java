/*
 * Defines the fixed catalogue of class abilities as enum constants. Each constant carries its
 * owning class, the level it is learned from, its mana cost, cooldown, effect kind, power, radius,
 * element and player-facing text. All fields are final and set once, and the instance methods work
 * out the training price, the trainer island and whether a target is needed from those fields. The
 * static lookups filter or find constants by scanning values(). Declaration order matters:
 * isOlympian compares ordinals against SPEAR_OF_ATHENA, trainerIsland depends on that check, and
 * of() returns skills in the order they are declared.
 */
package mygame.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Class abilities. Each skill belongs to one class, is learned from the
 * level it names, costs mana to cast and has a cooldown.
 */
public enum Skill {

    // ---- Warrior ----
    POWER_STRIKE(PlayerClass.WARRIOR, "Power Strike", 1, 10, 4000, Kind.SINGLE, 2.0, 0, null,
            "A heavy blow: double damage to your target."),
    /**
     * AREA_SELF with radius 1 reaches only creatures right next to the caster. Level 10 prices it
     * at 5*10*10 = 500 gold, and trainerIsland gives island 1.
     */
    WHIRLWIND(PlayerClass.WARRIOR, "Whirlwind", 10, 25, 8000, Kind.AREA_SELF, 1.4, 1, null,
            "Spin and hit every creature next to you."),
    /**
     * HEAL with power 0.35 restores 35% of max health. Its radius is 0 because a self-heal has no
     * reach.
     */
    SECOND_WIND(PlayerClass.WARRIOR, "Second Wind", 25, 30, 30000, Kind.HEAL, 0.35, 0, null,
            "Catch your breath: heal 35% of your health."),
    // ---- Archer ----
    AIMED_SHOT(PlayerClass.ARCHER, "Aimed Shot", 1, 10, 4000, Kind.SINGLE, 2.0, 0, null,
            "A careful shot: double damage to your target."),
    /**
     * For MULTI the radius argument, 3 here, is read as the largest number of creatures hit, not
     * as a tile distance.
     */
    MULTI_SHOT(PlayerClass.ARCHER, "Multi Shot", 10, 25, 8000, Kind.MULTI, 1.3, 3, null,
            "Shoot up to 3 creatures in range at once."),
    /**
     * AREA_TARGET centres its radius on the target rather than the caster, so radius 2 means two
     * tiles around the target. needsTarget returns true for this kind.
     */
    ARROW_RAIN(PlayerClass.ARCHER, "Arrow Rain", 25, 40, 12000, Kind.AREA_TARGET, 1.6, 2, null,
            "Arrows fall on your target and everything within 2 tiles of it."),
    // ---- Wizard ----
    FIREBALL(PlayerClass.WIZARD, "Fireball", 1, 12, 4000, Kind.SINGLE, 2.2, 0, Element.FIRE,
            "Hurl fire at your target: 2.2x damage."),
    /**
     * Element is set on only some entries. This one is ICE, while every Warrior and Archer skill
     * above passes null, so any code reading element must accept null.
     */
    FROST_NOVA(PlayerClass.WIZARD, "Frost Nova", 10, 30, 9000, Kind.AREA_SELF, 1.5, 2, Element.ICE,
            "A burst of ice hits every creature within 2 tiles."),
    /**
     * For HEAL_PARTY the radius, 6, is the reach within which party members are healed, and power
     * 0.4 is the fraction restored. Level 25 still maps to island 1 because the first bound in
     * trainerIsland is inclusive.
     */
    HEALING_LIGHT(PlayerClass.WIZARD, "Healing Light", 25, 35, 15000, Kind.HEAL_PARTY, 0.4, 6, null,
            "Heal yourself and party members nearby by 40%."),
    // ---- Assassin ----
    BACKSTAB(PlayerClass.ASSASSIN, "Backstab", 1, 10, 4000, Kind.SINGLE, 2.5, 0, null,
            "Strike a weak spot: 2.5x damage."),
    FAN_OF_KNIVES(PlayerClass.ASSASSIN, "Fan of Knives", 10, 25, 8000, Kind.AREA_SELF, 1.4, 1, null,
            "Throw knives at every creature next to you."),
    /**
     * Only the below-threshold multiplier is stored in power. No field holds the 35% threshold or
     * the 1.5x fallback, so those cannot vary per skill through this enum.
     */
    EXECUTE(PlayerClass.ASSASSIN, "Execute", 25, 35, 12000, Kind.EXECUTE, 4.0, 0, null,
            "Finish them: 4x damage if the target is below 35% health, else 1.5x."),

    // ---- levels 50-300 ----
    SHIELD_BASH(PlayerClass.WARRIOR, "Shield Bash", 50, 60, 6000, Kind.SINGLE, 3.0, 0, null,
            "Slam your shield into the target: 3x damage."),
    /**
     * Level 75 lands on island 3 and costs 5*75*75 = 28,125 gold.
     */
    EARTHQUAKE(PlayerClass.WARRIOR, "Earthquake", 75, 80, 10000, Kind.AREA_SELF, 2.0, 2, Element.EARTH,
            "Stamp the ground: earth damage to everything within 2 tiles."),
    RALLYING_CRY(PlayerClass.WARRIOR, "Rallying Cry", 100, 100, 30000, Kind.HEAL_PARTY, 0.35, 6, null,
            "A battle cry that heals you and your party nearby by 35%."),
    /**
     * Level 150 is the inclusive top bound of island 5. The next Warrior skill, at 200, moves to
     * island 6.
     */
    CLEAVE(PlayerClass.WARRIOR, "Cleave", 150, 140, 9000, Kind.MULTI, 2.4, 4, null,
            "One great sweep through up to 4 creatures in reach."),
    TITAN_SMASH(PlayerClass.WARRIOR, "Titan Smash", 200, 180, 14000, Kind.AREA_TARGET, 3.0, 2, null,
            "Leap and smash your target and everything within 2 tiles of it."),
    JUDGEMENT(PlayerClass.WARRIOR, "Judgement", 250, 220, 12000, Kind.SINGLE, 5.0, 0, Element.HOLY,
            "Holy light through your blade: 5x holy damage."),
    /**
     * Level 300 is past the last bound of 250, so trainerIsland falls through to island 7. The
     * same holds for every non-Olympian skill from here up to level 1000.
     */
    RAGNAROK(PlayerClass.WARRIOR, "Ragnarok", 300, 260, 25000, Kind.AREA_SELF, 4.0, 3, Element.FIRE,
            "The world burns: 4x fire damage to everything within 3 tiles."),
    PIERCING_SHOT(PlayerClass.ARCHER, "Piercing Shot", 50, 60, 6000, Kind.SINGLE, 3.2, 0, null,
            "An arrow that goes clean through armor: 3.2x damage."),
    POISON_VOLLEY(PlayerClass.ARCHER, "Poison Volley", 75, 80, 11000, Kind.AREA_TARGET, 2.2, 2, Element.EARTH,
            "Venom-tipped arrows on your target and everything within 2 tiles."),
    DEADEYE(PlayerClass.ARCHER, "Deadeye", 100, 100, 14000, Kind.EXECUTE, 4.5, 0, null,
            "A perfect shot: 4.5x damage if the target is below 35% health, else 1.5x."),
    STORM_VOLLEY(PlayerClass.ARCHER, "Storm Volley", 150, 140, 10000, Kind.MULTI, 2.5, 5, Element.ENERGY,
            "Lightning arrows at up to 5 creatures in range."),
    /**
     * At level 200 this trains on island 6. Because the kind is HEAL, needsTarget reports false
     * for it.
     */
    FIELD_DRESSING(PlayerClass.ARCHER, "Field Dressing", 200, 150, 30000, Kind.HEAL, 0.50, 0, null,
            "Bind your wounds: heal 50% of your health."),
    METEOR_ARROW(PlayerClass.ARCHER, "Meteor Arrow", 250, 220, 15000, Kind.AREA_TARGET, 3.5, 3, Element.FIRE,
            "A blazing arrow that explodes on your target: everything within 3 tiles burns."),
    /**
     * Radius 8 here is a cap of eight creatures, because the kind is MULTI.
     */
    STARFALL(PlayerClass.ARCHER, "Starfall", 300, 260, 25000, Kind.MULTI, 4.0, 8, Element.HOLY,
            "Stars rain down on up to 8 creatures in range: 4x holy damage."),
    CHAIN_LIGHTNING(PlayerClass.WIZARD, "Chain Lightning", 50, 65, 7000, Kind.MULTI, 2.4, 4, Element.ENERGY,
            "Lightning leaps between up to 4 creatures in range."),
    THORN_BURST(PlayerClass.WIZARD, "Thorn Burst", 75, 85, 11000, Kind.AREA_TARGET, 2.4, 2, Element.EARTH,
            "Thorns burst from the ground round your target (2 tiles)."),
    BLIZZARD(PlayerClass.WIZARD, "Blizzard", 100, 110, 12000, Kind.AREA_SELF, 2.8, 3, Element.ICE,
            "A howling storm of ice hits everything within 3 tiles."),
    HOLY_NOVA(PlayerClass.WIZARD, "Holy Nova", 150, 140, 25000, Kind.HEAL_PARTY, 0.60, 6, null,
            "Heal yourself and your party nearby by 60%."),
    METEOR(PlayerClass.WIZARD, "Meteor", 200, 190, 15000, Kind.AREA_TARGET, 3.8, 3, Element.FIRE,
            "Call down a meteor on your target: everything within 3 tiles burns."),
    DEATH_RAY(PlayerClass.WIZARD, "Death Ray", 250, 220, 12000, Kind.SINGLE, 6.0, 0, Element.DEATH,
            "A beam of pure death: 6x damage to your target."),
    ARMAGEDDON(PlayerClass.WIZARD, "Armageddon", 300, 280, 28000, Kind.AREA_SELF, 4.5, 4, Element.FIRE,
            "The sky falls: 4.5x fire damage to everything within 4 tiles."),
    POISON_BLADE(PlayerClass.ASSASSIN, "Poison Blade", 50, 60, 6000, Kind.SINGLE, 3.2, 0, Element.EARTH,
            "A venom-coated strike: 3.2x earth damage."),
    BLADE_FLURRY(PlayerClass.ASSASSIN, "Blade Flurry", 75, 80, 9000, Kind.MULTI, 2.4, 3, null,
            "Dart between up to 3 creatures in reach, striking each."),
    SHADOW_MEND(PlayerClass.ASSASSIN, "Shadow Mend", 100, 100, 30000, Kind.HEAL, 0.45, 0, null,
            "Melt into the shadows and heal 45% of your health."),
    DEATH_MARK(PlayerClass.ASSASSIN, "Death Mark", 150, 140, 14000, Kind.EXECUTE, 6.0, 0, Element.DEATH,
            "Mark the dying: 6x death damage below 35% health, else 1.5x."),
    BLADE_STORM(PlayerClass.ASSASSIN, "Blade Storm", 200, 180, 13000, Kind.AREA_SELF, 3.2, 2, null,
            "A whirl of knives hits everything within 2 tiles."),
    VENOM_CLOUD(PlayerClass.ASSASSIN, "Venom Cloud", 250, 220, 15000, Kind.AREA_TARGET, 3.5, 2, Element.EARTH,
            "Burst a cloud of venom on your target and everything within 2 tiles."),
    /**
     * Last entry of the levels 50-300 block. At level 300 it trains on island 7 and costs
     * 5*300*300 = 450,000 gold.
     */
    ASSASSINATE(PlayerClass.ASSASSIN, "Assassinate", 300, 260, 22000, Kind.EXECUTE, 9.0, 0, null,
            "The killing blow: 9x damage below 35% health, else 1.5x."),

    // ---- levels 400-1000 ----
    SUNDER(PlayerClass.WARRIOR, "Sunder", 400, 300, 12000, Kind.SINGLE, 6.5, 0, null,
            "Split their armor apart: 6.5x damage."),
    WARLORDS_ROAR(PlayerClass.WARRIOR, "Warlord's Roar", 450, 380, 32000, Kind.HEAL_PARTY, 0.50, 6, null,
            "A roar that heals you and your party nearby by 50%."),
    THUNDERCLAP(PlayerClass.WARRIOR, "Thunderclap", 500, 340, 16000, Kind.AREA_SELF, 4.8, 4, Element.ENERGY,
            "Clap your blade to the sky: 4.8x lightning to everything within 4 tiles."),
    WHIRLING_STEEL(PlayerClass.WARRIOR, "Whirling Steel", 550, 360, 14000, Kind.MULTI, 4.5, 6, null,
            "Cut through up to 6 creatures in reach: 4.5x each."),
    DRAGON_CLEAVER(PlayerClass.WARRIOR, "Dragon Cleaver", 600, 380, 16000, Kind.AREA_TARGET, 5.2, 2, Element.FIRE,
            "A blazing chop on your target and everything within 2 tiles: 5.2x fire."),
    UNBREAKABLE(PlayerClass.WARRIOR, "Unbreakable", 650, 460, 30000, Kind.HEAL, 0.60, 0, null,
            "Refuse to fall: heal 60% of your health."),
    EXECUTIONERS_SWING(PlayerClass.WARRIOR, "Executioner's Swing", 700, 420, 15000, Kind.EXECUTE, 12.0, 0, null,
            "12x damage if the target is below 35% health, else 1.5x."),
    AVALANCHE(PlayerClass.WARRIOR, "Avalanche", 750, 440, 16000, Kind.AREA_SELF, 5.8, 5, Element.ICE,
            "Bring the mountain down: 5.8x ice to everything within 5 tiles."),
    GODSPLITTER(PlayerClass.WARRIOR, "Godsplitter", 800, 460, 12000, Kind.SINGLE, 9.0, 0, Element.HOLY,
            "A blow from the heavens: 9x holy damage."),
    WARPATH(PlayerClass.WARRIOR, "Warpath", 850, 480, 14000, Kind.MULTI, 6.0, 8, null,
            "Charge through up to 8 creatures in reach: 6x each."),
    EARTHSHATTER(PlayerClass.WARRIOR, "Earthshatter", 900, 500, 16000, Kind.AREA_TARGET, 6.8, 5, Element.EARTH,
            "Shatter the ground under your target: 6.8x earth within 5 tiles."),
    LAST_STAND(PlayerClass.WARRIOR, "Last Stand", 950, 580, 32000, Kind.HEAL_PARTY, 0.75, 6, null,
            "Rally everyone: heal you and your party nearby by 75%."),
    /**
     * Level 1000 is the highest non-Olympian level, so training costs 5*1000*1000 = 5,000,000
     * gold.
     */
    WORLDBREAKER(PlayerClass.WARRIOR, "Worldbreaker", 1000, 540, 16000, Kind.AREA_SELF, 8.0, 6, Element.FIRE,
            "Break the world: 8x fire damage to everything within 6 tiles."),
    HUNTERS_MARK(PlayerClass.ARCHER, "Hunter's Mark", 400, 300, 15000, Kind.EXECUTE, 10.0, 0, null,
            "10x damage if the target is below 35% health, else 1.5x."),
    FROST_ARROW(PlayerClass.ARCHER, "Frost Arrow", 450, 320, 12000, Kind.SINGLE, 6.8, 0, Element.ICE,
            "An arrow of living ice: 6.8x ice damage."),
    HAIL_OF_ARROWS(PlayerClass.ARCHER, "Hail of Arrows", 500, 340, 16000, Kind.AREA_TARGET, 5.0, 4, null,
            "Darken the sky over your target: 5x within 4 tiles."),
    NATURES_GIFT(PlayerClass.ARCHER, "Nature's Gift", 550, 420, 30000, Kind.HEAL, 0.60, 0, null,
            "The wild mends you: heal 60% of your health."),
    THUNDER_VOLLEY(PlayerClass.ARCHER, "Thunder Volley", 600, 380, 14000, Kind.MULTI, 5.0, 6, Element.ENERGY,
            "Thunder arrows at up to 6 creatures in range: 5x lightning."),
    SHADOW_ARROW(PlayerClass.ARCHER, "Shadow Arrow", 650, 400, 12000, Kind.SINGLE, 8.0, 0, Element.DEATH,
            "An arrow from the dark: 8x death damage."),
    FIRESTORM_VOLLEY(PlayerClass.ARCHER, "Firestorm Volley", 700, 420, 16000, Kind.AREA_TARGET, 6.0, 4, Element.FIRE,
            "Burning arrows on your target and everything within 4 tiles: 6x fire."),
    WINDWALKER(PlayerClass.ARCHER, "Windwalker's Blessing", 750, 500, 32000, Kind.HEAL_PARTY, 0.60, 6, null,
            "A healing wind for you and your party nearby: 60%."),
    PHANTOM_BARRAGE(PlayerClass.ARCHER, "Phantom Barrage", 800, 460, 14000, Kind.MULTI, 6.5, 8, null,
            "Ghost arrows at up to 8 creatures in range: 6.5x each."),
    KILLSHOT(PlayerClass.ARCHER, "Killshot", 850, 480, 15000, Kind.EXECUTE, 14.0, 0, null,
            "14x damage if the target is below 35% health, else 1.5x."),
    /**
     * AREA_TARGET with radius 5 covers the target plus everything within five tiles of it. Level
     * 900 trains on island 7.
     */
    SKY_REND(PlayerClass.ARCHER, "Sky Rend", 900, 500, 16000, Kind.AREA_TARGET, 7.0, 5, Element.HOLY,
            "Tear the sky open over your target: 7x holy within 5 tiles."),
    CELESTIAL_ARROW(PlayerClass.ARCHER, "Celestial Arrow", 950, 520, 12000, Kind.SINGLE, 11.0, 0, Element.HOLY,
            "An arrow of starlight: 11x holy damage."),
    APOCALYPSE_RAIN(PlayerClass.ARCHER, "Apocalypse Rain", 1000, 540, 16000, Kind.AREA_TARGET, 7.5, 6, Element.FIRE,
            "The end of days: fire rains on your target and everything within 6 tiles, 7.5x."),
    ARCANE_BLAST(PlayerClass.WIZARD, "Arcane Blast", 400, 300, 12000, Kind.SINGLE, 7.0, 0, Element.ENERGY,
            "Raw magic at your target: 7x energy damage."),
    GLACIAL_SPIKE(PlayerClass.WIZARD, "Glacial Spike", 450, 320, 16000, Kind.AREA_TARGET, 5.0, 3, Element.ICE,
            "Ice spears burst round your target (3 tiles): 5x ice."),
    SIPHON_LIFE(PlayerClass.WIZARD, "Siphon Life", 500, 400, 30000, Kind.HEAL, 0.60, 0, null,
            "Drain the life around you: heal 60% of your health."),
    INFERNO(PlayerClass.WIZARD, "Inferno", 550, 360, 16000, Kind.AREA_SELF, 5.2, 4, Element.FIRE,
            "Become the fire: 5.2x fire to everything within 4 tiles."),
    STORM_CALL(PlayerClass.WIZARD, "Storm Call", 600, 380, 14000, Kind.MULTI, 5.5, 6, Element.ENERGY,
            "Lightning strikes up to 6 creatures in range: 5.5x each."),
    VOID_BOLT(PlayerClass.WIZARD, "Void Bolt", 650, 400, 12000, Kind.SINGLE, 9.0, 0, Element.DEATH,
            "A bolt of nothingness: 9x death damage."),
    EARTHEN_WRATH(PlayerClass.WIZARD, "Earthen Wrath", 700, 420, 16000, Kind.AREA_TARGET, 6.2, 4, Element.EARTH,
            "The ground rises against your target: 6.2x earth within 4 tiles."),
    SANCTUARY(PlayerClass.WIZARD, "Sanctuary", 750, 500, 32000, Kind.HEAL_PARTY, 0.75, 6, null,
            "A circle of light heals you and your party nearby by 75%."),
    ABSOLUTE_ZERO(PlayerClass.WIZARD, "Absolute Zero", 800, 460, 16000, Kind.AREA_SELF, 6.8, 5, Element.ICE,
            "All warmth ends: 6.8x ice to everything within 5 tiles."),
    DOOM(PlayerClass.WIZARD, "Doom", 850, 480, 15000, Kind.EXECUTE, 15.0, 0, Element.DEATH,
            "Their fate is sealed: 15x death below 35% health, else 1.5x."),
    SUPERNOVA(PlayerClass.WIZARD, "Supernova", 900, 500, 16000, Kind.AREA_TARGET, 7.5, 6, Element.HOLY,
            "A star dies on your target: 7.5x holy within 6 tiles."),
    /**
     * Radius 10 is the largest MULTI target cap in the table.
     */
    RIFT_STORM(PlayerClass.WIZARD, "Rift Storm", 950, 520, 14000, Kind.MULTI, 7.5, 10, Element.ENERGY,
            "Tear open rifts at up to 10 creatures in range: 7.5x each."),
    CATACLYSM(PlayerClass.WIZARD, "Cataclysm", 1000, 540, 16000, Kind.AREA_SELF, 9.0, 7, Element.FIRE,
            "The end of everything: 9x fire to everything within 7 tiles."),
    SHADOWSTEP(PlayerClass.ASSASSIN, "Shadowstep Strike", 400, 300, 12000, Kind.SINGLE, 7.5, 0, null,
            "Step through the shadows and strike: 7.5x damage."),
    SMOKE_BOMB(PlayerClass.ASSASSIN, "Smoke Bomb", 450, 320, 16000, Kind.AREA_SELF, 4.6, 3, Element.DEATH,
            "Poisoned smoke chokes everything within 3 tiles: 4.6x."),
    CUTTHROAT(PlayerClass.ASSASSIN, "Cutthroat", 500, 340, 15000, Kind.EXECUTE, 11.0, 0, null,
            "11x damage if the target is below 35% health, else 1.5x."),
    TOXIC_BARRAGE(PlayerClass.ASSASSIN, "Toxic Barrage", 550, 360, 14000, Kind.MULTI, 5.0, 5, Element.EARTH,
            "Poisoned knives at up to 5 creatures: 5x earth each."),
    NIGHTS_EMBRACE(PlayerClass.ASSASSIN, "Night's Embrace", 600, 440, 30000, Kind.HEAL, 0.60, 0, null,
            "The night hides and heals you: 60% of your health."),
    THOUSAND_CUTS(PlayerClass.ASSASSIN, "Thousand Cuts", 650, 400, 12000, Kind.SINGLE, 9.5, 0, null,
            "Too fast to see: 9.5x damage."),
    PLAGUE_BLOOM(PlayerClass.ASSASSIN, "Plague Bloom", 700, 420, 16000, Kind.AREA_TARGET, 6.0, 4, Element.EARTH,
            "A plague flower bursts on your target: 6x earth within 4 tiles."),
    PHANTOM_BLADES(PlayerClass.ASSASSIN, "Phantom Blades", 750, 440, 14000, Kind.MULTI, 6.5, 7, Element.DEATH,
            "Ghostly knives find up to 7 creatures: 6.5x death each."),
    DEATH_LOTUS(PlayerClass.ASSASSIN, "Death Lotus", 800, 460, 16000, Kind.AREA_SELF, 6.8, 4, null,
            "A spinning flower of blades: 6.8x to everything within 4 tiles."),
    SOUL_REAP(PlayerClass.ASSASSIN, "Soul Reap", 850, 480, 15000, Kind.EXECUTE, 16.0, 0, Element.DEATH,
            "Take their soul: 16x death below 35% health, else 1.5x."),
    ECLIPSE_STRIKE(PlayerClass.ASSASSIN, "Eclipse Strike", 900, 500, 12000, Kind.SINGLE, 12.0, 0, Element.DEATH,
            "Strike as the sun goes dark: 12x death damage."),
    UMBRAL_VEIL(PlayerClass.ASSASSIN, "Umbral Veil", 950, 580, 30000, Kind.HEAL, 0.80, 0, null,
            "Wrap yourself in shadow and heal 80% of your health."),
    OBLIVION(PlayerClass.ASSASSIN, "Oblivion", 1000, 540, 16000, Kind.AREA_TARGET, 8.5, 6, Element.DEATH,
            "Erase them: 8.5x death to your target and everything within 6 tiles."),

    // ---- the Olympians ----
    SPEAR_OF_ATHENA(PlayerClass.WARRIOR, "Spear of Athena", 1000, 600, 12000, Kind.SINGLE, 10.0, 0, Element.HOLY,
            "Athena's spear strikes true: 10x holy damage."),
    /**
     * Declared after SPEAR_OF_ATHENA, so isOlympian is true and trainerIsland returns 8 whatever
     * its level of 2000. SPEAR_OF_ATHENA itself shares level 1000 with WORLDBREAKER, yet it trains
     * on island 8 rather than 7.
     */
    PHALANX(PlayerClass.WARRIOR, "Phalanx", 2000, 700, 16000, Kind.AREA_SELF, 9.0, 5, null,
            "Shields locked, spears out: 9x to everything within 5 tiles."),
    AEGIS_WALL(PlayerClass.WARRIOR, "Aegis Wall", 3000, 900, 32000, Kind.HEAL_PARTY, 0.90, 7, null,
            "Athena's aegis shelters you and your party nearby: heal 90%."),
    WRATH_OF_ARES(PlayerClass.WARRIOR, "Wrath of Ares", 4500, 1000, 18000, Kind.AREA_SELF, 12.0, 7, Element.FIRE,
            "The war god's fury: 12x fire to everything within 7 tiles."),
    /**
     * Each class's Olympian group runs at levels 1000, 2000, 3000 and 4500. The groups sit one
     * after another by class, and of() separates them again by filtering on cls.
     */
    HECATES_TORCH(PlayerClass.WIZARD, "Hecate's Torch", 1000, 600, 12000, Kind.SINGLE, 11.0, 0, Element.FIRE,
            "Hecate's torch burns your target: 11x fire damage."),
    /**
     * A MULTI radius of 3 means at most three creatures, even though the level is 2000.
     */
    CROSSROADS(PlayerClass.WIZARD, "Crossroads", 2000, 700, 14000, Kind.MULTI, 9.0, 3, Element.ENERGY,
            "Magic of the crossroads strikes up to 3 creatures in range: 9x energy each."),
    MOON_ECLIPSE(PlayerClass.WIZARD, "Moon Eclipse", 3000, 850, 16000, Kind.AREA_TARGET, 10.0, 6, Element.DEATH,
            "The moon goes dark over your target: 10x death within 6 tiles."),
    /**
     * With AREA_TARGET, radius 8 is a distance around the target. It ties with RAIN_OF_STARS and
     * the Thunderbolts for the widest area in the table.
     */
    CHAOS_RIFT(PlayerClass.WIZARD, "Chaos Rift", 4500, 1000, 18000, Kind.AREA_TARGET, 13.0, 8, Element.ENERGY,
            "Tear open the first darkness: 13x energy to your target and everything within 8 tiles."),
    WINGED_STRIKE(PlayerClass.ASSASSIN, "Winged Strike", 1000, 600, 12000, Kind.SINGLE, 11.5, 0, null,
            "Strike on Hermes' wings: 11.5x damage."),
    TRICKSTER(PlayerClass.ASSASSIN, "Trickster's Blow", 2000, 700, 12000, Kind.SINGLE, 14.0, 0, Element.ENERGY,
            "A trick from the messenger god: a blow they never see coming, 14x energy."),
    SHADOW_OF_NYX(PlayerClass.ASSASSIN, "Shadow of Nyx", 3000, 850, 16000, Kind.AREA_SELF, 10.0, 5, Element.DEATH,
            "Night herself falls round you: 10x death to everything within 5 tiles."),
    /**
     * 22.0 is the highest EXECUTE multiplier declared, and it is applied only below the health
     * threshold.
     */
    FATES_THREAD(PlayerClass.ASSASSIN, "Fates' Thread", 4500, 950, 15000, Kind.EXECUTE, 22.0, 0, Element.DEATH,
            "Cut their thread of life: 22x death below 35% health, else 1.5x."),
    SILVER_ARROW(PlayerClass.ARCHER, "Silver Arrow", 1000, 600, 12000, Kind.SINGLE, 11.0, 0, Element.HOLY,
            "Artemis' silver arrow: 11x holy damage."),
    MOONLIT_VOLLEY(PlayerClass.ARCHER, "Moonlit Volley", 2000, 700, 14000, Kind.MULTI, 9.0, 5, Element.HOLY,
            "Moonlit arrows at up to 5 creatures in range: 9x holy each."),
    HUNT_OF_ORION(PlayerClass.ARCHER, "Hunt of Orion", 3000, 850, 15000, Kind.EXECUTE, 18.0, 0, null,
            "The great hunter's finish: 18x damage below 35% health, else 1.5x."),
    RAIN_OF_STARS(PlayerClass.ARCHER, "Rain of Stars", 4500, 1000, 18000, Kind.AREA_TARGET, 12.5, 8, Element.HOLY,
            "Artemis brings the stars down on your target and everything within 8 tiles: 12.5x holy."),
    // ---- Thunderbolt: one spell, one entry per class ----
    THUNDERBOLT_W(PlayerClass.WARRIOR, "Thunderbolt", 5000, 1200, 20000, Kind.AREA_SELF, 15.0, 8, Element.ENERGY,
            "Zeus lends you his bolt: 15x lightning to everything within 8 tiles."),
    /**
     * The four Thunderbolt constants differ only in cls, and their displayName is identical. So
     * isThunderbolt has to compare identities, and parse cannot find any of them from the text
     * Thunderbolt.
     */
    THUNDERBOLT_Z(PlayerClass.WIZARD, "Thunderbolt", 5000, 1200, 20000, Kind.AREA_SELF, 15.0, 8, Element.ENERGY,
            "Zeus lends you his bolt: 15x lightning to everything within 8 tiles."),
    THUNDERBOLT_A(PlayerClass.ASSASSIN, "Thunderbolt", 5000, 1200, 20000, Kind.AREA_SELF, 15.0, 8, Element.ENERGY,
            "Zeus lends you his bolt: 15x lightning to everything within 8 tiles."),
    /**
     * This last constant has the highest ordinal, so it counts as Olympian. Any constant appended
     * after it would also be Olympian and train on island 8.
     */
    THUNDERBOLT_R(PlayerClass.ARCHER, "Thunderbolt", 5000, 1200, 20000, Kind.AREA_SELF, 15.0, 8, Element.ENERGY,
            "Zeus lends you his bolt: 15x lightning to everything within 8 tiles.");

    /**
     * Owning class, which of() matches with ==. Every constant passes a non-null PlayerClass.
     */
    public final PlayerClass cls;
    /**
     * Player-facing name, not unique: the four Thunderbolt entries share it, so parse matches
     * name() instead.
     */
    public final String displayName;
    /**
     * Level from which the skill can be learned. It also drives price() and trainerIsland().
     */
    public final int level;
    public final int mana;
    /**
     * Cooldown in milliseconds, for example 4000 for the level-1 single-target strikes.
     */
    public final long cooldownMs;
    /**
     * Selects how power and radius are to be read, following the Kind constants below.
     */
    public final Kind kind;
    /** Damage multiplier for offensive kinds; fraction healed for heals. */
    public final double power;
    /**
     * Its meaning depends on kind: tile distance around the caster for AREA_SELF or around the
     * target for AREA_TARGET, party reach for HEAL_PARTY, and target cap for MULTI. It is 0 on
     * every SINGLE, EXECUTE and HEAL entry.
     */
    public final int radius;
    /**
     * Null on entries with no element, such as POWER_STRIKE and every HEAL and HEAL_PARTY skill.
     */
    public final Element element;
    public final String description;

    public static final int HOTBAR = 5;

    /**
     * The kinds split into those that need a target (SINGLE, AREA_TARGET, MULTI, EXECUTE) and
     * those centred on the caster (AREA_SELF, HEAL, HEAL_PARTY), which is the split needsTarget
     * encodes.
     */
    public enum Kind {
        /** Damage the target. */
        SINGLE,
        /** Damage everything within radius of the caster. */
        AREA_SELF,
        /** Damage target plus everything within radius of the target. */
        AREA_TARGET,
        /** Hit up to radius creatures in range. */
        MULTI,
        /** Heal the caster by power * maxHp. */
        HEAL,
        /** Heal the caster and party members within radius. */
        HEAL_PARTY,
        /** power damage if the target is below 35% hp, else 1.5x. */
        EXECUTE
    }

    /**
     * Runs once per constant when the enum is initialised. Values are stored without any checks,
     * so the table above is the only place their ranges are set.
     */
    Skill(PlayerClass cls, String displayName, int level, int mana,
          long cooldownMs, Kind kind, double power, int radius, Element element,
          String description) {
        this.cls = cls; this.displayName = displayName; this.level = level;
        this.mana = mana; this.cooldownMs = cooldownMs; this.kind = kind;
        this.power = power; this.radius = radius; this.element = element;
        this.description = description;
    }

    /** Training price: 5*level^2 gold, free at level 1 or below. */
    public long price() {
        // The 5L makes the multiplication use long arithmetic. An int would wrap only past about
        // level 20,700, and the top level here, 5000, gives 125,000,000. Level 1 and anything
        // lower return 0, so the starting skills are free.
        return level <= 1 ? 0 : 5L * level * level;
    }

    /** Which island's trainer teaches this. */
    public int trainerIsland() {
        // The Olympian check must come first. Without it, SPEAR_OF_ATHENA's level 1000 would fall
        // to island 7, and PHALANX's level 2000 likewise.
        if (isOlympian()) {
            return 8;
        }
        // Bounds are inclusive and tested in ascending order, so each level lands on the first
        // bound it does not exceed: 25 gives 1, 50 gives 2, and both 200 and 250 give 6.
        if (level <= 25) {
            return 1;
        }
        if (level <= 50) {
            return 2;
        }
        if (level <= 75) {
            return 3;
        }
        if (level <= 100) {
            return 4;
        }
        if (level <= 150) {
            return 5;
        }
        if (level <= 250) {
            return 6;
        }
        return 7; // levels above 250
    }

    /** Skills from SPEAR_OF_ATHENA on, the Thunderbolts included. */
    public boolean isOlympian() {
        // Depends only on declaration order. Moving a constant above or below SPEAR_OF_ATHENA
        // changes its Olympian status and its trainer island, whatever its level.
        return ordinal() >= SPEAR_OF_ATHENA.ordinal();
    }

    /** The four class entries of Thunderbolt. */
    public boolean isThunderbolt() {
        // Reference comparison against the four constants, since their shared displayName cannot
        // tell them apart from other skills by text alone.
        return this == THUNDERBOLT_W || this == THUNDERBOLT_Z
                || this == THUNDERBOLT_A || this == THUNDERBOLT_R;
    }

    /** Skills that need a target; heals and area-of-self do not. */
    public boolean needsTarget() {
        // The four targeted kinds are listed one by one, so any Kind not named here, now or added
        // later, returns false.
        return kind == Kind.SINGLE || kind == Kind.EXECUTE
                || kind == Kind.AREA_TARGET || kind == Kind.MULTI;
    }

    /** All skills of a class, in declaration order. */
    public static List<Skill> of(PlayerClass c) {
        // A new ArrayList is built on each call, so callers may change it without affecting other
        // callers. A class with no skills, or null, yields an empty list, since no constant has a
        // null cls.
        List<Skill> out = new ArrayList<>();
        // The scan is linear over all constants in declaration order. Within each class that order
        // runs from the lowest level to the highest, so the result comes out sorted by level.
        for (Skill s : values()) {
            if (s.cls == c) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Matches against the constant's name(), not displayName, ignoring case. For example,
     * "fireball" returns FIREBALL, but "Thunderbolt" returns null because the constants are
     * THUNDERBOLT_W and so on.
     */
    public static Skill parse(String s) {
        for (Skill k : values()) {
            // String.equalsIgnoreCase returns false for a null argument, so parse(null) runs the
            // whole loop and returns null rather than throwing.
            if (k.name().equalsIgnoreCase(s)) {
                return k;
            }
        }
        // No match gives null, so callers must check the result before use.
        return null;
    }
}
