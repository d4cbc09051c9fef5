/*
 * Each test plays a stretch of the game through Phone and checks the canvas fields the game keeps
 * in step: hero stats, sprite rows, the collision grid, bag slots and the save. swingAt,
 * saveAndQuit and continueGame are reused by FaultTest and ScriptTest. shots counts live skill
 * shots in the rows from spriteStart on, which rows never scans.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5, 6, 12 to 16, 18 and 19: story, walking, fighting, boxes, signposts, warps, death, menu, saving. */
public class PlayTest {

    @Test
    public void newGameTypesTheStoryPageByPageThenFadesToTheTownAndShowsItsName() throws Exception {
        Phone p = Phone.withoutSave().toMenu();
        p.press(Phone.LEFT_SOFT);
        assertEquals(3, p.canvas.screenState);
        assertEquals(0, p.canvas.mapId);
        // The typed story's text line runs past 16 and wraps back to 16 on a new page, which must
        // have moved storyIndex on.
        p.until(() -> p.canvas.textCharY > 16, 3000);
        p.until(() -> p.canvas.textCharY == 16, 3000);
        assertTrue(p.canvas.storyIndex > 0);
        assertEquals(5, p.canvas.subState);
        // LEFT_SOFT skips the story into the load path, which reaches subState 8 with the town,
        // map 1, and puts the hero at (180, 180).
        p.press(Phone.LEFT_SOFT);
        assertEquals(0, p.canvas.subState);
        p.until(() -> p.canvas.subState == 8, 300);
        assertEquals(1, p.canvas.mapId);
        p.play();
        assertEquals(180, p.canvas.stats[p.canvas.statX]);
        assertEquals(180, p.canvas.stats[p.canvas.statY]);
    }

    @Test
    public void walkingStopsAtWallsSlidesRoundCornersAndTheCameraFollows() throws Exception {
        Phone p = Phone.newGame();
        int[] s = p.canvas.stats;
        p.hold(p.action(Phone.LEFT), 60);
        assertEquals(20, s[p.canvas.statX]);
        assertEquals(0, p.getInt("cameraX"));
        p.hold(p.action(Phone.RIGHT), 45);
        // The camera catches up a frame later, at -(x - 79), here -121.
        p.frames(1);
        assertEquals(200, s[p.canvas.statX]);
        assertEquals(-(200 - 79), p.getInt("cameraX"));
        p.goTo(1, 180, 180);
        p.hold(p.action(Phone.UP), 40);
        // From (180, 180), holding UP ends at (196, 40): the hero slid 16 px sideways round a
        // corner.
        assertEquals(196, s[p.canvas.statX]);
        assertEquals(40, s[p.canvas.statY]);
    }

    /** Puts the hero just right of sprite row m, facing it, and swings. */
    static void swingAt(Phone p, int m) {
        p.put(p.canvas.sprites[m][p.canvas.spriteX] + 12, p.canvas.sprites[m][p.canvas.spriteY] + 4);
        p.press(p.action(Phone.FIRE));
    }

    @Test
    public void aSwingKillsAMonsterWhoseSmokeRisesAndTheSkillShotCosts35Mp() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        int m = p.rows(0).get(0);
        p.calm(m);
        int hp = p.canvas.sprites[m][p.canvas.spriteHp];
        swingAt(p, m);
        p.frames(1);
        assertEquals(hp - 89, p.canvas.sprites[m][p.canvas.spriteHp]);
        // Refilling HP to 200 before each swing keeps the monster's own hits from ending the run;
        // ten swings bound the wait for state 7.
        for(int i = 0; i < 10 && p.canvas.sprites[m][p.canvas.spriteState] != 7; i++) {
            p.canvas.stats[p.canvas.statHp] = 200;
            swingAt(p, m);
            p.frames(1);
        }
        assertEquals(7, p.canvas.sprites[m][p.canvas.spriteState]);
        int smoke = p.canvas.sprites[m][p.canvas.spriteCenterY];
        p.frames(1);
        // In state 7 the centre rises 4 px a frame and effect slot 0 turns on; within 5 frames the
        // row reaches state 10, parked at y -1000.
        assertEquals(smoke - 4, p.canvas.sprites[m][p.canvas.spriteCenterY]);
        assertEquals(1, p.canvas.effects[0][p.canvas.effectActive]);
        p.until(() -> p.canvas.sprites[m][p.canvas.spriteState] == 10, 5);
        assertEquals(-1000, p.canvas.sprites[m][p.canvas.spriteY]);

        // Forces play's subState back, whatever the kill left showing, so keys reach the hero
        // again.
        p.canvas.subState = 3;
        p.put(200, 342);
        p.hold(p.action(Phone.LEFT), 1);
        int mp = p.canvas.stats[p.canvas.statMp];
        // Facing left at (200, 342), '1' spends 35 MP and sets state 2; six frames later exactly
        // one skill shot is live.
        p.press('1');
        assertEquals(mp - 35, p.canvas.stats[p.canvas.statMp]);
        assertEquals(2, p.canvas.stats[p.canvas.statState]);
        p.frames(6);
        assertEquals(1, shots(p));
    }

    @Test
    public void theTownsAllowNoSwingAndNoSkillShot() throws Exception {
        Phone p = Phone.newGame();
        for(int town : new int[] {1, 5}) {
            p.goTo(town, 180, 180);
            p.press(p.action(Phone.FIRE));
            assertEquals(0, p.canvas.stats[p.canvas.statState]);
            p.press('1');
            // MP must read 150 after '1' in both towns, and FIRE leaves state 0, so neither key
            // acts there.
            assertEquals(200 - 50, p.canvas.stats[p.canvas.statMp]);
        }
    }

    @Test
    public void aFullBagSaysSoOnceAndTakesNoDropUntilASlotIsFreed() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        // Every slot holding item 2 fills the bag, so the first kill shows subState 25 before play
        // resumes.
        java.util.Arrays.fill(p.bag(), 2);
        int m = p.rows(0).get(0), n = p.rows(0).get(1);
        p.calm(m);
        ScriptTest.kill(p, m);
        p.until(() -> p.canvas.subState == 25, 10);
        p.until(() -> p.canvas.subState == 3, 20);
        p.calm(n);
        // The second monster is woken to state 0 after calm; its death must leave play at subState
        // 3, with no second full-bag notice.
        p.canvas.sprites[n][p.canvas.spriteState] = 0;
        ScriptTest.kill(p, n);
        p.until(() -> p.canvas.sprites[n][p.canvas.spriteState] == 10, 10);
        assertEquals(3, p.canvas.subState);
    }

    static int shots(Phone p) {
        int n = 0;
        for(int i = p.getInt("spriteStart"); i < p.getInt("spriteEnd"); i++) {
            if(p.canvas.sprites[i][p.canvas.spriteType] == 20 && p.canvas.sprites[i][p.canvas.spriteState] == 1) n++;
        }
        return n;
    }

    @Test
    public void aSwingBreaksABoxAndFreesItsCell() throws Exception {
        Phone p = Phone.newGame().goTo(6, 180, 300).calm(0);
        p.canvas.stats[p.canvas.statDoorKeyA] = 1;
        int box = p.rows(15).get(0);
        p.hold(p.action(Phone.RIGHT), 1);
        p.press(p.action(Phone.FIRE));
        // A swing sets the box to state 1; eleven frames later it reaches 2 and its cell, row 16
        // column 10, holds 18, the value the ring test treats as walkable.
        assertEquals(1, p.canvas.sprites[box][p.canvas.spriteState]);
        p.frames(11);
        assertEquals(2, p.canvas.sprites[box][p.canvas.spriteState]);
        assertEquals(18, ((int[][]) p.get("mapCollision"))[16][10]);
    }

    @Test
    public void anOrdinaryBoxBrokenByASwingDropsAnItem() throws Exception {
        Phone p = Phone.newGame().goTo(8, 360, 40).calm(0);
        int box = p.rows(15).get(0);
        // 206 rolls 26 of 30, past the box's threshold of 20.
        p.set("random", new java.util.Random() {
            public int nextInt() { return 206; }
        });
        p.put(340, 80);
        p.hold(p.action(Phone.UP), 15);
        p.press(p.action(Phone.FIRE));
        assertEquals(1, p.canvas.sprites[box][p.canvas.spriteState]);
        p.until(() -> p.canvas.subState == 29, 12);
        // The map-8 box frees row 1 column 17 and, with the forced roll, puts item 1 in slot 0 by
        // subState 29, as FaultTest's drop case does.
        assertEquals(18, ((int[][]) p.get("mapCollision"))[1][17]);
        assertEquals(1, p.bag()[0]);
    }

    @Test
    public void fireAtASignpostNamesThePlaceItPointsTo() throws Exception {
        Phone p = Phone.newGame().goTo(1, 60, 80);
        p.hold(p.action(Phone.UP), 5);
        p.press(p.action(Phone.FIRE));
        assertEquals(14, p.canvas.subState);
        // The signpost shows subState 14 with destination 4 and hands control back after 21
        // frames.
        assertEquals(4, p.getInt("destinationId"));
        p.frames(21);
        assertEquals(3, p.canvas.subState);
    }

    @Test
    public void aWarpLoadsItsMapAtTheEntryPointAndShowsItsName() throws Exception {
        Phone p = Phone.newGame().goTo(2, 20, 140);
        p.hold(p.action(Phone.LEFT), 2);
        // Two frames left from (20, 140) cross the warp to map 1, entered at (360, 120).
        assertEquals(1, p.canvas.mapId);
        p.until(() -> p.canvas.subState == 8, 300);
        p.play();
        assertEquals(360, p.canvas.stats[p.canvas.statX]);
        assertEquals(120, p.canvas.stats[p.canvas.statY]);
    }

    @Test
    public void everyWalkableCellOfEachMapsOuterRingHoldsAWarp() throws Exception {
        Phone p = Phone.newGame();
        for(int n = 1; n <= 9; n++) {
            p.goTo(n, 180, 180);
            int[][] walls = (int[][]) p.get("mapCollision");
            java.util.Set<Integer> warps = new java.util.HashSet<Integer>();
            // A warp's key y + x / 20 matches r * 20 + c because warps sit on 20 px cells of a
            // 20-column grid: a warp at (0, 140) keys 140, row 7 column 0.
            for(int i : p.rows(17)) warps.add(p.canvas.sprites[i][p.canvas.spriteY] + p.canvas.sprites[i][p.canvas.spriteX] / 20);
            for(int r = 0; r < 20; r++) {
                for(int c = 0; c < 20; c++) {
                    if((r == 0 || r == 19 || c == 0 || c == 19) && walls[r][c] == 18) {
                        assertTrue("map " + n + " row " + r + " column " + c, warps.contains(r * 20 + c));
                    }
                }
            }
        }
    }

    @Test
    public void dyingBlinksShowsGameOverAndRestartsInTheTownKeepingLevelAndMoney() throws Exception {
        Phone p = Phone.newGame().goTo(2, 200, 200);
        int m = p.rows(0).get(0);
        p.canvas.stats[p.canvas.statMoney] = 777;
        p.canvas.stats[p.canvas.statLevel] = 6;
        ((int[]) p.get("bagItems"))[0] = 2;
        p.canvas.stats[p.canvas.statHp] = 1;
        p.put(p.canvas.sprites[m][p.canvas.spriteX] + 12, p.canvas.sprites[m][p.canvas.spriteY] + 4);
        p.canvas.sprites[m][p.canvas.spriteState] = 0;
        p.until(() -> p.canvas.stats[p.canvas.statState] == 8, 100);
        p.frames(1);
        assertEquals(9, p.canvas.stats[p.canvas.statState]);
        p.until(() -> p.canvas.subState == 41, 100);
        p.until(() -> p.canvas.subState == 0, 200);
        p.play();
        assertEquals(1, p.canvas.mapId);
        assertEquals(180, p.canvas.stats[p.canvas.statX]);
        assertEquals(777, p.canvas.stats[p.canvas.statMoney]);
        assertEquals(6, p.canvas.stats[p.canvas.statLevel]);
        // The restart keeps money and level, refills HP to 100 + 20 per level, 220 here, and
        // empties the bag.
        assertEquals(100 + 20 * 6, p.canvas.stats[p.canvas.statHp]);
        assertEquals(-1, ((int[]) p.get("bagItems"))[0]);
    }

    @Test
    public void theInGameMenuContinuesShowsHelpAndSavesToTheTitle() throws Exception {
        Phone p = Phone.newGame();
        p.press(Phone.LEFT_SOFT);
        assertEquals(4, p.canvas.screenState);
        assertEquals(1, p.canvas.menuMode);
        p.press(Phone.LEFT_SOFT);
        assertEquals(3, p.canvas.screenState);
        p.press(Phone.LEFT_SOFT);
        p.press(p.action(Phone.DOWN));
        p.press(Phone.LEFT_SOFT);
        assertEquals(5, p.canvas.screenState);
        p.press(Phone.RIGHT_SOFT);
        assertEquals(3, p.canvas.screenState);
        assertEquals(3, p.canvas.subState);
        p.press(Phone.LEFT_SOFT);
        // The same keys as before now reach save, which saveAndQuit needs two DOWNs for, so the
        // cursor keeps the place the help visit left it.
        p.press(p.action(Phone.DOWN));
        p.press(Phone.LEFT_SOFT);
        assertEquals(2, p.canvas.screenState);
    }

    static void saveAndQuit(Phone p) {
        p.press(Phone.LEFT_SOFT);
        p.press(p.action(Phone.DOWN));
        p.press(p.action(Phone.DOWN));
        p.press(Phone.LEFT_SOFT);
        // '0' then passes the screen-2 prompt that saving returns to, as toMenu does.
        p.press('0');
    }

    static void continueGame(Phone p) {
        p.set("mainMenuCursor", 1);
        p.press(Phone.LEFT_SOFT);
    }

    @Test
    public void saveAndQuitThenContinueResumesInTheTownAlsoInAFreshMidlet() throws Exception {
        Phone p = Phone.newGame().goTo(3, 360, 280);
        p.canvas.stats[p.canvas.statMoney] = 1234;
        ((int[]) p.get("bagItems"))[0] = 3;
        saveAndQuit(p);
        // The second Phone is a new MIDlet on the same in-memory record store, so the save must
        // outlive the first MIDlet.
        for(Phone q : new Phone[] {p, new Phone().toMenu()}) {
            continueGame(q);
            q.play();
            assertEquals(1, q.canvas.mapId);
            assertEquals(180, q.canvas.stats[q.canvas.statX]);
            assertEquals(1234, q.canvas.stats[q.canvas.statMoney]);
            assertEquals(3, ((int[]) q.get("bagItems"))[0]);
        }
        Phone fresh = Phone.withoutSave().toMenu();
        continueGame(fresh);
        // With no save, continue starts the story: subState 5 on map 0.
        assertEquals(5, fresh.canvas.subState);
        assertEquals(0, fresh.canvas.mapId);
    }
}
