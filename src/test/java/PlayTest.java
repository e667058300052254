/*
 * Plays stage one with real keys and commands on one MIDlet kept for the whole class. Each test
 * first reaches play through inPlay or the title menu. It may then use quietStep and event-thread
 * writes to put the runner in a known place before acting. It reads the outcome from the canvas's
 * fields, its soft keys and its media player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 6, 7, 8, 13 and 14: the stage intro, play, the pause commands, a host restart, music. */
public class PlayTest {

    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    private static void inPlay() {
        // Only unpaused play on screenState 2 is reused; otherwise the test goes back through the
        // menu and the seven-second intro.
        if (Phone.get("screenState") != 2 || Phone.get("paused") == 1) {
            Phone.toMenu();
            Phone.startPlay();
        }
    }

    @Test
    public void stageIntroShowsStageOneForAboutSevenSeconds() {
        Phone.toMenu();
        Phone.key(Phone.FIRE);
        Phone.waitField("screenState", 1, 2000);
        // The intro is timed from when polling first sees it, so the range of 6 to 8.5 s leaves
        // room on both sides.
        long shown = System.currentTimeMillis();
        assertEquals(1, Phone.get("stage"));
        assertEquals(0, Phone.get("score"));
        Phone.waitField("screenState", 2, 9000);
        long took = System.currentTimeMillis() - shown;
        assertTrue("intro took " + took + " ms", took > 6000 && took < 8500);
        Phone.waitField("phase", 116, 1000);
        assertTrue("the pause command", Phone.showsCommand(0));
    }

    @Test
    public void playMovesTheRunnerCountsDownAndScoresAPickup() {
        inPlay();
        Phone.quietStep();
        Phone.atomically(() -> Phone.set("playerX", 76));
        Phone.press(Phone.LEFT);
        Phone.waitFor("the left edge", () -> Phone.get("playerX") <= 5, 3000);
        Phone.release(Phone.LEFT);
        // The left edge is waited for with <= and then required to be exactly 5, so the frame
        // after release puts the runner back at the edge; 134 is the right edge, checked the same
        // way.
        Phone.waitField("playerX", 5, 1000);

        Phone.quietStep();
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the right edge", () -> Phone.get("playerX") >= 134, 5000);
        Phone.release(Phone.RIGHT);
        Phone.waitField("playerX", 134, 1000);

        int timer = Phone.get("timer");
        // The timer ticks about once a second: 3.1 s gives 3 ticks, and the range of 2 to 4 allows
        // for where in a tick the wait began.
        Phone.sleep(3100);
        int dropped = timer - Phone.get("timer");
        assertTrue("timer dropped " + dropped + " in 3.1 s", dropped >= 2 && dropped <= 4);

        Phone.quietStep();
        Phone.waitField("canAttack", 1, 1000);
        Phone.keyUntil(Phone.FIRE, "attacking", 1);
        Phone.waitField("attacking", 0, 2000);

        Phone.quietStep();
        // The gauge fills by itself; holding DOWN drains it, and after release it climbs back to
        // 14.
        Phone.waitFor("a full gauge", () -> Phone.get("jumpHeight") >= 11, 3000);
        Phone.press(Phone.DOWN);
        Phone.waitFor("a lowered gauge", () -> Phone.get("jumpHeight") <= 2, 2000);
        Phone.release(Phone.DOWN);
        Phone.waitField("jumpHeight", 14, 4000);

        int[] before = new int[1];
        Phone.quietStep();
        // Type 5 is placed in the current pattern with the runner at x 130, and it must be caught
        // for 600 points, the worth RulesTest gives type 5.
        Phone.atomically(() -> {
            ((byte[]) Phone.obj("currentPattern"))[2] = 5;
            Phone.set("spriteIndex", 3);
            Phone.set("playerX", 130);
            before[0] = Phone.get("score");
        });
        Phone.waitFor("the pickup's 600", () -> Phone.get("score") == before[0] + 600, 4000);
    }

    @Test
    public void pauseFreezesPlayContinueResumesAndExitReturnsToTheMenu() {
        inPlay();
        Player music = Phone.player();
        Phone.command(0);
        assertEquals(1, Phone.get("paused"));
        // A stopped JSR-135 player falls back to PREFETCHED, so pause stops the music, and
        // continue restarts that same player.
        assertEquals(Player.PREFETCHED, music.getState());
        assertFalse(Phone.showsCommand(0));
        assertTrue(Phone.showsCommand(1) && Phone.showsCommand(2));
        int timer = Phone.get("timer");
        int spriteIndex = Phone.get("spriteIndex");
        Phone.sleep(1500);
        assertEquals(timer, Phone.get("timer"));
        assertEquals(spriteIndex, Phone.get("spriteIndex"));

        Phone.command(1);
        assertEquals(0, Phone.get("paused"));
        assertEquals(Player.STARTED, music.getState());
        assertTrue(Phone.showsCommand(0));
        assertFalse(Phone.showsCommand(1) || Phone.showsCommand(2));
        Phone.waitFor("the timer running again", () -> Phone.get("timer") < timer, 2500);

        Phone.command(0);
        Phone.command(2);
        Phone.waitField("phase", 112, 2000);
        assertEquals(0, Phone.get("screenState"));
        assertEquals(Player.CLOSED, music.getState());
        assertFalse(Phone.showsCommand(0) || Phone.showsCommand(1) || Phone.showsCommand(2));
    }

    @Test
    public void hostRestartDropsHeldKeysAndKeepsOneFrameThread() throws Exception {
        inPlay();
        Phone.quietStep();
        Phone.atomically(() -> Phone.set("playerX", 30));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("running right", () -> Phone.get("playerX") > 40, 1000);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // The host sends pause and start while the emulator still has RIGHT held.
        host.pauseApp();
        host.startApp();
        Phone.waitFor("the game canvas back", () -> Phone.current() == Phone.canvas, 2000);
        Phone.sleep(300);
        // After the canvas is back, two readings taken 600 ms apart must match: the held bit was
        // dropped and nothing pressed the key again.
        int x = Phone.get("playerX");
        Phone.sleep(600);
        assertEquals("held right dropped", x, Phone.get("playerX"));
        Phone.release(Phone.RIGHT);
        // Counts the threads whose frame just above the bottom one is GameCanvas.run, which are
        // the threads running the canvas as their Runnable; after the restart exactly one may
        // remain.
        long frameThreads = Thread.getAllStackTraces().values().stream()
                .filter(stack -> stack.length > 1 && stack[stack.length - 2].toString().contains("GameCanvas.run"))
                .count();
        assertEquals(1, frameThreads);
    }

    @Test
    public void eachScreenPlaysItsMidiFileThroughTheMediaPlayer() {
        Phone.toMenu();
        Phone.key(Phone.FIRE);
        // Tick lengths tell the files apart: 384 is start.mid during the intro, which must close
        // on its own within four seconds, and 96 is stage.mid once play begins.
        Phone.waitFor("start.mid", () -> Phone.music() == 384 && Phone.player().getState() == Player.STARTED, 2000);
        Player intro = Phone.player();
        Phone.waitFor("start.mid's end", () -> intro.getState() == Player.CLOSED, 4000);
        Phone.waitFor("stage.mid", () -> Phone.music() == 96 && Phone.player().getState() == Player.STARTED, 9000);
        Phone.sleep(1600);
        assertEquals("stage.mid loops", Player.STARTED, Phone.player().getState());
    }
}
