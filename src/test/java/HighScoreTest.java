/*
 * Saves a high score on an emptied store through play, pause and exit, and checks the record's
 * bytes. It then relaunches the MIDlet and waits for the saved value to appear in highScore once
 * the stage intro shows.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 12: the high score kept in record store "Nanji", across a restart of the MIDlet. */
public class HighScoreTest {

    @Test
    public void highScoreIsSavedAsScoreOverTenAndReadAfterARestart() {
        Phone.start();
        Phone.deleteStore();
        Phone.startPlay();
        Phone.atomically(() -> Phone.set("score", 7770));
        Phone.command(0);
        Phone.command(2);
        Phone.waitField("phase", 112, 2000);
        // 0x03 * 256 + 0x09 = 777, which is the score of 7770 divided by ten.
        assertArrayEquals("777 saved, low byte first", new byte[] { 0x09, 0x03 }, Phone.stored());

        Phone.exitFromMenu();
        Phone.launchAgain();
        Phone.key(Phone.FIRE);
        Phone.waitField("screenState", 1, 2000);
        Phone.waitField("highScore", 777, 1000);
    }
}
