import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, with the canvas's own frame loop stopped:
 * the tests press keys and paint frames on an offscreen 176x208 image themselves.
 */
public class Phone {
    static {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "KillDemon_Demo"});
            }
        }).start();
        try {
            for(int i = 0; MIDletBridge.getCurrentMIDlet() == null; i++) {
                if(i == 1000) throw new IllegalStateException("the MIDlet did not start");
                Thread.sleep(10);
            }
            stopLoop((KillDemonCanvas) field(MIDletBridge.getCurrentMIDlet(), "canvas"));
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final KillDemon_Demo midlet;
    public final KillDemonCanvas canvas;
    public final Image screen = Image.createImage(176, 208);
    public final Graphics g = screen.getGraphics();

    /** A fresh MIDlet, started as the host starts it, on the record store the earlier ones left. */
    public Phone() {
        midlet = new KillDemon_Demo();
        canvas = (KillDemonCanvas) field(midlet, "canvas");
        stopLoop(canvas);
        midlet.startApp();
    }

    /** A fresh MIDlet with no saved game. */
    public static Phone withoutSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("rs112");
        } catch(Exception e) { }
        return new Phone();
    }

    static void stopLoop(KillDemonCanvas c) {
        Thread loop = c.gameThread;
        c.gameThread = null;
        try {
            loop.join();
        } catch(InterruptedException e) { }
    }

    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String name) { return field(canvas, name); }

    public int getInt(String name) { return ((Integer) get(name)).intValue(); }

    public void set(String name, Object value) {
        try {
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(canvas, value);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void frames(int n) {
        for(int i = 0; i < n; i++) canvas.paint(g);
    }

    /** Paints frames until the condition holds, failing after max frames. */
    public void until(java.util.function.BooleanSupplier done, int max) {
        for(int i = 0; !done.getAsBoolean(); i++) {
            if(i == max) throw new AssertionError("not reached in " + max + " frames");
            canvas.paint(g);
        }
    }

    /** Key code of a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    public int action(int gameAction) { return canvas.getKeyCode(gameAction); }

    /** Presses and releases a key with one frame between. */
    public void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.paint(g);
        canvas.keyReleased(keyCode);
    }

    public void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    public int pixel(int x, int y) {
        int rgb[] = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the MIDlet's start to the main menu. */
    public Phone toMenu() {
        until(() -> canvas.screenState == 2, 60);
        press('0');
        return this;
    }

    /** From a fresh MIDlet with no saved game through 开始游戏, skipping the story, to play in the town. */
    public static Phone newGame() throws Exception {
        Phone p = withoutSave().toMenu();
        p.press(LEFT_SOFT);
        p.press(LEFT_SOFT);
        return p.play();
    }

    /** Paints until play runs with input open: the map loaded and its name shown. */
    public Phone play() {
        until(() -> canvas.screenState == 3 && canvas.subState == 3 && !((Boolean) get("mapLoaded")).booleanValue(), 300);
        return this;
    }

    /** Loads map n with the hero at (x, y) through the game's own load path, as a warp does. */
    public Phone goTo(int n, int x, int y) {
        canvas.mapId = n;
        canvas.stats[canvas.statX] = x;
        canvas.stats[canvas.statY] = y;
        canvas.subState = 0;
        return play();
    }

    /**
     * Moves the hero on the current map, with its sprite row as walking leaves it, and paints two
     * frames: the camera follows on the first, the sprites on screen are sorted on the second.
     */
    public void put(int x, int y) {
        canvas.stats[canvas.statX] = x;
        canvas.stats[canvas.statY] = y;
        canvas.sprites[0][canvas.spriteX] = x;
        canvas.sprites[0][canvas.spriteY] = y;
        frames(2);
    }

    /** Stands below the NPC or object in sprite row n, facing up at it, and presses FIRE. */
    public void fireAt(int n) {
        int c = (canvas.sprites[n][canvas.spriteX] + 2) / 20, r = (canvas.sprites[n][canvas.spriteY] + 8) / 20;
        put(c * 20, r * 20 + 4);
        hold(action(UP), 1);
        press(action(FIRE));
    }

    /** Paints until a script hands control back to play, pressing FIRE through its dialogues. */
    public void finishScript() {
        for(int i = 0; canvas.subState != 3; i++) {
            if(i == 500) throw new AssertionError("the script did not end");
            if(canvas.subState == 31) canvas.keyPressed(action(FIRE));
            canvas.paint(g);
            canvas.keyReleased(action(FIRE));
        }
    }

    public int[] bag() { return (int[]) get("bagItems"); }

    /** Stills every monster of the current map but sprite row m, so none walks into a test's way. */
    public Phone calm(int m) {
        for(int i = 1; i < getInt("spriteStart"); i++) {
            if(i != m && canvas.sprites[i][canvas.spriteType] <= 5) canvas.sprites[i][canvas.spriteState] = 10;
        }
        return this;
    }

    /** Sprite rows of the current map holding the given sprite type, in row order. */
    public java.util.List<Integer> rows(int type) {
        java.util.List<Integer> found = new java.util.ArrayList<Integer>();
        for(int i = 1; i < getInt("spriteStart"); i++) {
            if(canvas.sprites[i][canvas.spriteType] == type) found.add(i);
        }
        return found;
    }

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
        RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
