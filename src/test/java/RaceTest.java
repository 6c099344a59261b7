/*
 * Drives one single race on the first track to its endings while the frame loop keeps running:
 * race() picks the race, cuts it to one lap and holds UP, then each test changes a few fields
 * between two frames and waits for the loop to reach the wreck, the stage picture or the end of a
 * pit stop. stopGame destroys the MIDlet after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ends of a race that only the running frame loop reaches: the wreck, the stage, the pit. */
public class RaceTest {

    GameHarness game;

    /** A single race on the first track against the rivals, one lap long, under way. */
    @Before
    public void race() throws Exception {
        game = GameHarness.start();
        // After the track, DOWN passes over the qualifying entry to the race entry.
        game.keys(GameHarness.DOWN, GameHarness.SELECT, GameHarness.SELECT, GameHarness.DOWN);
        game.set("MainCanvas", "opponentCount", (byte) 1);
        game.key(GameHarness.SELECT);
        game.waitForRace();
        game.hold(GameHarness.UP);
    }

    @After
    public void stopGame() throws Exception {
        game.stop();
    }

    @Test
    public void runningOutOfTimeWrecksTheBikeAndEndsTheRace() throws Exception {
        // A negative timeLeft makes the next frame wreck the bike, and the place then reads Wreck.
        game.between(() -> game.set("MainCanvas", "timeLeft", -1));
        game.waitFor("the race result", () -> game.is("MainCanvas", "onTitle"));
        assertTrue(game.is("EnemyManager", "dying"));
        assertTrue(game.is("MainCanvas", "showRaceResult"));
        assertEquals("Position: Wreck", game.call("MainCanvas", "getString", 45));
    }

    @Test
    public void aTopThreeFinishShowsTheStagePictureBeforeTheResult() throws Exception {
        game.crossLine();
        // A lap column of -1 puts every rival behind, so the second crossing finishes first and
        // the stage picture comes before the result.
        game.between(() -> {
            for (int[] rival : (int[][]) game.get("EnemyManager", "enemies"))
                rival[6] = -1;
        });
        game.crossLine();
        game.waitFor("the stage picture", () -> game.is("MainCanvas", "showIntro"));
        assertNotNull(game.get("MainCanvas", "introImage"));
        assertEquals(1, game.num("EnemyManager", "position"));
        game.key(GameHarness.SELECT);
        game.waitFor("the race result", () -> !game.is("MainCanvas", "showIntro"));
        assertTrue(game.is("MainCanvas", "showRaceResult"));
    }

    @Test
    public void thePitStopRunsItsClockThenRestoresTimeAndTopSpeed() throws Exception {
        game.crossLine();
        game.between(() -> {
            // Three laps keep this lap from being the last, a timeLeft of 500 shows the refill to
            // 3000, and standing 200000 short of the lap's end puts the player where the stop is
            // offered.
            game.set("MainCanvas", "lapTarget", (byte) 3);
            game.set("MainCanvas", "timeLeft", 500);
            game.set("RoadRenderer", "currentSegment", game.num("RoadRenderer", "lastSegment"));
            game.set("RoadRenderer", "segmentElapsed", 0L);
            game.set("RoadRenderer", "totalDistance", game.big("RoadRenderer", "lapLength") - 200000);
        });
        game.waitFor("the pit stop offer", () -> game.is("MainCanvas", "canPitStop"));
        game.key(GameHarness.PIT);
        assertTrue(game.is("MainCanvas", "pitAnimActive"));
        game.waitFor("the pit screen", () -> game.num("MainCanvas", "pitAnimFrame") > 10);
        assertEquals(0, game.num("RoadRenderer", "timeScale"));
        // Moving animEndTime to now lets the next frame end the stop.
        game.between(() -> game.set("MainCanvas", "animEndTime", System.currentTimeMillis()));
        game.waitFor("the end of the stop", () -> !game.is("MainCanvas", "pitAnimActive"));
        assertEquals(3000, game.num("MainCanvas", "timeLeft"));
        assertEquals(87, game.num("RoadRenderer", "speedCap"));
        assertFalse(game.is("MainCanvas", "finished"));
    }
}
