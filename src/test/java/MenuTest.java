/*
 * Walks the menus of one running game in a fixed order: NAME_ASCENDING and the test1 to test5
 * prefixes make each test start where the one before it stopped, normally on the main menu (screen
 * 1). test1 boots the game, test3 saves settings that test4 reads back through
 * FutbolSalaStore.initialize, and test5 ends the MIDlet, so it has to stay last. playerState
 * reports the music player's state, or -1 when there is no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, in one running game: start, music, options, saved settings and exit (last,
 * since it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static int playerState() throws Exception
    {
        Object player = Game.get("FutsalMidlet.player");
        // The player's getState is read by reflection; the tests compare it with 400, which they
        // label STARTED.
        return player == null ? -1 : (Integer) Game.invoke(player, "getState");
    }

    @Test
    public void test1StartShowsSplashLogoTitleThenMainMenu() throws Exception
    {
        Game.start();
        Game.waitFor("the splash", () -> Game.screen() == 20, 10000);
        Game.waitFor("the logo", () -> Game.screen() == 21, 10000);
        Game.waitFor("the title", () -> Game.screen() == 22, 10000);
        // The title must still show after a second without input.
        Thread.sleep(1000);
        assertEquals("the title waits for fire", 22, Game.screen());
        Game.keys(Game.FIRE);
        assertEquals(1, Game.screen());
        assertEquals(5, Game.canvas("rowCount"));
        String[] strings = (String[]) Game.canvas("strings");
        assertEquals("Amistoso", strings[0]);
        assertEquals("Salir", strings[4]);
    }

    @Test
    public void test2MenuTuneStartsAndReplaysEvery20Seconds() throws Exception
    {
        assertEquals("/futsal.mid", Game.get("FutsalMidlet.currentTrack"));
        assertEquals("STARTED", 400, playerState());
        long before = System.currentTimeMillis();
        // Backdating timerStart by just over 20 seconds makes the replay due; the wait then holds
        // once the game sets timerStart to now or later.
        Game.canvas("timerStart", before - 20001L);
        Game.waitFor("the tune to be played again", () -> (Long) Game.canvas("timerStart") >= before, 2000);
        assertEquals(400, playerState());
    }

    @Test
    public void test3OptionsChangeSettings() throws Exception
    {
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(2, Game.screen());
        // half length: 2 min, right to 3, right wraps to 1
        Game.keys(Game.RIGHT);
        assertEquals((byte) 3, Game.get("FutsalMidlet.mode"));
        Game.keys(Game.RIGHT);
        assertEquals((byte) 1, Game.get("FutsalMidlet.mode"));
        // sound off stops the music
        Game.keys(Game.DOWN, Game.RIGHT);
        assertEquals(false, Game.get("FutsalMidlet.soundOn"));
        assertNotEquals(400, playerState());
        // difficulty
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(6, Game.screen());
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals((byte) 2, Game.get("FutsalMidlet.level"));
        assertEquals(2, Game.screen());
        // help, controls and credits open and return
        int[][] texts = {{3, 3}, {4, 8}, {5, 4}};
        for (int[] text : texts)
        {
            for (int i = 0; i < text[0]; i++)
            {
                Game.keys(Game.DOWN);
            }
            Game.keys(Game.FIRE);
            assertEquals(text[1], Game.screen());
            Game.keys(Game.FIRE);
            assertEquals(2, Game.screen());
        }
        // Opens the credits once more to check that the left soft key also returns.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.keys(Game.SOFT_LEFT);
        assertEquals("back from the credits", 2, Game.screen());
        // Guardar saves and goes to the main menu; with sound off the tune is not replayed
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, Game.screen());
        // With sound off, the idle timer stays disarmed, so even an overdue timerStart of 0 does
        // not start the player.
        assertFalse((Boolean) Game.canvas("idleTimerArmed"));
        Game.canvas("timerStart", 0L);
        Thread.sleep(300);
        assertNotEquals(400, playerState());
    }

    @Test
    public void test4SavedSettingsComeBackFromTheRecordStore() throws Exception
    {
        // Values that differ from those test3 saved, so initialize can only restore mode 1, level
        // 2 and sound off by reading the store.
        Game.set("FutsalMidlet.mode", (byte) 3);
        Game.set("FutsalMidlet.level", (byte) 0);
        Game.set("FutsalMidlet.soundOn", true);
        Game.call("FutbolSalaStore.initialize");
        assertEquals((byte) 1, Game.get("FutsalMidlet.mode"));
        assertEquals((byte) 2, Game.get("FutsalMidlet.level"));
        assertEquals(false, Game.get("FutsalMidlet.soundOn"));
    }

    @Test
    public void test5ExitSavesAndEndsTheMidlet() throws Exception
    {
        Object midlet = Game.midlet();
        // Level 0 is set just before exit, so the saved record can be told apart from the 1 set
        // afterwards.
        Game.set("FutsalMidlet.level", (byte) 0);
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        Game.press(Game.FIRE);
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer the cached
        // one.
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        Game.set("FutsalMidlet.level", (byte) 1);
        // Reads the settings back from the store after the MIDlet has ended.
        Game.call("FutbolSalaStore.initialize");
        assertEquals("saved on exit", (byte) 0, Game.get("FutsalMidlet.level"));
    }
}
