/*
 * Each test drives a live game through Phone: it loads a map with goTo, stills other monsters with
 * calm, places the hero with put, then presses keys and paints frames until a change shows.
 * Results are read from the canvas's stats array and sprites table through its own index fields,
 * so the expected numbers are built from the same values the game uses.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** The mended faults: each test failed before its mend. */
public class FaultTest {

    @Test
    public void theSkillShotIsReducedByTheStruckMonstersDefence() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        int m = p.rows(0).get(0);
        p.calm(m);
        int[][] sp = p.canvas.sprites;
        p.put(sp[m][p.canvas.spriteX] - 50, sp[m][p.canvas.spriteY]);
        p.hold(p.action(Phone.RIGHT), 1);
        p.press('1');
        int hp = sp[m][p.canvas.spriteHp];
        p.until(() -> sp[m][p.canvas.spriteHp] != hp, 30);
        int[] s = p.canvas.stats;
        // Damage is power plus half the attack, rounded down, less the monster's defence; an
        // attack of 70 gives 70 * 50 / 100 = 35 for the middle term.
        assertEquals(hp - (s[p.canvas.statPower] + s[p.canvas.statAttack] * 50 / 100 - sp[m][p.canvas.spriteDefense]), sp[m][p.canvas.spriteHp]);
    }

    @Test
    public void aMonsterTopmostOnScreenCanBeHit() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        int m = p.rows(0).get(1);
        p.calm(m);
        int[][] sp = p.canvas.sprites;
        p.put(sp[m][p.canvas.spriteX], sp[m][p.canvas.spriteY] + 16);
        // Sixteen pixels below, the monster sorts first in drawOrder, yet one FIRE must still take
        // the same 89 that PlayTest's swing test expects.
        assertEquals(m, ((int[]) p.get("drawOrder"))[0]);
        p.press(p.action(Phone.FIRE));
        assertEquals(300 - 89, sp[m][p.canvas.spriteHp]);
    }

    @Test
    public void theCastersShotHitsForItsAttackValue() throws Exception {
        Phone p = Phone.newGame().goTo(9, 360, 40);
        int m = p.rows(4).get(0);
        p.calm(m);
        int[][] sp = p.canvas.sprites;
        p.put(sp[m][p.canvas.spriteX], sp[m][p.canvas.spriteY] + 40);
        sp[m][p.canvas.spriteDir] = 56;
        sp[m][p.canvas.spriteState] = 5;
        int[] s = p.canvas.stats;
        // Waits up to 30 frames for the caster's shot to lower the hero's HP from 200; the loss
        // must equal the caster's attack less the hero's defence.
        p.until(() -> s[p.canvas.statHp] < 200, 30);
        assertEquals(200 - (sp[m][p.canvas.spriteAttack] - s[p.canvas.statDefense]), s[p.canvas.statHp]);
    }

    @Test
    public void theHitBossRunsTheWayThePlayerFacesUpAndDown() throws Exception {
        Phone p = Phone.newGame().goTo(9, 360, 40);
        int boss = p.rows(5).get(0);
        p.calm(boss);
        int[][] sp = p.canvas.sprites;
        p.put(sp[boss][p.canvas.spriteX], sp[boss][p.canvas.spriteY] + 16);
        p.press(p.action(Phone.FIRE));
        assertEquals(84, p.canvas.stats[p.canvas.statDir]);
        assertEquals(78, sp[boss][p.canvas.spriteDir]);
    }

    @Test
    public void quest2EndsAtThe20OrcsItsTextNames() throws Exception {
        Phone p = Phone.newGame().goTo(6, 360, 40);
        int[] s = p.canvas.stats;
        // Quest 2 is taken and one kill short: the 19 set here plus the kill below makes the 20 at
        // which its state must turn to 2.
        s[p.canvas.statQuestId] = 2;
        s[p.canvas.statQuestState] = 1;
        s[p.canvas.statQuestKills] = 19;
        int m = p.rows(1).get(0);
        p.calm(m);
        ScriptTest.kill(p, m);
        p.until(() -> p.canvas.subState == 30, 10);
        assertEquals(2, s[p.canvas.statQuestState]);
    }

    @Test
    public void aDropOfItem8PutsTheItemItNamesInTheBag() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        int m = p.rows(0).get(0);
        p.calm(m);
        // 206 rolls 26 of 30, past the drop threshold, and picks item 206 % 11 = 8.
        p.set("random", new Random() {
            public int nextInt() { return 206; }
        });
        ScriptTest.kill(p, m);
        p.until(() -> p.canvas.subState == 29, 10);
        assertEquals(1, p.canvas.stats[p.canvas.statRewardId]);
        assertEquals(1, p.bag()[0]);
    }

    @Test
    public void usedItemsGiveWhatTheyDescribeAndKeepIt() throws Exception {
        Phone p = Phone.newGame();
        int[] s = p.canvas.stats, bag = p.bag();
        s[p.canvas.statHp] = 100;
        bag[0] = 0;
        bag[1] = 4;
        p.press('0');
        p.press(p.action(Phone.FIRE));
        // The slot-0 item raises HP from 100 to 160, and the bar value follows as 160 / 4 = 40.
        assertEquals(160, s[p.canvas.statHp]);
        assertEquals(160 / 4, s[p.canvas.statHpPx]);
        p.press(p.action(Phone.RIGHT));
        p.press(p.action(Phone.FIRE));
        // Defence must read 20 + 3 * 5 + 10 = 45 after the slot-1 item, while HP stays at 160.
        assertEquals(20 + 3 * 5 + 10, s[p.canvas.statDefense]);
        assertEquals(160, s[p.canvas.statHp]);
    }

    @Test
    public void aSkillKeyWithTooLittleMpLeavesTheSkillReady() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200).calm(0);
        int[] s = p.canvas.stats;
        // With 20 MP the skill key must not start an attack; with 80 it spends 35, leaving 45, and
        // sets the hero's state to 2.
        s[p.canvas.statMp] = 20;
        p.press('1');
        assertEquals(0, s[p.canvas.statAttackFlag]);
        s[p.canvas.statMp] = 80;
        p.press('1');
        assertEquals(45, s[p.canvas.statMp]);
        assertEquals(2, s[p.canvas.statState]);
    }

    @Test
    public void aNewGameClearsTheSavedGameSoContinueStartsAfresh() throws Exception {
        Phone p = Phone.newGame();
        PlayTest.saveAndQuit(p);
        // Starting a new game from the main menu must wipe the save that saveAndQuit just wrote,
        // so a fresh MIDlet's continue finds none.
        p.press(Phone.LEFT_SOFT);
        Phone restarted = new Phone().toMenu();
        PlayTest.continueGame(restarted);
        // Continue without a save lands on subState 5 of map 0, as in PlayTest's no-save case.
        assertEquals(5, restarted.canvas.subState);
        assertEquals(0, restarted.canvas.mapId);
    }
}
