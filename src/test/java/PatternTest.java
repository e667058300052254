/*
 * Draws the first ten lane patterns of a launch, exits and relaunches, and requires the second
 * launch's ten patterns to differ from the first.
 */
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: the lane patterns come in a run of their own on each launch of the MIDlet. */
public class PatternTest {

    /** The first ten lane patterns that the MIDlet just launched draws, from its title menu. */
    private static int[] firstPatterns() {
        int[] drawn = new int[10];
        // All ten draws run in one event-thread action, so no frame draws a pattern in between;
        // newStepFlag is raised before each draw, as RulesTest also does.
        Phone.atomically(() -> {
            for (int i = 0; i < drawn.length; i++) {
                Phone.set("newStepFlag", 1);
                Phone.call("updatePattern");
                drawn[i] = Phone.get("patternIndex");
            }
        });
        return drawn;
    }

    @Test
    public void eachLaunchDrawsItsOwnRunOfLanePatterns() {
        Phone.start();
        int[] first = firstPatterns();
        Phone.exitFromMenu();
        Phone.launchAgain();
        assertFalse("the same patterns as the launch before", Arrays.equals(first, firstPatterns()));
    }
}
