/*
 * Starts the MIDlet, picks exit on the title menu, and checks that the host has destroyed that
 * MIDlet's context and no longer shows its game canvas.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: exit from the title menu ends the MIDlet in its host. */
public class ExitTest {

    @Test
    public void exitOnTheMenuEndsTheMidlet() {
        Phone.start();
        // Taken before the exit, since afterwards the current MIDlet is the host's launcher.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.exitFromMenu();
        assertNull("the MIDlet's context is destroyed", MIDletBridge.getMIDletContext(midlet));
        assertNotSame(Phone.canvas, Phone.current());
    }
}
