package phone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The test helper: starts a game of the suite the way MicroEmulator does (headless, record stores
 * in memory, the suite's JAD, the handset stand-in on the class path), sends keys and reads what
 * the game computed.
 */
public final class Phone {

    private static Common common;

    private Phone() {
    }

    /**
     * Opens the suite's launcher (once per test JVM), closing a running MIDlet first, and launches
     * the MIDlet listed as name.
     */
    public static MIDlet launch(String name) throws Exception {
        if (common == null) {
            Headless headless = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            common = (Common) emulator.get(headless);
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            params.add("--appclassloader");
            params.add("relaxed");
            params.add(System.getProperty("suite.jad"));
            common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
            common.initMIDlet(false);
        }
        if (MIDletBridge.getCurrentMIDlet() != common.getLauncher()) {
            close();
        }
        waitFor(() -> current() instanceof javax.microedition.lcdui.List);
        javax.microedition.lcdui.List launcher = (javax.microedition.lcdui.List) current();
        int index = 0;
        while (!launcher.getString(index).equals(name)) {
            index++;
        }
        launcher.setSelectedIndex(index, true);
        // Selected in the launcher's own context, as on the emulator's event thread; otherwise the
        // reopened JAD brings a fresh launcher and its first entry starts.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(common.getLauncher()));
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, launcher);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Closes the running MIDlet and returns to the launcher, as the emulator's "Close MIDlet". */
    public static void close() throws Exception {
        Method startLauncher = Common.class.getDeclaredMethod("startLauncher", MIDletContext.class);
        startLauncher.setAccessible(true);
        startLauncher.invoke(common, MIDletBridge.getMIDletContext());
    }

    /** The running MIDlet's display; null while one MIDlet ends and the launcher is not yet back. */
    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The shown screen; null while one MIDlet ends and the launcher is not yet back. */
    public static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Whether a screen is shown and its class is the one named className. */
    public static boolean showing(String className) {
        Displayable current = current();
        return current != null && current.getClass().getName().equals(className);
    }

    /**
     * Presses and releases a key on the same display (the press may end the MIDlet), each handed to the game by the
     * display's event thread before the test goes on, and giving the game time to see it.
     */
    public static void key(int keyCode) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        settle();
        Thread.sleep(60);
        display.keyReleased(keyCode);
        settle();
        Thread.sleep(60);
    }

    /**
     * Waits until the display's event thread has run what was queued before (keys, screen changes), or the display
     * is gone.
     */
    public static void settle() throws Exception {
        onEventThread(() -> {
        });
    }

    /** Runs the task on the display's event thread, after what was queued before, and waits for it. */
    private static void onEventThread(Runnable task) throws Exception {
        DisplayAccess display = display();
        if (display == null) {
            return;
        }
        CountDownLatch ran = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            task.run();
            ran.countDown();
        });
        for (int i = 0; i < 600 && !ran.await(50, TimeUnit.MILLISECONDS) && display() == display; i++) {
        }
    }

    /** Waits up to thirty seconds for the condition; false when it never held. */
    public static boolean waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Paints the current screen on the display's event thread, where the game's own frames are painted, and returns
     * its pixels (0xRRGGBB), row by row.
     */
    public static int[] screen(int width, int height) throws Exception {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        DisplayAccess display = display();
        onEventThread(() -> display.paint(g));
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** A field of the object, or of the class when target is a Class, read as the game left it. */
    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    /** Sets a field of the object, or of the class when target is a Class, as the game's own code would. */
    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** A class of the running suite, loaded by the emulator's MIDlet class loader. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }
}
