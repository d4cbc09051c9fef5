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

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
        RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
