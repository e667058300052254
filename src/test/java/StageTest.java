/*
 * Drives the running game through Phone, setting its fields to jump straight to the last step of a
 * stage or the last second of the timer, then waiting for screen states, music and score to
 * follow. The MIDlet starts once for the class, and every test first returns to the menu, so each
 * test starts play afresh from the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10 and 11: stage clear, time up and the final results after stage 10. */
public class StageTest {

    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    /** Play on stage 1, with the last step of the stage running and no obstacle in it. */
    private static void onLastStep(int stage, int maxSteps) {
        Phone.toMenu();
        Phone.startPlay();
        Phone.quietStep();
        // All three fields change in one call, so the game never runs with a step beyond an old
        // maxSteps; with step at maxSteps - 1, the next step ends the stage.
        Phone.atomically(() -> {
            Phone.set("stage", stage);
            Phone.set("maxSteps", maxSteps);
            Phone.set("step", maxSteps - 1);
        });
    }

    private static void waitForMusic(String name, long ticks) {
        // A match needs both the expected length in ticks and a started player, so a track that is
        // loaded but not yet playing does not count.
        Phone.waitFor(name, () -> Phone.music() == ticks && Phone.player().getState() == Player.STARTED, 3000);
    }

    @Test
    public void stageClearTurnsTheTimerIntoPointsThenOpensStageTwo() {
        onLastStep(1, 26);
        int[] before = new int[1];
        Phone.waitField("screenState", 3, 6000);
        Phone.atomically(() -> {
            // Setting the timer once the clear screen shows gives the countdown a known start, 40.
            Phone.set("timer", 40);
            before[0] = Phone.get("score");
        });
        waitForMusic("clear.mid", 192);
        Phone.waitField("reachedGoal", 1, 4000);
        assertTrue("walked up", Phone.get("playerY") < 93);
        Phone.waitField("phase", 130, 4000);
        Phone.waitFor("the countdown", () -> Phone.get("timer") < 40, 1000);
        // Each timer unit counted down adds 10 points: from 40 to 35, for example, adds 50.
        Phone.atomically(() -> assertEquals(before[0] + 10 * (40 - Phone.get("timer")), Phone.get("score")));
        Phone.press(Phone.FIRE);
        // FIRE skips the countdown, so all 40 units give 10 × 40 = 400 at once.
        assertEquals("the rest of the timer at once", before[0] + 400, Phone.get("score"));
        Phone.release(Phone.FIRE);

        Phone.waitField("screenState", 1, 1000);
        assertEquals(2, Phone.get("stage"));
        assertEquals(115, Phone.get("timer"));
        assertEquals(26, Phone.get("maxSteps"));
        assertEquals(0, Phone.get("bgSprite"));
        assertEquals(0, Phone.get("step"));
    }

    @Test
    public void timeUpShowsItsScreenThenTheTitleMenu() {
        Phone.toMenu();
        Phone.startPlay();
        Phone.atomically(() -> Phone.set("timer", 1));
        Phone.waitField("screenState", 4, 2000);
        assertFalse("the pause command", Phone.showsCommand(0));
        waitForMusic("over.mid", 288);
        Phone.waitFor("the title menu", () -> Phone.get("screenState") == 0 && Phone.get("phase") == 112, 10000);
    }

    @Test
    public void finalResultsShowEachStageThenTheTitleMenu() {
        onLastStep(10, 20);
        Phone.atomically(() -> Phone.set("score", 43210));
        Phone.waitField("screenState", 3, 6000);
        Phone.atomically(() -> Phone.set("timer", 3));
        Phone.waitField("screenState", 5, 8000);
        long shown = System.currentTimeMillis();
        waitForMusic("fast.mid", 480);
        Player music = Phone.player();
        // 43210 plus 3 timer units at 10 points each gives 43240.
        assertEquals(43240, Phone.get("score"));
        // 43240 / 10 = 4324 = 0x10E4, stored as E4 then 10.
        assertArrayEquals("4324 saved, low byte first", new byte[] { (byte) 0xE4, 0x10 }, Phone.stored());
        assertEquals(1, Phone.get("resultsStage"));
        Phone.waitField("resultsStage", 2, 3000);
        long took = System.currentTimeMillis() - shown;
        // Each stage result stays up about two seconds; the window allows 600 ms either way.
        assertTrue("stage 1 shown " + took + " ms", took > 1400 && took < 2600);
        // Jumping to stage 10 ends the results early, and the music player is then expected
        // closed.
        Phone.atomically(() -> Phone.set("resultsStage", 10));
        Phone.waitFor("the title menu", () -> Phone.get("screenState") == 0 && Phone.get("phase") == 112, 4000);
        assertEquals(Player.CLOSED, music.getState());
    }
}
