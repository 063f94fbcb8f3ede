/*
 * Starts MicroEmulator's window (org.microemu.app.Main) for the suite; part of the handset's
 * stand-in, not of the games. Starting a launcher entry makes MicroEmulator 2.0.4 reopen the JAD
 * (so that each start gets fresh classes) and ask the thread that handles the launcher's command
 * for its MIDlet context; the launcher's own event thread has none, so a fresh launcher was built
 * and its first entry started, whichever game was chosen. Here threads started while the
 * launcher's context is current, such as its event thread, inherit that context.
 */
package emulator;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Main;

public class Start {

    public static void main(String[] args) throws Exception {
        Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
        contexts.setAccessible(true);
        contexts.set(null, new InheritableThreadLocal() {
            protected Object childValue(Object parent) {
                return parent != null && ((MIDletContext) parent).isLauncher() ? parent : null;
            }
        });
        Main.main(args);
    }
}
