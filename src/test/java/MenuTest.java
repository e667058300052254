/*
 * Works the title menu through key presses on a single MIDlet shared by the whole class, and puts
 * the cursor back at row 1, column 1 before each test. Row 2, column 1 opens the help page (phase
 * 113) and row 1, column 2 opens the sound page (115). Fire on either page returns to the menu
 * (112).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 4: start and loading, the title menu, the help page and the sound page. */
public class MenuTest {

    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    @Before
    public void atTitleMenu() {
        // Five seconds are allowed, since an earlier test may still be leaving a page or a stage.
        Phone.waitField("phase", 112, 5000);
        Phone.atomically(() -> {
            Phone.set("menuRow", 1);
            Phone.set("menuColumn", 1);
        });
    }

    @Test
    public void startPreloadsEveryImageThenShowsTheMenu() {
        assertEquals("the loading bar's last step", 7, ((int[]) Phone.obj("flags"))[18]);
        assertEquals(0, Phone.get("loading"));
        Image[] sprites = (Image[]) Phone.obj("sprites");
        for (int i = 0; i <= 90; i++) {
            // The three indices the loading bar used are expected to be empty once loading is
            // over; every other index up to 90 must hold an image.
            if (i == 76 || i == 77 || i == 81) {
                assertNull("loading-bar image dropped: " + i, sprites[i]);
            } else {
                assertNotNull("image " + i, sprites[i]);
            }
        }
    }

    @Test
    public void menuGridMovesTheCursorAndOpensEachPage() {
        Phone.keyUntil(Phone.DOWN, "menuRow", 2);
        Phone.keyUntil(Phone.UP, "menuRow", 1);
        Phone.keyUntil(Phone.RIGHT, "menuColumn", 2);
        Phone.keyUntil(Phone.LEFT, "menuColumn", 1);

        Phone.keyUntil(Phone.DOWN, "menuRow", 2);
        Phone.keyUntil(Phone.FIRE, "phase", 113);
        Phone.keyUntil(Phone.FIRE, "phase", 112);

        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        Phone.waitFor("row 1, column 2", () -> Phone.get("menuRow") == 1 && Phone.get("menuColumn") == 2, 1000);
        Phone.keyUntil(Phone.FIRE, "phase", 115);
        Phone.key(Phone.DOWN);
        Phone.keyUntil(Phone.FIRE, "phase", 112);
        assertEquals(0, Phone.get("screenState"));
    }

    @Test
    public void helpPageScrollsWhileHeldWithinItsLimits() {
        Phone.atomically(() -> Phone.set("menuRow", 2));
        Phone.keyUntil(Phone.FIRE, "phase", 113);
        Phone.press(Phone.DOWN);
        Phone.waitFor("scrolled down", () -> Phone.get("helpScroll") > 0, 1000);
        // Holding DOWN scrolls in steps of ten.
        assertEquals(0, Phone.get("helpScroll") % 10);
        Phone.waitField("helpScroll", 80, 3000);
        // The key is still held for 600 ms after the value reaches 80, so 80 is the most
        // helpScroll reaches; the check below makes 0 the least in the same way.
        Phone.sleep(600);
        assertEquals(80, Phone.get("helpScroll"));
        Phone.release(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.waitField("helpScroll", 0, 3000);
        Phone.sleep(600);
        assertEquals(0, Phone.get("helpScroll"));
        Phone.release(Phone.UP);
        Phone.keyUntil(Phone.FIRE, "phase", 112);
    }

    @Test
    public void soundPageTurnsMusicOffSoNoPlayerIsMade() {
        Phone.atomically(() -> Phone.set("menuColumn", 2));
        Phone.keyUntil(Phone.FIRE, "phase", 115);
        // Fire on the first sound item switches musicVolume between 0 and 90, and three presses
        // leave it at 0.
        Phone.keyUntil(Phone.FIRE, "musicVolume", 0);
        Phone.keyUntil(Phone.FIRE, "musicVolume", 90);
        Phone.keyUntil(Phone.FIRE, "musicVolume", 0);
        Phone.keyUntil(Phone.DOWN, "soundSelect", 2);
        Phone.keyUntil(Phone.FIRE, "phase", 112);

        Phone.startPlay();
        // Pause, continue and a second of play come before exit, so a player has every chance to
        // be made while music is off.
        Phone.command(0);
        Phone.command(1);
        Phone.sleep(1000);
        Phone.command(2);
        Phone.waitField("phase", 112, 2000);
        assertNull(Phone.player());
    }
}
