/*
 * Exercises the match in the game that startGame boots once. Two tests go through menus and key
 * presses on the live canvas; the rest build their own SoccerField through the game's class loader
 * and step it with tick. field(...) wires a new field to the live canvas and a SpriteSet, then
 * starts it with a score and a phase, and shoot places a loose ball by writing its fields
 * directly. Every test shares one game, so settings a test changes, such as FutsalMidlet.mode or
 * level, carry into the others, and the menu-driven tests end back on the main menu (screen 1),
 * which the next one starts from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match: a friendly played through from the main menu, the pause panel, and the rules of
 * SoccerField driven step by step on a field made by the game's own class loader.
 */
public class MatchTest
{
    /**
     * Runs once for the class and leaves the game on the main menu.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.toMainMenu();
    }

    /** A field of the game's own, at the start of the given period. */
    static Object field(int homeGoals, int awayGoals, int phase) throws Exception
    {
        Object game = Game.canvas();
        Object field = Game.type("SoccerField").getConstructor().newInstance();
        // The first public constructor of SpriteSet is called with the canvas as its only
        // argument.
        Object sprites = Game.type("SpriteSet").getConstructors()[0].newInstance(game);
        // attach hands the field the canvas and sprites before start sets the goals to {homeGoals,
        // awayGoals} and picks the period phase.
        Game.invoke(field, "attach", game, sprites);
        Game.invoke(field, "start", homeGoals, awayGoals, phase);
        return field;
    }

    static int tick(Object field) throws Exception
    {
        // The tests read the result as a signal: 1 on the tick that ends the period (or on a
        // golden goal), 0 on the other ticks seen here.
        return (Integer) Game.invoke(field, "tick");
    }

    /** Sends the loose ball from x, y at vx pixels a step. */
    static void shoot(Object field, int x, int y, int vx) throws Exception
    {
        // Positions and speeds carry 8 fraction bits, so x << 8 is x pixels; for example, 478
        // becomes 122368. An owner of -1 marks the ball as loose.
        Game.set(field, "ballX", x << 8);
        Game.set(field, "ballY", y << 8);
        Game.set(field, "ballVX", vx << 8);
        Game.set(field, "ballVY", 0);
        Game.set(field, "owner", -1);
    }

    /** Starts a friendly from the main menu with home team 0 and away team 1. */
    static void kickOffFriendly() throws Exception
    {
        // From the main menu, three fire presses reach the pre-match screen 17, and one more kicks
        // off.
        Game.keys(Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(17, Game.screen());
        Game.press(Game.FIRE);
        Game.waitFor("the match", () -> Game.field() != null, 5000);
    }

    @Test
    public void friendlyMatchFromMenuToResult() throws Exception
    {
        // half length 1 min in the options, then back to the main menu
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        // Stepping left until mode reads 1 ends on the one-minute half whatever mode an earlier
        // test left.
        while ((Byte) Game.get("FutsalMidlet.mode") != 1)
        {
            Game.keys(Game.LEFT);
        }
        Game.keys(Game.SOFT_LEFT);
        Game.keys(Game.FIRE);
        assertEquals(10, Game.screen());
        Game.keys(Game.FIRE);
        assertEquals(11, Game.screen());
        // The first value in the away list must differ from the home choice.
        assertNotEquals("the away list skips the home team", Game.get("GameCanvas.primaryChoice"), ((int[]) Game.canvas("values"))[0]);
        // home team 15: right from away team 14 skips it, round to team 0
        Game.keys(Game.SOFT_LEFT, Game.LEFT, Game.FIRE, Game.LEFT, Game.RIGHT);
        assertEquals(0, ((int[]) Game.canvas("values"))[0]);
        Game.keys(Game.FIRE);
        assertEquals(17, Game.screen());
        // The pre-match screen's stored height must equal the canvas's real height.
        assertEquals("laid out on the full screen", Game.invoke(Game.canvas(), "getHeight"), Game.canvas("screenHeight"));
        assertEquals("first half", 1, Game.canvas("variant"));
        assertEquals(0, Game.canvas("homeGoals"));
        Game.press(Game.FIRE);
        Game.waitFor("the match", () -> Game.field() != null, 5000);
        Object field = Game.field();
        // Moves and kicks once; the score is not asserted, only that it carries over.
        Game.hold(Game.RIGHT, 1500);
        Game.press(Game.FIRE);
        // Allows up to two minutes for a one-minute half to end and the second half's screen
        // (variant 4) to show.
        Game.waitFor("half time, then the second half's screen", () -> Game.result(4), 120000);
        // field was taken before half time, so its goals array can still be read after
        // Game.field() has become null.
        int[] score = (int[]) Game.get(field, "goals");
        assertEquals(score[0], Game.canvas("homeGoals"));
        assertEquals(score[1], Game.canvas("awayGoals"));
        Game.press(Game.FIRE);
        Game.waitFor("the second half", () -> Game.field() != null, 5000);
        assertArrayEquals("the score carries on", score, (int[]) Game.get(Game.field(), "goals"));
        Game.waitFor("the final whistle, then the result", () -> Game.result(2), 120000);
        Game.keys(Game.FIRE);
        assertEquals(1, Game.screen());
    }

    @Test
    public void pausePanelGoesOnOrLeavesTheMatch() throws Exception
    {
        kickOffFriendly();
        Object screen = Game.get("GameCanvas.gameScreen");
        Game.press(Game.POUND);
        assertTrue((Boolean) Game.get(screen, "showingPanel"));
        // The clock must not move during 300 ms with the panel open, and after fire it must rise
        // within two seconds.
        int clock = (Integer) Game.get(Game.field(), "clock");
        Thread.sleep(300);
        assertEquals("paused", clock, Game.get(Game.field(), "clock"));
        Game.press(Game.FIRE);
        Game.waitFor("play to go on", () -> (Integer) Game.get(Game.field(), "clock") > clock, 2000);
        // the phone hiding the canvas opens the panel too
        Game.invoke(Game.canvas(), "hideNotify");
        Game.invoke(Game.canvas(), "showNotify");
        assertTrue((Boolean) Game.get(screen, "showingPanel"));
        // "Menú" on normal difficulty: back to the main menu
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the main menu", () -> Game.field() == null && Game.screen() == 1, 5000);
        // on hard it counts 0-3
        Game.set("FutsalMidlet.level", (byte) 2);
        kickOffFriendly();
        Game.press(Game.POUND);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the result", () -> Game.result(2), 5000);
        assertEquals(0, Game.canvas("homeGoals"));
        assertEquals(3, Game.canvas("awayGoals"));
        Game.keys(Game.FIRE);
        assertEquals(1, Game.screen());
        Game.set("FutsalMidlet.level", (byte) 1);
    }

    @Test
    public void goalCountsOnlyInsideTheMouthAndScoresCarryOn() throws Exception
    {
        // Phase 2 at 2-1: start must keep the score it is given.
        Object field = field(2, 1, 2);
        assertArrayEquals(new int[] {2, 1}, (int[]) Game.get(field, "goals"));
        // beside the post: the ball comes back into play
        shoot(field, 478, 70, 6);
        // At 6 px a step from x 478, one tick takes the ball past the right edge.
        tick(field);
        assertArrayEquals(new int[] {2, 1}, (int[]) Game.get(field, "goals"));
        assertTrue((Integer) Game.get(field, "ballVX") < 0);
        // inside the mouth, at either goal; play restarts from the centre
        shoot(field, 478, 80, 6);
        tick(field);
        assertArrayEquals(new int[] {3, 1}, (int[]) Game.get(field, "goals"));
        // After a goal the ball is back at 240, 100 in pixels.
        assertEquals(240 << 8, Game.get(field, "ballX"));
        assertEquals(100 << 8, Game.get(field, "ballY"));
        // Leftwards from x 2 reaches the other goal, which scores for the away side.
        shoot(field, 2, 120, -6);
        tick(field);
        assertArrayEquals(new int[] {3, 2}, (int[]) Game.get(field, "goals"));
    }

    @Test
    public void periodEndsOnTimeAndTickReturnsOneOnce() throws Exception
    {
        // With mode 1, phase 1 must end on tick 900 and phase 4 on tick 450; the 30 extra ticks
        // check that tick returns 1 exactly once.
        Game.set("FutsalMidlet.mode", (byte) 1);
        int[][] periods = {{1, 900}, {4, 450}};
        for (int[] period : periods)
        {
            Object field = field(0, 0, period[0]);
            int ones = 0;
            int endedAt = 0;
            for (int step = 1; step <= period[1] + 30; step++)
            {
                if (tick(field) == 1)
                {
                    ones++;
                    endedAt = step;
                }
            }
            assertEquals(1, ones);
            assertEquals(period[1], endedAt);
        }
    }

    @Test
    public void goldenGoalEndsOnTheFirstGoal() throws Exception
    {
        // Phase 5 at 1-1: the first tick returns 0, a goal makes the next one return 1, and the
        // tick after that returns 0 again.
        Object field = field(1, 1, 5);
        assertEquals(0, tick(field));
        shoot(field, 2, 100, -6);
        assertEquals(1, tick(field));
        assertArrayEquals(new int[] {1, 2}, (int[]) Game.get(field, "goals"));
        assertEquals(0, tick(field));
    }

    @Test
    public void keeperHoldsAShotWithinReachThenClearsIt() throws Exception
    {
        Object field = field(0, 0, 1);
        shoot(field, 400, 100, 6);
        // Up to 40 ticks for player 5, the away keeper, to take the shot, then 15 more for him to
        // clear it.
        for (int step = 0; step < 40 && (Integer) Game.get(field, "owner") != 5; step++)
        {
            tick(field);
        }
        assertEquals("the away keeper holds it", 5, Game.get(field, "owner"));
        for (int step = 0; step < 15; step++)
        {
            tick(field);
        }
        assertEquals(-1, Game.get(field, "owner"));
        assertTrue("cleared towards the other half", (Integer) Game.get(field, "ballVX") < 0);
        assertArrayEquals(new int[] {0, 0}, (int[]) Game.get(field, "goals"));
    }

    @Test
    public void arrowsMoveTheActivePlayerAndFireKicks() throws Exception
    {
        Object field = field(0, 0, 1);
        int active = (Integer) Game.get(field, "activePlayer");
        int y = ((int[]) Game.get(field, "posY"))[active];
        // keyBits is written directly: 2 moves the active player 3 px down in one tick, and 0x10
        // kicks.
        Game.set(Game.canvas(), "keyBits", 2);
        Thread.sleep(200);
        tick(field);
        assertEquals("3 px down", y + (3 << 8), ((int[]) Game.get(field, "posY"))[active]);
        // The active player is given the ball first, so the fire bit has something to kick.
        Game.set(field, "owner", active);
        Game.set(Game.canvas(), "keyBits", 0x10);
        Thread.sleep(200);
        tick(field);
        // Cleared so that the fire bit does not stay set for later tests.
        Game.set(Game.canvas(), "keyBits", 0);
        assertEquals(-1, Game.get(field, "owner"));
        assertTrue("kicked the way he faces", (Integer) Game.get(field, "ballVY") > 0);
        // a released key leaves the game keys, 0 too
        Game.press(Game.ZERO);
        assertEquals(0, Game.invoke(Game.canvas(), "getGameKeys"));
    }
}
