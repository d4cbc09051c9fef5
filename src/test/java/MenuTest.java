/*
 * Walks the title sequence, the main menu, its help and about screens, exit and pause by calling
 * the canvas's key and paint methods, then compares screenState, scrollY, the menu cursor and
 * sampled screen pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4 and 20: start, main menu, help and about, exit, pause. */
public class MenuTest {

    @Test
    public void startShowsLoadingTitleThenPromptAndAnyKeyOpensTheMenu() throws Exception {
        Phone p = Phone.withoutSave();
        // Screen 9 paints a white frame, screen 1 then holds through 30 more frames and gives way
        // to prompt screen 2 on the next; any key opens menu mode 0 on screen 4.
        assertEquals(9, p.canvas.screenState);
        p.frames(1);
        assertEquals(0xFFFFFF, p.pixel(1, 1));
        p.frames(1);
        assertEquals(1, p.canvas.screenState);
        p.frames(30);
        assertEquals(1, p.canvas.screenState);
        p.frames(1);
        assertEquals(2, p.canvas.screenState);
        p.frames(1);
        p.canvas.keyPressed(p.action(Phone.DOWN));
        assertEquals(4, p.canvas.screenState);
        assertEquals(0, p.canvas.menuMode);
    }

    @Test
    public void leftAndRightStopAtTheEndsAndTheArrowsChange() throws Exception {
        Phone p = new Phone().toMenu();
        int lit, dim;
        p.frames(1);
        lit = p.pixel(125, 183);
        dim = p.pixel(45, 183);
        assertNotEquals(lit, dim);
        // Six RIGHTs from 0 stop at the last index, 4; the arrow pixels at x 45 and 125 swap
        // between the lit and dim colours at each end and are both lit in between.
        for(int i = 0; i < 6; i++) p.press(p.action(Phone.RIGHT));
        assertEquals(4, p.getInt("mainMenuCursor"));
        assertEquals(lit, p.pixel(45, 183));
        assertEquals(dim, p.pixel(125, 183));
        p.press(p.action(Phone.LEFT));
        assertEquals(3, p.getInt("mainMenuCursor"));
        assertEquals(lit, p.pixel(45, 183));
        assertEquals(lit, p.pixel(125, 183));
        p.press(Phone.LEFT_SOFT);
        assertEquals(8, p.canvas.screenState);
    }

    @Test
    public void helpAndAboutScrollBetweenTheirLimitsAndTheRightSoftKeyGoesBack() throws Exception {
        Phone p = new Phone().toMenu();
        int fh = KillDemonCanvas.fontHeight;
        for(int[] screen : new int[][] {{2, 5, -18}, {3, 8, -14}}) {
            p.set("mainMenuCursor", screen[0]);
            p.press(Phone.LEFT_SOFT);
            assertEquals(screen[1], p.canvas.screenState);
            p.press(p.action(Phone.UP));
            assertEquals(20, p.canvas.scrollY);
            int lowest = 20;
            while(lowest > screen[2] * fh + 208) lowest -= fh;
            for(int i = 0; i < 40; i++) p.press(p.action(Phone.DOWN));
            assertEquals(lowest, p.canvas.scrollY);
            p.press(p.action(Phone.UP));
            // One UP moves back a line, or stays at 20 when the text never scrolled.
            assertEquals(lowest < 20 ? lowest + fh : 20, p.canvas.scrollY);
            p.press(Phone.RIGHT_SOFT);
            assertEquals(4, p.canvas.screenState);
            assertEquals(20, p.canvas.scrollY);
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone p = new Phone().toMenu();
        // Four RIGHTs reach cursor 4, the entry that LEFT_SOFT ends the MIDlet from.
        for(int i = 0; i < 4; i++) p.press(p.action(Phone.RIGHT));
        assertSame(p.midlet, MIDletBridge.getCurrentMIDlet());
        p.canvas.keyPressed(Phone.LEFT_SOFT);
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hidingPausesAndHashResumesTheSameScreen() throws Exception {
        Phone p = new Phone().toMenu();
        p.set("mainMenuCursor", 2);
        p.press(Phone.LEFT_SOFT);
        p.canvas.hideNotify();
        p.frames(1);
        assertEquals(13, p.canvas.screenState);
        // The pause screen paints black and ignores other keys; only '#' brings back help, screen
        // 5.
        assertEquals(0, p.pixel(2, 2));
        p.press(p.action(Phone.DOWN));
        p.press('5');
        assertEquals(13, p.canvas.screenState);
        p.press('#');
        assertEquals(5, p.canvas.screenState);
    }
}
