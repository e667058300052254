/*
 * Calls the canvas's rule methods directly, with the fields they read set by hand, and pins each
 * rule at its edges: one position just inside a limit and one just outside, or one expected
 * outcome per case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play, the stage end and the high score rest on, called on the canvas that the
 * MIDlet made. Each check runs on the event thread between two frames, from the title menu, and
 * puts the menu back before the next frame.
 */
public class RulesTest {

    @BeforeClass
    public static void startMidlet() {
        Phone.start();
    }

    private static void atMenuAfter(Runnable rules) {
        Phone.atomically(() -> {
            rules.run();
            Phone.call("resetGame");
            Phone.set("phase", 112);
            Phone.set("paused", 0);
            Phone.setInput(0);
        });
    }

    private static int collide(int x, int y, int width, int height, int mode) {
        return ((Number) Phone.call("checkCollision", x, y, width, height, mode)).intValue();
    }

    private static boolean catches(int x, int y, int width, int height, int type) {
        return (Boolean) Phone.call("checkHit", x, y, width, height, type);
    }

    @Test
    public void checkCollisionPushesStaggersOrDropsAndMisses() {
        atMenuAfter(() -> {
            // The player point is (30 + 17, 127 + 35) = (47, 162).
            Phone.set("playerX", 30);
            Phone.set("playerY", 127);
            // In mode 1 the box's centre is x + 19. Centre 42 lies left of the player at 47 and
            // gives 1, centre 52 lies right and gives 2, and a centre level with the player also
            // gives 2.
            assertEquals("right of centre", 1, collide(23, 151, 39, 11, 1));
            assertEquals("left of centre", 2, collide(33, 151, 39, 11, 1));
            assertEquals("on centre", 2, collide(28, 151, 39, 11, 1));
            // This is the sideways reach: centre 28 is 19 from the player and collides, while
            // centre 27 is 20 away and misses.
            assertEquals(1, collide(9, 151, 39, 11, 1));
            assertEquals("20 to the side", 0, collide(8, 151, 39, 11, 1));
            // A box bottom at 152, ten above the player point, misses in mode 1, while mode 3
            // still meets a bottom at 153.
            assertEquals("10 above", 0, collide(23, 141, 39, 11, 1));
            assertEquals(1, collide(23, 142, 39, 11, 3));

            // Mode 2: a 102-wide target centred on x + 51; its x is -4 - diffX.
            assertEquals(1, collide(-34, 143, 102, 19, 2));
            // With diffX = -4 - x, values of 30 and 29 give 1, 28 down to -28 give 3, and -29
            // gives 2; 51 still gives 1 and 52 gives 0.
            assertEquals(1, collide(-33, 143, 102, 19, 2));
            assertEquals(3, collide(-32, 143, 102, 19, 2));
            assertEquals(3, collide(24, 143, 102, 19, 2));
            assertEquals(2, collide(25, 143, 102, 19, 2));
            assertEquals(1, collide(-55, 143, 102, 19, 2));
            assertEquals(0, collide(-56, 143, 102, 19, 2));
            // A bottom at 150, twelve above the player point, misses even with diffX at 0.
            assertEquals(0, collide(-4, 131, 102, 19, 2));

            // Mode 4: the lane comes from playerX and must hold type 4.
            Phone.set("leftType", 4);
            Phone.set("middleType", 4);
            Phone.set("rightType", 4);
            // Each pair is a playerX and its lane: lane 1 up to x 48, none from 49 to 57, lane 2
            // from 58 to 96, none from 97 to 104, and lane 3 from 105. Mode 4 returns 4 and sets
            // fallingLane only inside a lane.
            int[][] lanes = { { 48, 1 }, { 49, 0 }, { 57, 0 }, { 58, 2 }, { 96, 2 }, { 97, 0 }, { 104, 0 }, { 105, 3 } };
            for (int[] lane : lanes) {
                Phone.set("playerX", lane[0]);
                Phone.set("fallingLane", 0);
                assertEquals("x " + lane[0], lane[1] == 0 ? 0 : 4, collide(0, 151, 39, 11, 4));
                assertEquals("lane at x " + lane[0], lane[1], Phone.get("fallingLane"));
            }
            // playerX is still 105 from the last pair, so both checks use lane 3, which reads
            // rightType; a bottom at 149 is 13 above the player.
            assertEquals("13 above", 0, collide(0, 138, 39, 11, 4));
            Phone.set("rightType", 3);
            assertEquals("not a type-4 lane", 0, collide(0, 151, 39, 11, 4));
        });
    }

    @Test
    public void checkHitCatchesPickupsNearThePlayerAndTypeEightAtAnyHeight() {
        atMenuAfter(() -> {
            // The player centre is (47, 153); a 16 x 22 target at (39 - dx, 142 - dy).
            Phone.set("playerX", 30);
            Phone.set("playerY", 127);
            Phone.set("step", 1);
            for (int type = 5; type <= 7; type++) {
                // Types 5 to 7 catch at dx 19, dy 16 and miss at dx 20 or at dy 17.
                assertTrue(catches(20, 126, 16, 22, type));
                assertFalse(catches(19, 142, 16, 22, type));
                assertFalse(catches(39, 125, 16, 22, type));
            }
            // For type 8, x 24 catches with the target 100 higher than at x 23, which misses even
            // when level with the player.
            assertTrue("type 8 ignores y", catches(24, 46, 14, 14, 8));
            assertFalse(catches(23, 146, 14, 14, 8));
            // step was set to 1 once, reads 5 after the catches, and leaves newStepFlag up for the
            // next pattern draw.
            assertEquals("each catch ends the step", 5, Phone.get("step"));
            assertEquals(1, Phone.get("newStepFlag"));
        });
    }

    @Test
    public void drawObstaclesScoresPickupsAndOnePassWhileAttacking() {
        atMenuAfter(() -> {
            // Each row gives a pickup type placed in the right lane, its worth, and the runner's x
            // at spriteIndex 6; the score is zeroed on every pass, so it shows one pickup's worth.
            int[][] pickups = { { 5, 600, 130 }, { 6, 1000, 130 }, { 7, 700, 130 }, { 8, 700, 47 } };
            for (int[] pickup : pickups) {
                Phone.set("leftType", 0);
                Phone.set("middleType", 0);
                Phone.set("rightType", pickup[0]);
                Phone.set("playerX", pickup[2]);
                Phone.set("playerY", 127);
                Phone.set("spriteIndex", 6);
                Phone.set("step", 1);
                Phone.set("score", 0);
                Phone.call("drawObstacles");
                assertEquals("type " + pickup[0], pickup[1], Phone.get("score"));
            }
            assertEquals("type 6 powers up", 1, Phone.get("powerUp"));

            Phone.set("rightType", 0);
            Phone.set("leftType", 1);
            Phone.set("playerX", 30);
            Phone.set("attacking", 1);
            Phone.set("bonusPending", 1);
            Phone.set("score", 0);
            // A type-1 obstacle in the left lane is met twice at the same spriteIndex and
            // hitCounter while attacking with bonusPending set; the total stays 30, so the second
            // pass adds nothing.
            for (int frame = 0; frame < 2; frame++) {
                Phone.set("spriteIndex", 6);
                Phone.set("hitCounter", 3);
                Phone.call("drawObstacles");
            }
            assertEquals("+30 once a step", 30, Phone.get("score"));
            Phone.set("attacking", 0);
        });
    }

    @Test
    public void updatePlayerMovesDriftsAndClamps() {
        atMenuAfter(() -> {
            Phone.set("attackResult", 0);
            int[][] frames = {
                    // playerX, input bits, scrollRight, scrollLeft, playerX after
                    { 76, 8, 0, 0, 68 }, { 76, 16, 0, 0, 84 }, { 76, 0, 1, 0, 80 }, { 76, 0, 0, 1, 72 },
                    { 76, 16, 1, 0, 88 }, { 150, 0, 0, 0, 134 }, { 0, 0, 0, 0, 5 }, { 140, 16, 0, 0, 142 } };
            // A held key moves the runner 8 and a scroll moves it 4, and the two add up: 76 with
            // right held and scroll right gives 88. With no move, 150 and 0 are put back to 134
            // and 5, but 140 with right held ends at 142, past 134.
            for (int[] f : frames) {
                Phone.set("playerX", f[0]);
                Phone.setInput(f[1]);
                Phone.set("scrollRight", f[2]);
                Phone.set("scrollLeft", f[3]);
                Phone.call("updatePlayer");
                assertEquals("from " + f[0] + " with " + f[1], f[4], Phone.get("playerX"));
            }
            Phone.set("jumpHeight", 10);
            Phone.setInput(64);
            Phone.call("updatePlayer");
            assertEquals("down takes 4, the climb gives 1", 7, Phone.get("jumpHeight"));
        });
    }

    @Test
    public void fireAttacksForFiveFramesOrForFourTimerTicksWhenPoweredUp() {
        atMenuAfter(() -> {
            Phone.set("attackResult", 0);
            Phone.set("canAttack", 1);
            Phone.set("powerUp", 0);
            Phone.setInput(128);
            // Fire is taken on the first call, which clears bit 128; the attack lasts four calls
            // and is over on the fifth.
            for (int frame = 1; frame <= 5; frame++) {
                Phone.call("updatePlayer");
                assertEquals("frame " + frame, frame < 5 ? 1 : 0, Phone.get("attacking"));
                assertEquals(0, Phone.input() & 128);
            }
            Phone.set("powerUp", 1);
            // Powered up, the attack runs on the timer from the moment fire is taken: at 97, three
            // ticks later, it is still pending; at 96, the fourth tick, it ends along with the
            // power-up.
            Phone.set("timer", 100);
            Phone.setInput(128);
            Phone.call("updatePlayer");
            assertEquals(1, Phone.get("pendingAttack"));
            Phone.set("timer", 97);
            Phone.call("updatePlayer");
            assertEquals(1, Phone.get("pendingAttack"));
            Phone.set("timer", 96);
            Phone.call("updatePlayer");
            assertEquals(0, Phone.get("pendingAttack"));
            assertEquals(0, Phone.get("powerUp"));
        });
    }

    @Test
    public void hitsPushStaggerOrDropThePlayerEmptyTheGaugeAndEndTheStep() {
        atMenuAfter(() -> {
            // Each row gives an attackResult, the calls until it clears, and the sign of the move
            // from x 76. Result 1 pushes right and result 2 pushes left over 8 calls, result 3
            // holds still for 6 and result 4 for 8; the gauge stays empty throughout and step ends
            // at 2.
            int[][] hits = { { 1, 8, 1 }, { 2, 8, -1 }, { 3, 6, 0 }, { 4, 8, 0 } };
            for (int[] hit : hits) {
                Phone.set("attackResult", hit[0]);
                Phone.set("attackStep", 0);
                Phone.set("attackSubStep", 0);
                Phone.set("fallingLane", 2);
                Phone.set("playerX", 76);
                Phone.set("jumpHeight", 14);
                Phone.set("step", 1);
                int frames = 0;
                while (Phone.get("attackResult") != 0 && frames < 20) {
                    Phone.call("updatePlayer");
                    frames++;
                    assertEquals(0, Phone.get("jumpHeight"));
                }
                assertEquals("frames of result " + hit[0], hit[1], frames);
                assertEquals(hit[2], Integer.signum(Phone.get("playerX") - 76));
                assertEquals(2, Phone.get("step"));
            }
            assertEquals(0, Phone.get("fallingLane"));
        });
    }

    @Test
    public void patternsComeFromAllThirtyNineToStageFourThenFromTheFirstTwentyThree() {
        atMenuAfter(() -> {
            byte[][] patterns = (byte[][]) Phone.obj("patterns");
            byte[] current = (byte[]) Phone.obj("currentPattern");
            Phone.set("maxSteps", 26);
            for (int stage = 4; stage <= 5; stage++) {
                Phone.set("stage", stage);
                Phone.set("step", 3);
                int highest = 0;
                // 400 draws make every allowed index very likely to turn up, so the highest seen
                // is the top of the range: 38 at stage 4 and 22 at stage 5.
                for (int draw = 0; draw < 400; draw++) {
                    Phone.set("newStepFlag", 1);
                    Phone.call("updatePattern");
                    highest = Math.max(highest, Phone.get("patternIndex"));
                    // current was read once before the loop, so this requires updatePattern to
                    // copy each drawn row into the same currentPattern array.
                    assertArrayEquals(patterns[Phone.get("patternIndex")], current);
                }
                assertEquals("stage " + stage, stage == 4 ? 38 : 22, highest);
            }
            // With maxSteps at 26, steps 24 and 25 leave currentPattern all zero, with no obstacle
            // in any lane.
            for (int step = 24; step <= 25; step++) {
                Phone.set("step", step);
                Phone.set("newStepFlag", 1);
                Phone.call("updatePattern");
                assertArrayEquals("step " + step, new byte[3], current);
            }
        });
    }

    @Test
    public void highScoreRecordIsTwoBytesLowFirstOnANewStore() {
        Phone.deleteStore();
        atMenuAfter(() -> {
            assertEquals("no record keeps the value", 77, Phone.call("accessScore", true, 77, 1));
            assertEquals(true, Phone.call("writeRecord", new byte[] { (byte) 0xFF, (byte) 0xFF }, 2, 1));
            // Two 0xFF bytes read back as -1, so the record holds a signed 16-bit value.
            assertEquals(-1, Phone.call("accessScore", true, 0, 1));
            Phone.call("accessScore", false, 1234, 1);
            assertEquals(1234, Phone.call("accessScore", true, 0, 1));
        });
        // 0x04 * 256 + 0xD2 = 1234, written low byte first.
        assertArrayEquals(new byte[] { (byte) 0xD2, 0x04 }, Phone.stored());
    }

    @Test
    public void stageEndSavesTheHighScoreOnlyWhenNotBelowTheStoredOne() {
        // The record starts at 1 and highScore at 500, and the scores over ten are 499, 500 and
        // 600. Only 500 and 600 are written, so the comparison is made with highScore: 499 is
        // above the stored 1, yet it is not saved.
        int[][] ends = { { 4990, 1 }, { 5000, 500 }, { 6000, 600 } };
        for (int[] end : ends) {
            atMenuAfter(() -> {
                Phone.call("accessScore", false, 1, 1);
                Phone.set("highScore", 500);
                Phone.set("score", end[0]);
                Phone.call("resetStage");
                assertEquals("score " + end[0], end[1], Phone.call("accessScore", true, 0, 1));
            });
        }
    }

    @Test
    public void keysSetHeldBitsLatchFireAndWaitForPlayToOpen() {
        atMenuAfter(() -> {
            // screenState 2 with phase 116 is play with input open, and canAttack 1 with attacking
            // 0 lets fire be taken.
            Phone.set("screenState", 2);
            Phone.set("phase", 116);
            Phone.set("canAttack", 1);
            Phone.set("attacking", 0);
            Phone.setInput(0);
            Phone.call("keyPressed", Phone.LEFT);
            Phone.call("keyPressed", Phone.FIRE);
            assertEquals(8 | 128, Phone.input());
            Phone.call("keyReleased", Phone.LEFT);
            Phone.call("keyReleased", Phone.FIRE);
            assertEquals("fire stays latched", 128, Phone.input());

            Phone.set("paused", 1);
            Phone.setInput(16);
            // While paused, a press of DOWN and a release of RIGHT both leave the bits as they
            // were.
            Phone.call("keyPressed", Phone.DOWN);
            Phone.call("keyReleased", Phone.RIGHT);
            assertEquals("paused", 16, Phone.input());

            Phone.set("paused", 0);
            Phone.set("phase", 115);
            Phone.setInput(0);
            Phone.call("keyPressed", Phone.LEFT);
            Phone.call("keyPressed", Phone.FIRE);
            assertEquals("before phase 116", 0, Phone.input());
        });
    }
}
