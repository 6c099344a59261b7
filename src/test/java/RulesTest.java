/*
 * Checks the rules under the jobs on one game, started once and frozen, by calling the game's own
 * methods through GameHarness reflection and reading back fields and records. backOnTheMenus
 * resets the class, free play and the menu before every test, as the game is shared and tests may
 * run in any order; race starts a race as the menus would and skips the lights. before and drive
 * place the player on the road and advance it by one update, and step feeds the rider one input.
 * With the frame loop stopped nothing moves between calls, while keys still reach the game through
 * the event thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on one started game whose frame loop is stopped, so that each
 * test drives the game's own methods step by step.
 */
public class RulesTest {

    /**
     * The value bestLapTime holds before a lap is timed, which formatTime prints as dashes and the
     * tests use for empty places.
     */
    static final long E = 999999;

    /**
     * Shared by every test; only backOnTheMenus resets it between tests, so any other field a test
     * changes carries into the next one.
     */
    static GameHarness game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHarness.start();
        // freeze stops the frame loop, so from here on only the tests' calls change the game.
        game.freeze();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        game.stop();
    }

    /** Back on the menus, in the light class, as after a race. */
    @Before
    public void backOnTheMenus() throws Exception {
        // Mass 25 is the light class, which getString 26 shows as Class: Light.
        game.set("EnemyManager", "mass", (byte) 25);
        game.set("MainCanvas", "freePlay", false);
        // openMenu leaves any race and clears the pit stop state, as the pit test checks.
        game.call("MainCanvas", "openMenu");
    }

    /** Starts a race as the menus do, alone (free play and qualifying) or against the rivals. */
    void race(boolean alone, int slot) throws Exception {
        game.set("RoadRenderer", "dataIndex", (byte) 0);
        game.call("MainCanvas", "startRace", alone, slot);
        // With the loop stopped the start lights would never run out, so the countdown is switched
        // off by hand.
        game.set("MainCanvas", "countingDown", false);
    }

    int lastSegment() throws Exception {
        return game.num("RoadRenderer", "lastSegment");
    }

    int duration(int segment) throws Exception {
        return ((int[]) game.get("RoadRenderer", "segDurations"))[segment];
    }

    /** One RoadRenderer.update that covers the given distance at timeScale 10. */
    void drive(long distance) throws Exception {
        // update turns the milliseconds since lastTimeCheck into distance by timeScale, so
        // backdating it by distance / 10 at timeScale 10 covers the distance: drive(1000) sets it
        // 100 ms back, and integer division drops any remainder below 10.
        game.set("RoadRenderer", "timeScale", 10);
        game.set("RoadRenderer", "lastTimeCheck", System.currentTimeMillis() - distance / 10);
        game.call("RoadRenderer", "update");
    }

    /** Puts the player the given distance before the end of a segment. */
    void before(int segment, long distance) throws Exception {
        // segmentElapsed is the distance into the segment, so duration minus distance leaves that
        // much to its end; before(last, 100) then drive(1000) crosses the line and ends 900 into
        // segment 0.
        game.set("RoadRenderer", "currentSegment", segment);
        game.set("RoadRenderer", "segmentElapsed", duration(segment) - distance);
    }

    void step(int input) throws Exception {
        // As these tests use the input: 2 accelerates, 4 brakes, 1 coasts and 8 leans.
        game.call("EnemyManager", "step", input);
    }

    /**
     * insertScore returns the index of the slot taken, 1 for 15 between 10 and 20, moves the later
     * entries and their names down one and drops the old sixth; a time behind all six returns -1.
     */
    @Test
    public void insertScoreTakesTheSlotShiftsTheRestAndDropsTheSixth() throws Exception {
        game.storeTimes(6, new long[] {10, 20, 30, 40, 50, 60}, "a", "b", "c", "d", "e", "f");
        assertEquals((byte) 1, game.call("MainCanvas", "insertScore", 15L, (byte) 5, "new"));
        assertArrayEquals(new long[] {10, 15, 20, 30, 40, 50}, (long[]) game.get("MainCanvas", "bestTimes"));
        assertArrayEquals(new String[] {"a", "new", "b", "c", "d", "e"}, game.names());
        assertEquals((byte) -1, game.call("MainCanvas", "insertScore", 70L, (byte) 5, "late"));
    }

    /**
     * With the heavy class syncScores moves track table 3 to record 19, cup totals 34 to 35 and
     * cup places 36 to 37, so both rounds of the loop store the same ids into different records;
     * in the light class the ids read back as given.
     */
    @Test
    public void eachClassKeepsItsOwnScoreRecords() throws Exception {
        for (int mass = 25; mass <= 40; mass += 15) {
            game.set("EnemyManager", "mass", (byte) mass);
            game.storeTimes(3, new long[] {mass, 2, 3, 4, 5, 6}, "a", "b", "c", "d", "e", "f");
            game.storeTimes(34, new long[] {-mass, E, E, E, E, E}, "a", "b", "c", "d", "e", "f");
            long[] cup = new long[16];
            cup[0] = mass;
            game.storeTimes(36, cup);
        }
        game.set("EnemyManager", "mass", (byte) 25);
        assertEquals(25, game.times(3)[0]);
        assertEquals(40, game.times(19)[0]);
        assertEquals(-25, game.times(34)[0]);
        assertEquals(-40, game.times(35)[0]);
        assertEquals(25, game.times(36)[0]);
        assertEquals(40, game.times(37)[0]);
    }

    /**
     * syncSettings(true) writes record 33 and false reads it, so every field changed in between
     * must come back. A three-byte record, too short for the full layout, changes nothing: mass
     * stays 40 though the record's third byte is 9, and the name stays.
     */
    @Test
    public void settingsAreWrittenAndReadBackAndAShortRecordChangesNone() throws Exception {
        game.set("MainCanvas", "soundOn", false);
        game.set("EnemyManager", "mass", (byte) 40);
        game.set("MainCanvas", "lapCount", (byte) 5);
        game.set("MainCanvas", "opponentCount", (byte) 7);
        game.set("MainCanvas", "playerName", "Zed  ");
        game.call("MainCanvas", "syncSettings", true);
        game.set("MainCanvas", "soundOn", true);
        game.set("EnemyManager", "mass", (byte) 25);
        game.set("MainCanvas", "lapCount", (byte) 1);
        game.set("MainCanvas", "playerName", "x");
        game.call("MainCanvas", "syncSettings", false);
        assertFalse(game.is("MainCanvas", "soundOn"));
        assertEquals(40, game.num("EnemyManager", "mass"));
        assertEquals(5, game.num("MainCanvas", "lapCount"));
        assertEquals(7, game.num("MainCanvas", "opponentCount"));
        assertEquals("Zed  ", game.get("MainCanvas", "playerName"));

        game.call("MainCanvas", "readWriteRecord", true, 33, new byte[] {0, 1, 9});
        game.call("MainCanvas", "syncSettings", false);
        assertFalse(game.is("MainCanvas", "soundOn"));
        assertEquals(40, game.num("EnemyManager", "mass"));
        assertEquals("Zed  ", game.get("MainCanvas", "playerName"));
    }

    /**
     * Milliseconds split into minutes, seconds padded to two digits and thousandths padded to
     * three: 83456 gives 1 min, 23 s and 456 ms, and 7 gives 0:00.007. The empty mark and -1 both
     * print as dashes.
     */
    @Test
    public void formatTimeShowsMinutesSecondsAndMillisecondsOrTheEmptyMark() throws Exception {
        assertEquals("1:23.456", game.call("MainCanvas", "formatTime", 83456L));
        assertEquals("1:00.050", game.call("MainCanvas", "formatTime", 60050L));
        assertEquals("0:00.007", game.call("MainCanvas", "formatTime", 7L));
        assertEquals("-:--.---", game.call("MainCanvas", "formatTime", E));
        assertEquals("-:--.---", game.call("MainCanvas", "formatTime", -1L));
    }

    /**
     * getString builds a label from the string id and the current value: opponentCount shows as
     * Race laps, mass 25 as Light and 40 as Heavy, place 11 as Wreck with 0 points and place 2
     * with 8 points. While a name is being entered the pending letter follows the committed ones.
     */
    @Test
    public void getStringAppendsTheCurrentValues() throws Exception {
        game.set("MainCanvas", "lapCount", (byte) 7);
        game.set("MainCanvas", "opponentCount", (byte) 12);
        game.set("MainCanvas", "musicOn", false);
        game.set("MainCanvas", "soundOn", true);
        assertEquals("Laps: 7", game.call("MainCanvas", "getString", 31));
        assertEquals("Race laps: 12", game.call("MainCanvas", "getString", 32));
        assertEquals("Music: off", game.call("MainCanvas", "getString", 3));
        assertEquals("Sound: on", game.call("MainCanvas", "getString", 5));
        assertEquals("Class: Light", game.call("MainCanvas", "getString", 26));
        game.set("EnemyManager", "mass", (byte) 40);
        assertEquals("Class: Heavy", game.call("MainCanvas", "getString", 26));

        game.set("EnemyManager", "position", (byte) 11);
        assertEquals("Position: Wreck", game.call("MainCanvas", "getString", 45));
        assertEquals("Points: 0", game.call("MainCanvas", "getString", 48));
        game.set("EnemyManager", "position", (byte) 2);
        assertEquals("Position: 2", game.call("MainCanvas", "getString", 45));
        assertEquals("Points: 8", game.call("MainCanvas", "getString", 48));

        game.set("MainCanvas", "playerName", "Ab");
        game.set("MainCanvas", "currentChar", "c");
        game.set("MainCanvas", "enteringName", true);
        assertEquals("Name: Abc", game.call("MainCanvas", "getString", 37));
        game.set("MainCanvas", "enteringName", false);
        assertEquals("Name: Ab", game.call("MainCanvas", "getString", 37));
    }

    /**
     * lastKey -1 makes the first press start a new letter. Four presses of '2' come round to 'a'
     * again; each new key commits the pending letter, the first in upper case, so 3 to 6 leave
     * Adgj with 'm' pending, and '7' commits the fifth letter and ends the entry. A lone '9'
     * commits nothing until RIGHT_SOFT, which pads the name to four characters.
     */
    @Test
    public void multiTapEntryCyclesLettersCommitsOnANewKeyAndEndsAtFive() throws Exception {
        game.set("MainCanvas", "currentChar", "_");
        game.set("MainCanvas", "lastKey", -1);
        game.set("MainCanvas", "enteringName", true);
        game.set("MainCanvas", "playerName", "");
        game.keys('2', '2', '2', '2');
        assertEquals("a", game.get("MainCanvas", "currentChar"));
        game.keys('3', '4', '5', '6');
        assertEquals("Adgj", game.get("MainCanvas", "playerName"));
        assertEquals("m", game.get("MainCanvas", "currentChar"));
        game.key('7');
        assertEquals("Adgjm", game.get("MainCanvas", "playerName"));
        assertFalse(game.is("MainCanvas", "enteringName"));

        game.set("MainCanvas", "enteringName", true);
        game.set("MainCanvas", "playerName", "");
        game.key('9');
        assertEquals("", game.get("MainCanvas", "playerName"));
        game.key(GameHarness.RIGHT_SOFT);
        assertEquals("W   ", game.get("MainCanvas", "playerName"));
    }

    /**
     * levelForTime ranks a lap on track 0 against table 1 and writes the time and playerName into
     * its place in the list: 59000 beats the stored 60000 and takes level 1, and 65000 comes ninth
     * with Me in the last place. The empty mark also ranks ninth but is kept as -1. With only
     * empty marks stored the ranking falls back on built-in times, where 67000 still leads and 0
     * comes last.
     */
    @Test
    public void levelForTimeRanksAgainstTheStoredOrBuiltInBest() throws Exception {
        game.set("RoadRenderer", "dataIndex", (byte) 0);
        game.set("MainCanvas", "playerName", "Me");
        game.storeTimes(1, new long[] {60000, E, E, E, E, E}, " ", " ", " ", " ", " ", " ");
        assertEquals((byte) 1, game.call("EnemyManager", "levelForTime", 59000L));
        assertEquals(59000, ((long[]) game.get("MainCanvas", "bestTimes"))[0]);
        assertEquals((byte) 9, game.call("EnemyManager", "levelForTime", 65000L));
        assertEquals("Me", game.names()[8]);
        assertEquals((byte) 9, game.call("EnemyManager", "levelForTime", E));
        assertEquals(-1, ((long[]) game.get("MainCanvas", "bestTimes"))[8]);

        game.storeTimes(1, new long[] {E, E, E, E, E, E}, " ", " ", " ", " ", " ", " ");
        assertEquals((byte) 1, game.call("EnemyManager", "levelForTime", 67000L));
        assertEquals((byte) 9, game.call("EnemyManager", "levelForTime", 0L));
    }

    /**
     * loadTracks fills Tracks with one row per segment and segDurations beside it: track 0 has
     * twelve 12-byte rows, segment 0 lasting 366000 and segment 11 lasting 330000, while index 99
     * leaves Tracks null.
     */
    @Test
    public void loadTracksReadsSegmentsDurationsAndMinimapPoints() throws Exception {
        game.call("RoadRenderer", "loadTracks", (byte) 0);
        byte[][] tracks = (byte[][]) game.get("RoadRenderer", "Tracks");
        assertEquals(12, tracks.length);
        assertArrayEquals(new byte[] {-12, 5, 20, 17, 20, 16}, java.util.Arrays.copyOf(tracks[0], 6));
        assertEquals(12, tracks[0].length);
        assertEquals(366000, duration(0));
        assertEquals(0, tracks[11][0]);
        assertEquals(330000, duration(11));

        game.call("RoadRenderer", "loadTracks", (byte) 99);
        assertNull(game.get("RoadRenderer", "Tracks"));
    }

    /**
     * A race alone starts in the last segment, so the first crossing only sets lapsDone to 1: the
     * position wraps to segment 0 and totalDistance restarts at the 900 past the line, with no lap
     * time and no counter. From the second crossing the lap is timed from startOfLap, 50 s back
     * here, giving a best between 50000 and 50500 with the counter and a message; a slower 60 s
     * lap keeps that best and shows no message.
     */
    @Test
    public void updateCountsLapsFromTheSecondCrossingAndKeepsTheBestLap() throws Exception {
        race(true, 0);
        assertEquals(lastSegment(), game.num("RoadRenderer", "currentSegment"));
        before(lastSegment(), 100);
        drive(1000);
        assertEquals(1, game.num("RoadRenderer", "lapsDone"));
        assertEquals(0, game.num("RoadRenderer", "currentSegment"));
        assertEquals(game.big("RoadRenderer", "segmentElapsed"), game.big("RoadRenderer", "totalDistance"));
        assertEquals(E, game.big("RoadRenderer", "bestLapTime"));
        assertFalse(game.is("MainCanvas", "showLapCounter"));

        before(lastSegment(), 100);
        game.set("RoadRenderer", "startOfLap", System.currentTimeMillis() - 50000);
        drive(1000);
        assertEquals(2, game.num("RoadRenderer", "lapsDone"));
        long best = game.big("RoadRenderer", "bestLapTime");
        assertTrue(best >= 50000 && best < 50500);
        assertTrue(game.is("MainCanvas", "showLapCounter"));
        assertTrue(game.is("MainCanvas", "showMessage"));

        game.set("MainCanvas", "showMessage", false);
        before(lastSegment(), 100);
        game.set("RoadRenderer", "startOfLap", System.currentTimeMillis() - 60000);
        drive(1000);
        assertEquals(3, game.num("RoadRenderer", "lapsDone"));
        assertEquals(best, game.big("RoadRenderer", "bestLapTime"));
        assertFalse(game.is("MainCanvas", "showMessage"));
    }

    /**
     * 45000 before the end of the last segment the bend of segment 0 is announced in drawBanner,
     * and 100000 before the end of segment 0 nothing is. With curveStep 5 the crossing update
     * leaves curve at 0, the next moves it by 5, and two more stop it at -12 instead of -15.
     */
    @Test
    public void updateAnnouncesTheNextBendAndEasesIntoIt() throws Exception {
        race(true, 0);
        before(lastSegment(), 45000);
        drive(100);
        assertEquals(-1002, game.num("RoadRenderer", "drawBanner"));
        before(0, 100000);
        drive(100);
        assertEquals(0, game.num("RoadRenderer", "drawBanner"));

        before(lastSegment(), 100);
        game.set("RoadRenderer", "curveStep", (byte) 5);
        drive(1000);
        assertEquals(0, game.num("RoadRenderer", "curve"));
        drive(100);
        assertEquals(-5, game.num("RoadRenderer", "curve"));
        drive(100);
        drive(100);
        assertEquals(-12, game.num("RoadRenderer", "curve"));
    }

    /**
     * From slot 9 against the rivals, with four laps and one done, 30000 short of the lap's end
     * offers a pit stop, while with three done it does not. PIT, which reaches keyPressed though
     * the loop is frozen, starts a stop of 7 to 12 seconds; togglePitAnim ends it, refilling
     * timeLeft to 3000 and lifting speedCap from 57 to 87. openMenu then clears a stop begun by a
     * second PIT together with the offer.
     */
    @Test
    public void pitStopIsOfferedNearTheLapEndButNotOnTheLastLapAndRestoresTimeAndSpeed() throws Exception {
        race(false, 9);
        game.set("MainCanvas", "lapTarget", (byte) 4);
        game.set("RoadRenderer", "lapsDone", (byte) 1);
        before(lastSegment(), 30000);
        game.set("RoadRenderer", "totalDistance", game.big("RoadRenderer", "lapLength") - 30000);
        drive(100);
        assertTrue(game.is("MainCanvas", "canPitStop"));
        game.set("MainCanvas", "canPitStop", false);
        game.set("RoadRenderer", "lapsDone", (byte) 3);
        drive(100);
        assertFalse(game.is("MainCanvas", "canPitStop"));

        game.set("RoadRenderer", "lapsDone", (byte) 1);
        drive(100);
        game.set("MainCanvas", "timeLeft", 500);
        game.set("RoadRenderer", "speedCap", (byte) 57);
        game.key(GameHarness.PIT);
        assertTrue(game.is("MainCanvas", "pitAnimActive"));
        long stop = game.big("MainCanvas", "animEndTime") - game.big("MainCanvas", "animStartTime");
        assertTrue(stop >= 7000 && stop < 12000);
        game.call("MainCanvas", "togglePitAnim");
        assertFalse(game.is("MainCanvas", "pitAnimActive"));
        assertEquals(3000, game.num("MainCanvas", "timeLeft"));
        assertEquals(87, game.num("RoadRenderer", "speedCap"));

        game.key(GameHarness.PIT);
        game.call("MainCanvas", "openMenu");
        assertFalse(game.is("MainCanvas", "pitAnimActive"));
        assertFalse(game.is("MainCanvas", "canPitStop"));
    }

    /**
     * Eighty accelerations reach 87 and stay there; with timeLeft at 600 two more bring speed down
     * to 57, one brake takes it to 50 and four coasting steps lose 1. At timeScale 20 leaning
     * raises tilt and keeps pose 3 for three steps, the fourth turns it to 2 and a coast returns
     * it to 3; at 80, five leans stay at pose 3, so the pose reached depends on speed.
     */
    @Test
    public void stepAcceleratesToTheCapBrakesCoastsAndLeansByTheSpeedBand() throws Exception {
        race(true, 0);
        game.set("EnemyManager", "tilt", 100);
        for (int i = 0; i < 80; i++)
            step(2);
        assertEquals(87, game.num("RoadRenderer", "timeScale"));
        game.set("MainCanvas", "timeLeft", 600);
        step(2);
        step(2);
        assertEquals(57, game.num("RoadRenderer", "timeScale"));
        step(4);
        assertEquals(50, game.num("RoadRenderer", "timeScale"));
        for (int i = 0; i < 4; i++)
            step(1);
        assertEquals(49, game.num("RoadRenderer", "timeScale"));

        game.set("EnemyManager", "tilt", 100);
        game.set("RoadRenderer", "timeScale", 20);
        step(8);
        assertEquals(3, game.num("EnemyManager", "pose"));
        assertTrue(game.num("EnemyManager", "tilt") > 100);
        step(8);
        step(8);
        assertEquals(3, game.num("EnemyManager", "pose"));
        step(8);
        assertEquals(2, game.num("EnemyManager", "pose"));
        step(1);
        assertEquals(3, game.num("EnemyManager", "pose"));
        game.set("RoadRenderer", "timeScale", 80);
        for (int i = 0; i < 5; i++)
            step(8);
        assertEquals(3, game.num("EnemyManager", "pose"));
    }

    /**
     * At tilt 195 the rider is on the edge: each step costs one unit of timeLeft and sets bouncing
     * without touching speed. At 230, past the edge, tilt is pushed back to 210, speed drops by 10
     * and timeLeft pays one plus the speed held before, so with a speed s it goes from 2998 to
     * 2997 - s.
     */
    @Test
    public void theRoadsEdgeBuzzesAndCostsTimeAndGoingPastItCostsSpeed() throws Exception {
        race(true, 0);
        game.set("MainCanvas", "timeLeft", 3000);
        game.set("RoadRenderer", "timeScale", 50);
        game.set("EnemyManager", "tilt", 195);
        step(2);
        assertEquals(2999, game.num("MainCanvas", "timeLeft"));
        assertTrue(game.is("EnemyManager", "bouncing"));
        int speed = game.num("RoadRenderer", "timeScale");
        step(2);
        assertEquals(2998, game.num("MainCanvas", "timeLeft"));
        assertEquals(speed, game.num("RoadRenderer", "timeScale"));
        game.set("EnemyManager", "tilt", 230);
        step(2);
        assertEquals(210, game.num("EnemyManager", "tilt"));
        assertEquals(speed - 10, game.num("RoadRenderer", "timeScale"));
        assertEquals(2997 - speed, game.num("MainCanvas", "timeLeft"));
    }

    /**
     * A rival 100 ahead by column 4, with 60 in column 10, is hit within a reach of 500:
     * checkCollision returns the gap of 100, sets the rival's column 8 to 1 and stops the player.
     * A reach of 50 falls short, 10 in column 10 misses, and an inactive manager returns 0.
     */
    @Test
    public void checkCollisionHitsARivalJustAheadInTheLaneOnly() throws Exception {
        race(false, 9);
        int[][] rivals = (int[][]) game.get("EnemyManager", "enemies");
        long at = game.big("RoadRenderer", "totalDistance");
        rivals[0][4] = (int) at + 100;
        rivals[0][10] = 60;
        game.set("RoadRenderer", "timeScale", 3);
        assertEquals(100L, game.call("EnemyManager", "checkCollision", 500L));
        assertEquals(1, rivals[0][8]);
        assertEquals(0, game.num("RoadRenderer", "timeScale"));
        assertEquals(0L, game.call("EnemyManager", "checkCollision", 50L));
        rivals[0][10] = 10;
        assertEquals(0L, game.call("EnemyManager", "checkCollision", 500L));
        rivals[0][10] = 60;
        game.set("EnemyManager", "inactive", true);
        assertEquals(0L, game.call("EnemyManager", "checkCollision", 500L));
    }

    /**
     * Rows are spaced 100000 apart, leader first, so row 3 now sits 2000 behind row 2, and after
     * one step their column 9 reads 5 and 4. Row 5 starts 3000 behind row 6, 397000 against
     * 400000; the step swaps the rows back into order, so row 5 holds the rival that was at
     * 400000, moved on by 300.
     */
    @Test
    public void aRivalCloseBehindTheNextOvertakesItAndPassedRowsSwap() throws Exception {
        race(false, 9);
        int[][] rivals = (int[][]) game.get("EnemyManager", "enemies");
        for (int i = 0; i < 8; i++) {
            rivals[i][4] = 1000000 - i * 100000;
            rivals[i][9] = 0;
            rivals[i][12] = 1;
        }
        rivals[2][4] = rivals[3][4] + 2000;
        rivals[5][4] = rivals[6][4] - 3000;
        step(1);
        assertEquals(5, rivals[2][9]);
        assertEquals(4, rivals[3][9]);
        assertTrue(rivals[5][4] > rivals[6][4]);
        assertEquals(400300, rivals[5][4]);
    }

    /**
     * Slot 3 puts the player third on the grid: the front spot is 15000 before the end of the last
     * segment and spots follow every 9005, rows 0 and 1 in the first two, the player in the third
     * and rows 2 to 7 behind it down to eight steps back, all in the last segment. The grid sets
     * column 9 from 12 upward and tilt to 130, and alone the player takes the front spot with tilt
     * 50.
     */
    @Test
    public void startStageLinesUpTheGridAroundThePlayersSlot() throws Exception {
        race(false, 3);
        int last = lastSegment();
        int front = duration(last) - 15000;
        int[][] rivals = (int[][]) game.get("EnemyManager", "enemies");
        assertEquals(3, game.num("EnemyManager", "position"));
        assertEquals(front, rivals[0][5]);
        assertEquals(front - 9005, rivals[1][5]);
        assertEquals(front - 2 * 9005, game.big("RoadRenderer", "segmentElapsed"));
        assertEquals(front - 3 * 9005, rivals[2][5]);
        assertEquals(front - 8 * 9005, rivals[7][5]);
        assertEquals(last, rivals[7][0]);
        assertEquals(12, rivals[0][9]);
        assertEquals(13, rivals[1][9]);
        assertEquals(130, game.num("EnemyManager", "tilt"));

        race(true, 0);
        assertEquals(front, game.big("RoadRenderer", "segmentElapsed"));
        assertEquals(50, game.num("EnemyManager", "tilt"));
    }

    /**
     * Fifteen stored first places with an eighth on track 2, track 15 still open, and a totals
     * table of -200 and -50.
     */
    @Test
    public void theCupStoresPlacesOrWrecksAndRanksThePointTotalAtTheEnd() throws Exception {
        long[] results = new long[16];
        for (int i = 0; i < 16; i++)
            results[i] = i < 15 ? 1 : -1;
        results[2] = 8;
        game.storeTimes(36, results);
        game.storeTimes(34, new long[] {-200, -50, E, E, E, E}, "Best", "Low", " ", " ", " ", " ");
        game.set("MainCanvas", "cupMode", true);
        game.set("MainCanvas", "currentMenu", game.get("MainCanvas", "raceMenu"));
        game.set("MainCanvas", "playerName", "Me");
        game.set("RoadRenderer", "bestLapTime", E);

        game.set("MainCanvas", "showRaceResult", true);
        game.set("RoadRenderer", "dataIndex", (byte) 3);
        // A wreck, from timeLeft -1, on track 3 stores 11 in its place, and with track 15 still
        // open the cup goes on.
        game.set("MainCanvas", "timeLeft", -1);
        game.call("MainCanvas", "activateSelected");
        assertEquals(11, game.times(36)[3]);
        assertFalse(game.is("MainCanvas", "showAfterRace"));

        game.set("MainCanvas", "showRaceResult", true);
        game.set("RoadRenderer", "dataIndex", (byte) 15);
        game.set("MainCanvas", "timeLeft", 100);
        // Second place on track 15 completes the cup: thirteen firsts, the eighth, the wreck and
        // this second make 139 points, stored as -139 between the existing totals under Me.
        game.set("EnemyManager", "position", (byte) 2);
        game.call("MainCanvas", "activateSelected");
        assertTrue(game.is("MainCanvas", "showAfterRace"));
        assertArrayEquals(new long[] {-200, -139, -50, E, E, E}, game.times(34));
        assertEquals("Me", game.names()[1]);
    }
}
