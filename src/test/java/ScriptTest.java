/*
 * Drives the scripted parts of the game: NPC dialogues, the shop, bag and panels, quests, town
 * exits, key boxes and gates, the boss and the ending. A test finds an NPC by sprite type, faces
 * it with Phone.fireAt and runs its script out with finishScript before reading quest, money and
 * bag fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7 to 11, 15 (town exits and gates), 17 and 20 mid-dialogue: everything the scripts run. */
public class ScriptTest {

    static final int ELDER = 7, SHOP = 8, RICH = 9, GUARD = 10;

    static int npc(Phone p, int type) { return p.rows(type).get(0); }

    @Test
    public void fireBesideAnNpcTypesItsDialogueAndFireSkipsIt() throws Exception {
        Phone p = Phone.newGame();
        p.fireAt(npc(p, ELDER));
        // FIRE at the elder starts script subState 4, which reaches dialogue 31 within ten frames;
        // eight frames in, textIndex is 2 and FIRE resets it to 0.
        assertEquals(4, p.canvas.subState);
        p.until(() -> p.canvas.subState == 31, 10);
        p.frames(8);
        assertEquals(2, p.getInt("textIndex"));
        p.press(p.action(Phone.FIRE));
        assertEquals(0, p.getInt("textIndex"));
        p.finishScript();
        assertEquals(1, p.canvas.stats[p.canvas.statQuestId]);

        p.goTo(5, 360, 40);
        p.fireAt(p.rows(11).get(0));
        p.until(() -> p.canvas.subState == 32, 200);
        p.finishScript();

        // The guard, moved beside the elder, is drawn after it and still hears FIRE.
        p.goTo(1, 180, 180);
        int guard = npc(p, GUARD);
        // fireAt then stands at column (139 + 2) / 20 = 7, row (52 + 8) / 20 = 3, that is at (140,
        // 64).
        p.canvas.sprites[guard][p.canvas.spriteX] = 139;
        p.canvas.sprites[guard][p.canvas.spriteY] = 52;
        p.fireAt(guard);
        assertEquals(4, p.getInt("pendingScript"));
    }

    @Test
    public void theShopSellsBuysAndRefuses() throws Exception {
        Phone p = Phone.newGame();
        int[] s = p.canvas.stats, bag = p.bag();
        p.fireAt(npc(p, SHOP));
        p.frames(1);
        assertEquals(13, p.canvas.subState);
        p.press(p.action(Phone.FIRE));
        // Opening shows 13 and FIRE moves to 12; buying with too little money shows 17 before
        // returning to 12.
        assertEquals(12, p.canvas.subState);
        p.press(p.action(Phone.FIRE));
        assertEquals(17, p.canvas.subState);
        p.until(() -> p.canvas.subState == 12, 20);
        s[p.canvas.statMoney] = 1000;
        p.press(p.action(Phone.FIRE));
        // With 1000, a purchase costs 400 and puts item 0 in slot 0.
        assertEquals(600, s[p.canvas.statMoney]);
        assertEquals(0, bag[0]);
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.canvas.subState);

        p.fireAt(npc(p, SHOP));
        p.frames(1);
        p.press(p.action(Phone.DOWN));
        p.press(Phone.LEFT_SOFT);
        p.press(Phone.LEFT_SOFT);
        // Selling it back pays 200 and empties the slot.
        assertEquals(800, s[p.canvas.statMoney]);
        assertEquals(-1, bag[0]);
        bag[0] = 8;
        p.press(Phone.LEFT_SOFT);
        // Item 8 in the slot brings subState 19 instead of a sale.
        assertEquals(19, p.canvas.subState);
        p.until(() -> p.canvas.subState == 12, 20);
        java.util.Arrays.fill(bag, 2);
        p.set("shopMode", 1);
        // In shopMode 1 with every slot full, the purchase stops at the full-bag subState 25, as
        // in PlayTest.
        p.press(Phone.LEFT_SOFT);
        assertEquals(25, p.canvas.subState);
        p.until(() -> p.canvas.subState == 12, 20);
    }

    @Test
    public void theBagShowsItsSlotsAndUsesTheChosenItem() throws Exception {
        Phone p = Phone.newGame();
        p.bag()[1] = 5;
        p.press('0');
        assertEquals(10, p.canvas.subState);
        p.press(p.action(Phone.RIGHT));
        p.press(Phone.LEFT_SOFT);
        assertEquals(-1, p.bag()[1]);
        // Item 5 from slot 1 sets the level to 15 and attack to 70 + 5 * 15 = 145, and leaves the
        // slot at -1.
        assertEquals(15, p.canvas.stats[p.canvas.statLevel]);
        assertEquals(70 + 5 * 15, p.canvas.stats[p.canvas.statAttack]);
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.canvas.subState);
    }

    @Test
    public void theStatsAndQuestPanelsOpenAndClose() throws Exception {
        Phone p = Phone.newGame();
        p.press('7');
        assertEquals(9, p.canvas.subState);
        p.press(p.action(Phone.FIRE));
        assertEquals(3, p.canvas.subState);
        p.press('3');
        p.press('9');
        assertEquals(0, p.canvas.stats[p.canvas.statQuestState]);
        p.press(Phone.RIGHT_SOFT);
        // Quest 4's panel opens with '9' as subState 11 in each of its three states, and
        // RIGHT_SOFT returns to play.
        for(int state = 0; state < 3; state++) {
            p.canvas.stats[p.canvas.statQuestId] = 4;
            p.canvas.stats[p.canvas.statQuestState] = state;
            p.press('9');
            assertEquals(11, p.canvas.subState);
            p.press(Phone.RIGHT_SOFT);
            assertEquals(3, p.canvas.subState);
        }
    }

    /** Kills sprite row m with swings. */
    static void kill(Phone p, int m) {
        // Up to 20 swings, with HP refilled each time, until the row's state reaches 7 or more;
        // the assert then demands exactly 7.
        for(int i = 0; i < 20 && p.canvas.sprites[m][p.canvas.spriteState] < 7; i++) {
            p.canvas.stats[p.canvas.statHp] = 200;
            PlayTest.swingAt(p, m);
            p.frames(1);
        }
        assertEquals(7, p.canvas.sprites[m][p.canvas.spriteState]);
    }

    @Test
    public void aKillQuestIsTakenCountedReportedRewardedOnceAndTheNextOffered() throws Exception {
        Phone p = Phone.newGame();
        int[] s = p.canvas.stats;
        p.fireAt(npc(p, ELDER));
        p.finishScript();
        p.goTo(2, 200, 200).calm(p.rows(0).get(0));
        // The 14 preset here plus this kill make 15, the count at which quest 1 must turn to state
        // 2.
        s[p.canvas.statQuestKills] = 14;
        kill(p, p.rows(0).get(0));
        p.until(() -> p.canvas.subState == 30, 10);
        assertEquals(2, s[p.canvas.statQuestState]);
        p.until(() -> p.canvas.subState == 3, 30);
        p.goTo(1, 180, 180);
        p.fireAt(npc(p, ELDER));
        p.finishScript();
        assertEquals(600, s[p.canvas.statMoney]);
        // Reporting to the elder pays once, money 600 and state 0; a second talk gives quest 2
        // without paying again.
        assertEquals(0, s[p.canvas.statQuestState]);
        p.fireAt(npc(p, ELDER));
        p.finishScript();
        assertEquals(600, s[p.canvas.statMoney]);
        assertEquals(2, s[p.canvas.statQuestId]);
        assertEquals(1, s[p.canvas.statQuestState]);
        // '3' moves quest 2 from state 1 to 2.
        p.press('3');
        assertEquals(2, s[p.canvas.statQuestState]);
    }

    @Test
    public void aDeliveryQuestEndsAtItsRecipient() throws Exception {
        Phone p = Phone.newGame();
        int[] s = p.canvas.stats;
        s[p.canvas.statQuestId] = 3;
        p.fireAt(npc(p, GUARD));
        p.finishScript();
        // With quest 3 preset the guard hands out quest 4; the rich NPC and the map-5 NPC of type
        // 7 move it to states 1 and 2, and the guard pays to 1100.
        assertEquals(4, s[p.canvas.statQuestId]);
        p.fireAt(npc(p, RICH));
        p.finishScript();
        assertEquals(1, s[p.canvas.statQuestState]);
        p.goTo(5, 360, 40);
        p.fireAt(npc(p, 7));
        p.finishScript();
        assertEquals(2, s[p.canvas.statQuestState]);
        p.goTo(1, 180, 180);
        p.fireAt(npc(p, GUARD));
        p.finishScript();
        assertEquals(1100, s[p.canvas.statMoney]);
        p.fireAt(npc(p, GUARD));
        p.finishScript();
        assertEquals(5, s[p.canvas.statQuestId]);
    }

    @Test
    public void theTownExitsLeadEastWestAndNorth() throws Exception {
        Phone p = Phone.newGame();
        // Each row holds start x, start y, the key held, the expected map, and the hero's x and y
        // there; eight frames of walking cross the town's edge.
        int[][] exits = {{356, 120, Phone.RIGHT, 2, 20, 140}, {24, 240, Phone.LEFT, 3, 360, 280}, {200, 20, Phone.UP, 4, 220, 320}};
        for(int[] e : exits) {
            p.goTo(1, e[0], e[1]);
            p.hold(p.action(e[2]), 8);
            p.play();
            assertEquals(e[3], p.canvas.mapId);
            assertEquals(e[4], p.canvas.stats[p.canvas.statX]);
            assertEquals(e[5], p.canvas.stats[p.canvas.statY]);
        }
    }

    @Test
    public void theBoxesGiveTheKeysAndTheGatesOpenOnlyWithThem() throws Exception {
        Phone p = Phone.newGame();
        // Each row holds the map, the stats index of its key, the hero's x and y below the gate,
        // and the gate's grid row and column.
        int[][] gates = {{6, 42, 60, 124, 6, 3}, {7, 43, 300, 104, 5, 15}};
        for(int[] g : gates) {
            p.goTo(g[0], g[2], g[3]).calm(0);
            p.hold(p.action(Phone.UP), 1);
            p.press(p.action(Phone.FIRE));
            p.until(() -> p.canvas.subState == 32, 10);
            assertTrue(((String) p.get("dialogText")).startsWith("大门锁住了"));
            p.finishScript();
            int[][] walls = (int[][]) p.get("mapCollision");
            // Without the key, the gate cell stays 17 after the locked-gate dialogue.
            assertEquals(17, walls[g[4]][g[5]]);
            int box = p.rows(15).get(0);
            // Puts the hero 22 px left of and 17 px above the box, facing right, so a swing breaks
            // it and runs the key script.
            p.put(p.canvas.sprites[box][p.canvas.spriteX] - 22, p.canvas.sprites[box][p.canvas.spriteY] - 17);
            p.hold(p.action(Phone.RIGHT), 1);
            p.press(p.action(Phone.FIRE));
            p.until(() -> p.canvas.subState == 4, 20);
            p.finishScript();
            assertEquals(1, p.canvas.stats[g[1]]);
            p.goTo(g[0], g[2], g[3]).calm(0);
            p.hold(p.action(Phone.UP), 1);
            p.press(p.action(Phone.FIRE));
            p.finishScript();
            walls = (int[][]) p.get("mapCollision");
            assertEquals(18, walls[g[4]][g[5]]);
            // With the key, the gate cell and the one to its right both become 18, the walkable
            // value.
            assertEquals(18, walls[g[4]][g[5] + 1]);
        }
    }

    @Test
    public void theBossWakesWhenHitAndItsDeathEndsTheGame() throws Exception {
        Phone p = Phone.newGame().goTo(9, 360, 40);
        int boss = p.rows(5).get(0);
        assertEquals(-1, p.canvas.sprites[boss][p.canvas.spriteState]);
        PlayTest.swingAt(p, boss);
        p.frames(1);
        assertEquals(1, p.canvas.sprites[boss][p.canvas.spriteState]);
        p.canvas.sprites[boss][p.canvas.spriteHp] = 1;
        kill(p, boss);
        p.until(() -> p.canvas.subState == 40, 20);
        p.until(() -> p.canvas.screenState == 2, 40);
        // The boss's death runs subState 40, returns to title screen 2 and leaves statSaved at 0.
        assertEquals(0, p.canvas.stats[p.canvas.statSaved]);
    }

    @Test
    public void dyingOnceTheBossWasSeenRunsTheEndingScriptToGameOver() throws Exception {
        Phone p = Phone.newGame().goTo(9, 180, 220).calm(0);
        // Damage 999 with the hit flag set deals a lethal hit with no monster near; after map 9
        // was seen it runs script 3 before subState 41.
        p.canvas.stats[p.canvas.statDamage] = 999;
        p.canvas.stats[p.canvas.statHitFlag] = 1;
        p.until(() -> p.canvas.subState == 4, 40);
        assertEquals(3, p.getInt("pendingScript"));
        p.until(() -> p.canvas.subState == 41, 10);
    }

    @Test
    public void dyingOnAnotherMapAfterTheBossWasSeenIsAnOrdinaryDeath() throws Exception {
        Phone p = Phone.newGame().goTo(9, 180, 220).goTo(8, 200, 200).calm(0);
        p.canvas.stats[p.canvas.statDamage] = 999;
        p.canvas.stats[p.canvas.statHitFlag] = 1;
        // Waiting for either subState lets the assert show which path ran: back on map 8 it must
        // be 41 rather than 4.
        p.until(() -> p.canvas.subState == 41 || p.canvas.subState == 4, 40);
        assertEquals(41, p.canvas.subState);
    }

    @Test
    public void killsCountOnlyOnTheQuestsOwnMap() throws Exception {
        Phone p = Phone.newGame().goTo(8, 200, 200);
        int[] s = p.canvas.stats;
        s[p.canvas.statQuestId] = 1;
        s[p.canvas.statQuestState] = 1;
        int m = p.rows(0).get(0);
        p.calm(m);
        kill(p, m);
        p.until(() -> p.canvas.sprites[m][p.canvas.spriteState] == 10, 10);
        // Map 8 is not quest 1's map, so the kill leaves the count at 0.
        assertEquals(0, s[p.canvas.statQuestKills]);
    }

    @Test
    public void pausingMidDialogueResumesItsReveal() throws Exception {
        Phone p = Phone.newGame();
        p.fireAt(npc(p, ELDER));
        p.until(() -> p.canvas.subState == 31, 10);
        p.frames(8);
        p.canvas.hideNotify();
        p.frames(3);
        // The second hideNotify comes while already paused; '#' must still return to dialogue 31,
        // and four frames later textIndex stands at 3, one past where the pause caught it.
        p.canvas.hideNotify();
        assertEquals(13, p.canvas.screenState);
        p.press('#');
        assertEquals(31, p.canvas.subState);
        p.frames(4);
        assertEquals(3, p.getInt("textIndex"));
    }
}
