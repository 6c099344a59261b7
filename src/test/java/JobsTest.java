/*
 * Plays every job end to end with the key codes a player sends, on a headless emulator whose frame
 * loop keeps running at phone pace, and checks the outcome in the game's fields and record store
 * through GameHarness reflection. Each test launches its own game into the field game, and
 * stopGame destroys it afterwards so that the next launch begins without it. The race and cup
 * tests share raceOnSelectedTrack, which expects the track list open and hands on to
 * raceBehindRivals, which waits out the start lights and forces a result far down the field.
 * Because key waits for the event thread, an assertion after a key sees what that key did.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, played through the keys. */
public class JobsTest {

    /**
     * Null until a test launches the game, so a test whose launch threw leaves nothing for
     * stopGame to stop.
     */
    GameHarness game;

    @After
    public void stopGame() throws Exception {
        if (game != null)
            game.stop();
    }

    /** Reads record 33: sound, music, mass, laps, race laps, name. */
    static Object[] settings(byte[] record) throws Exception {
        // The fields must be read in the order the game writes them; readUTF takes a two-byte
        // length before the name, and a record shorter than the whole layout ends in an
        // EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        return new Object[] {in.readBoolean(), in.readBoolean(), in.readByte(), in.readByte(), in.readByte(), in.readUTF()};
    }

    /** From the main menu: Single race or Cup already chosen, the track list open. Returns the place. */
    int raceOnSelectedTrack() throws Exception {
        // SELECT on the track list takes the highlighted track and opens the race menu.
        game.key(GameHarness.SELECT);
        assertTrue(game.onMenu("raceMenu"));
        // opponentCount is the race length in laps, as getString 32 shows it as Race laps; the
        // start sits just before the line, so with 1 the first crossing only leaves the grid and
        // the second ends the race.
        game.set("MainCanvas", "opponentCount", (byte) 1);
        // DOWN passes over the entry that starts qualifying in job4 to the entry that starts the
        // race.
        game.keys(GameHarness.DOWN, GameHarness.SELECT);
        return raceBehindRivals();
    }

    /**
     * Drives a started one-lap race with the rivals a few laps ahead, so that it ends far from the
     * stage picture: ninth, or eighth or seventh when a rival was wrecked at the start lights and no
     * longer counts. Returns the place.
     */
    int raceBehindRivals() throws Exception {
        game.waitForRace();
        // A race against rivals keeps the enemy manager active, unlike free play and qualifying,
        // where job3 and job4 expect it inactive.
        assertFalse(game.is("EnemyManager", "inactive"));
        // hold never sends the release, so UP stays down through both crossings and the result
        // that follows.
        game.hold(GameHarness.UP);
        game.crossLine();
        // The rivals' lap column is raised between two frames, after the first crossing, so that
        // no update or paint sees a half-changed table.
        game.between(() -> {
            for (int[] rival : (int[][]) game.get("EnemyManager", "enemies"))
                rival[6] = 5;
        });
        game.crossLine();
        // onTitle turns true once the result screen replaces the race.
        game.waitFor("the race result", () -> game.is("MainCanvas", "onTitle"));
        int place = game.num("EnemyManager", "position");
        assertTrue(place >= 7);
        return place;
    }

    /**
     * launch skips the key that start sends, so the intro must run on to the menu by itself; an
     * introFrame past 30 is where the intro picture is expected to be loaded. The fresh store
     * holds record 37 but not 38, and lastPlayed 4 is the value job10 waits for as the title tune.
     * Writing lapCount 5 through syncSettings and relaunching on the kept store with launch(false)
     * shows that the settings come back from the record store at start.
     */
    @Test
    public void job1StartShowsLogoAndIntroThenTheMenuCreatesTheStoreAndLoadsSettings() throws Exception {
        game = GameHarness.launch(true);
        game.waitFor("the intro picture", () -> game.num("MainCanvas", "introFrame") > 30);
        assertTrue(game.is("MainCanvas", "showIntro"));
        assertNotNull(game.get("MainCanvas", "introImage"));
        game.waitFor("the main menu", () -> !game.is("MainCanvas", "showIntro") && game.is("MainCanvas", "menuLoaded"));
        assertTrue(game.onMenu("mainMenu"));
        assertEquals(4, game.num("MainCanvas", "lastPlayed"));
        assertNotNull(game.record(37));
        assertNull(game.record(38));

        game.set("MainCanvas", "lapCount", (byte) 5);
        game.call("MainCanvas", "syncSettings", true);
        game.stop();
        game = GameHarness.launch(false);
        game.waitFor("the menu", () -> game.is("MainCanvas", "menuLoaded"));
        assertEquals(5, game.num("MainCanvas", "lapCount"));
    }

    /**
     * The first main entry has string index 16, and UP from it wraps to the last entry, index 8;
     * four DOWNs from the first reach the options entry 25. The exit is sent with press rather
     * than key because it ends the MIDlet, so the test waits for screen to turn null instead of
     * for the event thread. The record then holds the values a fresh store starts with, except for
     * the lapCount of 9 set just before, which shows that leaving saves the settings.
     */
    @Test
    public void job2MainMenuWrapsOpensEntriesAndExitSavesSettings() throws Exception {
        game = GameHarness.start();
        assertEquals(16, game.entry());
        game.key(GameHarness.UP);
        assertEquals(8, game.entry());
        game.key(GameHarness.DOWN);
        assertEquals(16, game.entry());
        game.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(25, game.entry());
        game.key(GameHarness.SELECT);
        assertTrue(game.onMenu("optionsMenu"));
        game.key(GameHarness.RIGHT_SOFT);
        assertTrue(game.onMenu("mainMenu"));

        game.set("MainCanvas", "lapCount", (byte) 9);
        game.press(GameHarness.RIGHT_SOFT);
        game.waitFor("the exit", () -> game.screen() == null);
        assertArrayEquals(new Object[] {true, true, (byte) 25, (byte) 9, (byte) 3, "Plyr "}, settings(game.record(33)));
    }

    /**
     * The first main entry opens the track list for free play; two DOWNs move to track 2, whose
     * preview loads as dataIndex 2 with a road image. The pause after the lights puts the start of
     * driving well after the race start, so a best lap no longer than the time since
     * startedDriving must have been timed from the first crossing, not from the lights. The first
     * crossing leaves bestLapTime at the empty mark 999999, and a third crossing still does not
     * finish, as free play has no lap limit. RIGHT_SOFT returns to the track list on the same
     * track.
     */
    @Test
    public void job3FreePlayRacesAloneWithoutLapLimitAndReturnsToTheTrack() throws Exception {
        game = GameHarness.start();
        game.key(GameHarness.SELECT);
        assertTrue(game.onMenu("trackMenu"));
        game.keys(GameHarness.DOWN, GameHarness.DOWN);
        game.waitFor("the preview", () -> game.num("RoadRenderer", "dataIndex") == 2);
        assertNotNull(game.get("RoadRenderer", "roadImage"));

        game.key(GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "freePlay"));
        assertTrue(game.is("EnemyManager", "inactive"));
        game.waitForRace();
        GameHarness.pause(1000);
        long startedDriving = System.currentTimeMillis();
        game.hold(GameHarness.UP);
        game.crossLine();
        assertEquals(999999, game.big("RoadRenderer", "bestLapTime"));
        game.crossLine();
        long best = game.big("RoadRenderer", "bestLapTime");
        assertTrue(best > 0 && best <= System.currentTimeMillis() - startedDriving);
        assertTrue(game.is("MainCanvas", "showLapCounter"));
        game.crossLine();
        assertFalse(game.is("MainCanvas", "finished"));

        game.key(GameHarness.RIGHT_SOFT);
        assertTrue(game.is("MainCanvas", "onTitle"));
        assertTrue(game.onMenu("trackMenu"));
        assertEquals(2, game.num("MainCanvas", "menuIndex"));
    }

    /**
     * Single race is the second main entry; SELECT on a track highlights entry 39, whose SELECT
     * starts qualifying alone. Two crossings time one lap, and with only that time on the track
     * the player takes gridSlot 1 of the nine-place list, under the player's name. Entry 24 then
     * starts the race, and the player's place begins at the grid slot.
     */
    @Test
    public void job4SingleRaceQualifiesRacesAndRanksTheLap() throws Exception {
        game = GameHarness.start();
        game.keys(GameHarness.DOWN, GameHarness.SELECT);
        game.key(GameHarness.SELECT);
        assertEquals(39, game.entry());
        game.key(GameHarness.SELECT);
        assertTrue(game.is("EnemyManager", "inactive"));
        game.waitForRace();
        game.hold(GameHarness.UP);
        game.crossLine();
        game.crossLine();
        game.waitFor("the qualifying list", () -> game.is("MainCanvas", "onTitle"));
        assertTrue(game.is("MainCanvas", "showQualifying"));
        int slot = game.num("MainCanvas", "gridSlot");
        assertEquals(1, slot);
        assertEquals(9, ((long[]) game.get("MainCanvas", "bestTimes")).length);
        assertEquals(game.get("MainCanvas", "playerName"), game.names()[slot - 1]);

        game.key(GameHarness.SELECT);
        assertEquals(24, game.entry());
        game.set("MainCanvas", "opponentCount", (byte) 1);
        game.key(GameHarness.SELECT);
        assertEquals(slot, game.num("EnemyManager", "position"));
        int place = raceBehindRivals();
        assertTrue(game.is("MainCanvas", "showRaceResult"));
        assertEquals("Position: " + place, game.call("MainCanvas", "getString", 45));
        long lap = game.big("RoadRenderer", "bestLapTime");

        // SELECT on the result, one press of '2' and the first RIGHT_SOFT enter the name A padded
        // to four characters, and the second RIGHT_SOFT leaves; the race's best lap must then head
        // table 1 under that name.
        game.keys(GameHarness.SELECT, '2', GameHarness.RIGHT_SOFT, GameHarness.RIGHT_SOFT);
        assertEquals(35, game.entry());
        assertEquals(lap, game.times(1)[0]);
        game.key(GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "showResults"));
        assertEquals("A   ", game.names()[0]);
    }

    /**
     * Cup is the third main entry, and a fresh store holds -1, no result, for each of the sixteen
     * tracks in table 36. After the first race the place is stored for track 0 and the track list
     * stays open. Through cupMenu the test takes up the cup again and moves on to track 1, then
     * stores fifteen results, leaving only track 15 empty, and the track list moves there.
     */
    @Test
    public void job5CupStoresEachPlaceOffersToContinueAndRanksTheTotal() throws Exception {
        game = GameHarness.start();
        game.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "cupMode"));
        for (long result : game.times(36))
            assertEquals(-1, result);
        int place = raceOnSelectedTrack();
        game.key(GameHarness.RIGHT_SOFT);
        assertEquals(place, game.times(36)[0]);
        assertTrue(game.onMenu("trackMenu"));

        game.keys(GameHarness.RIGHT_SOFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.onMenu("cupMenu"));
        game.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(36, game.entry());
        game.keys(GameHarness.SELECT, GameHarness.SELECT, GameHarness.UP, GameHarness.UP, GameHarness.UP);
        assertEquals(29, game.entry());
        game.key(GameHarness.SELECT);
        game.waitFor("the next track", () -> game.num("MainCanvas", "menuIndex") == 1);

        // The fifteen stored places are worth 99 points together, so a ninth place on the last
        // track gives -99 in totals table 34; seventh and eighth add 2 and 1 points, which the
        // expected value subtracts, as totals are kept negated so that the ascending table puts
        // the most points first.
        long[] results = {1, 2, 3, 4, 5, 6, 7, 8, 11, 1, 1, 1, 1, 1, 1, -1};
        game.storeTimes(36, results);
        game.waitFor("the last track", () -> game.num("MainCanvas", "menuIndex") == 15);
        place = raceOnSelectedTrack();
        game.key(GameHarness.RIGHT_SOFT);
        assertTrue(game.is("MainCanvas", "showAfterRace"));
        assertEquals(-99 - (place == 7 ? 2 : place == 8 ? 1 : 0), game.times(34)[0]);
    }

    /**
     * SELECT, DOWN, SELECT on the high score menu shows track table 2 as a results list, and the
     * same keys again show the cup totals of table 34 as a times list, each headed by the name
     * stored with its first place.
     */
    @Test
    public void job6HighScoresListTrackRecordsAndCupTotals() throws Exception {
        game = GameHarness.start();
        game.storeTimes(2, new long[] {61000, 999999, 999999, 999999, 999999, 999999}, "ABCD", " ", " ", " ", " ", " ");
        game.storeTimes(34, new long[] {-99, 999999, 999999, 999999, 999999, 999999}, "WINNR", " ", " ", " ", " ", " ");
        game.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.onMenu("highScoreMenu"));
        game.keys(GameHarness.SELECT, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "showResults"));
        assertEquals("ABCD", game.names()[0]);
        assertEquals(61000, ((long[]) game.get("MainCanvas", "bestTimes"))[0]);

        game.keys(GameHarness.SELECT, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "showTimes"));
        assertEquals("WINNR", game.names()[0]);
    }

    /**
     * The options menu, entry 25, toggles music, sound and the class in that order. Twenty SELECTs
     * on the lap count end on 1, so the count wraps, and one SELECT raises race laps from the
     * starting 3 to 4. Two presses of '5' give 'k', '9' commits it in upper case and starts 'w',
     * and LEFT_SOFT commits that and pads the name to four characters; leaving with RIGHT_SOFT
     * writes record 33.
     */
    @Test
    public void job7OptionsToggleWrapTakeANameAndAreSaved() throws Exception {
        game = GameHarness.start();
        game.keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        game.keys(GameHarness.SELECT, GameHarness.DOWN, GameHarness.SELECT, GameHarness.DOWN, GameHarness.SELECT);
        assertFalse(game.is("MainCanvas", "musicOn"));
        assertFalse(game.is("MainCanvas", "soundOn"));
        assertEquals(40, game.num("EnemyManager", "mass"));
        game.key(GameHarness.DOWN);
        for (int i = 0; i < 20; i++)
            game.key(GameHarness.SELECT);
        assertEquals(1, game.num("MainCanvas", "lapCount"));
        game.keys(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals(4, game.num("MainCanvas", "opponentCount"));
        game.keys(GameHarness.DOWN, GameHarness.SELECT, '5', '5', '9', GameHarness.LEFT_SOFT);
        assertEquals("Kw  ", game.get("MainCanvas", "playerName"));

        game.key(GameHarness.RIGHT_SOFT);
        assertArrayEquals(new Object[] {false, false, (byte) 40, (byte) 1, (byte) 4, "Kw  "}, settings(game.record(33)));
    }

    /**
     * Two UPs from the first entry wrap round to the keypad entry; SELECT closes that screen, and
     * the entry below it opens the credits, which LEFT_SOFT closes back onto the main menu.
     */
    @Test
    public void job8KeysAndCreditsOpenAndClose() throws Exception {
        game = GameHarness.start();
        game.keys(GameHarness.UP, GameHarness.UP, GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "showKeypad"));
        game.key(GameHarness.SELECT);
        assertFalse(game.is("MainCanvas", "showKeypad"));
        game.keys(GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(game.is("MainCanvas", "showCredits"));
        game.key(GameHarness.LEFT_SOFT);
        assertFalse(game.is("MainCanvas", "showCredits"));
        assertTrue(game.onMenu("mainMenu"));
    }

    /**
     * Two SELECTs start free play on the first track, and lastPlayed 0 is expected by the second
     * light. Keys are held without release, so '1' leans while UP is still down, and DOWN must
     * brake more than 10 below the speed read when it went down. STAR turns the minimap off.
     */
    @Test
    public void job9DrivingLightsAcceleratesSteersBrakesPausesAndLeaves() throws Exception {
        game = GameHarness.start();
        game.keys(GameHarness.SELECT, GameHarness.SELECT);
        game.waitFor("the second light", () -> game.num("MainCanvas", "startCount") > 2);
        assertEquals(0, game.num("MainCanvas", "lastPlayed"));
        game.waitForRace();
        game.hold(GameHarness.UP);
        game.waitFor("speed", () -> game.num("RoadRenderer", "timeScale") > 40);
        game.hold('1');
        game.waitFor("a lean to the left", () -> game.num("EnemyManager", "pose") < 4);
        game.hold(GameHarness.DOWN);
        int speed = game.num("RoadRenderer", "timeScale");
        game.waitFor("braking", () -> game.num("RoadRenderer", "timeScale") < speed - 10);
        game.key(GameHarness.STAR);
        assertFalse(game.is("MainCanvas", "showMinimap"));

        // After 600 ms paused, gameStarted must have moved forward at least as far, so the paused
        // time drops out of the race clock.
        long started = game.big("RoadRenderer", "gameStarted");
        game.key(GameHarness.LEFT_SOFT);
        assertTrue(game.is("MainCanvas", "paused"));
        GameHarness.pause(600);
        game.key(GameHarness.LEFT_SOFT);
        assertFalse(game.is("MainCanvas", "paused"));
        assertTrue(game.big("RoadRenderer", "gameStarted") >= started + 600);

        game.key(GameHarness.RIGHT_SOFT);
        assertTrue(game.is("MainCanvas", "onTitle"));
    }

    /**
     * Showing a Form hides the canvas: the loop stops, the race pauses and lastTickTime stays put
     * over 300 ms, while showing the canvas again restarts the ticks. pauseApp and startApp keep
     * the same canvas on screen.
     */
    @Test
    public void job10HidingStopsTheLoopAndShowingGoesOn() throws Exception {
        game = GameHarness.start();
        Displayable canvas = (Displayable) game.screen();
        game.keys(GameHarness.SELECT, GameHarness.SELECT);
        game.show(new Form("call"));
        game.waitFor("the hidden canvas", () -> !game.is("MainCanvas", "running"));
        assertTrue(game.is("MainCanvas", "paused"));
        GameHarness.pause(300);
        long tick = game.big("MainCanvas", "lastTickTime");
        GameHarness.pause(300);
        assertEquals(tick, game.big("MainCanvas", "lastTickTime"));
        game.show(canvas);
        game.waitFor("the loop", () -> game.big("MainCanvas", "lastTickTime") > tick);

        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        assertSame(canvas, game.screen());

        game.key(GameHarness.RIGHT_SOFT);
        game.show(new Form("call"));
        // Clearing lastPlayed while the canvas is hidden means that the 4 waited for below can
        // only come from showing the menu canvas again.
        game.set("MainCanvas", "lastPlayed", (byte) -1);
        game.show(canvas);
        game.waitFor("the title tune", () -> game.num("MainCanvas", "lastPlayed") == 4);
    }
}
