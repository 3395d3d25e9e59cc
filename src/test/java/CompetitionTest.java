/*
 * Drives the running game through its menus by key presses to play a league and a cup end to end.
 * The tests run in name order on one shared game, each starting on the screen where the previous
 * one stopped. Matches are not played out: each period is ended through the field's clock after
 * the score is written into its goals. Screen numbers are checked after key sequences to show
 * where the menus led.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * League and cup from the main menu, in one running game. Matches are shortened by ending the
 * clock of the game's own SoccerField with the score each test needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.toMainMenu();
    }

    /** From the pre-match screen: plays one period to the given score, then waits for variant. */
    static void playPeriod(int home, int away, int variant) throws Exception
    {
        // FIRE on the pre-match screen starts the period; field stays null until a match runs.
        Game.press(Game.FIRE);
        Game.waitFor("the match", () -> Game.field() != null, 5000);
        // This is the field's own goals array, so the period ends on the score written here.
        int[] score = (int[]) Game.get(Game.field(), "goals");
        score[0] = home;
        score[1] = away;
        Game.waitFor("the end of the period", () ->
        {
            Object field = Game.field();
            if (field != null)
            {
                // 1 << 20 is past any period length, so the next tick ends the period; it is
                // written on every poll because start resets clock to 0.
                Game.set(field, "clock", 1 << 20);
            }
            return Game.result(variant);
        }, 5000);
    }

    /** From the competition screen: plays the match day to a result of the user's team. */
    static void playDay(int home, int away) throws Exception
    {
        // FIRE on the competition screen leads to the pre-match screen, 17.
        Game.keys(Game.FIRE);
        assertEquals(17, Game.screen());
        // Result 4 is awaited after the first half and 2 after the last period.
        playPeriod(home, away, 4);
        playPeriod(home, away, 2);
        Game.keys(Game.FIRE);
    }

    static byte[][] bytes(String name) throws Exception
    {
        return (byte[][]) Game.get("FutbolSalaStore." + name);
    }

    static byte number(String name) throws Exception
    {
        return (Byte) Game.get("FutbolSalaStore." + name);
    }

    /** The index of team's match in the given round of the league. */
    static int matchOf(int round, int team) throws Exception
    {
        // Each of the eight matches of a round has two teams, and a team plays once a round.
        for (int i = 0; i < 8; i++)
        {
            if (bytes("homeTeams")[round][i] == team || bytes("awayTeams")[round][i] == team)
            {
                return i;
            }
        }
        throw new AssertionError("team " + team + " does not play in round " + round);
    }

    @Test
    public void test1NewLeaguePlaysTheFirstMatchDay() throws Exception
    {
        // Into a new league at difficulty 2; three RIGHTs then pick team 3.
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(7, Game.screen());
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals("difficulty of a new competition", (byte) 2, Game.get("FutsalMidlet.level"));
        assertEquals(12, Game.screen());
        Game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals((byte) 3, number("playerTeam"));
        assertEquals((byte) 1, number("round"));
        Game.keys(Game.FIRE);
        assertEquals(17, Game.screen());
        assertEquals("your team at home", 3, Game.get("GameCanvas.primaryChoice"));
        // The pre-match opponent is the one the store gives the user this day.
        assertEquals(Game.call("FutbolSalaStore.getOpponent"), Game.get("GameCanvas.secondaryChoice"));
        // The second period's score, 2-1, is the final one.
        playPeriod(1, 0, 4);
        playPeriod(2, 1, 2);
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals((byte) 2, number("round"));
        // Round 0 holds the user's 2-1 on the user's side, home or away.
        int mine = matchOf(0, 3);
        boolean home = bytes("homeTeams")[0][mine] == 3;
        assertEquals(home ? 2 : 1, bytes("homeGoals")[0][mine]);
        assertEquals(home ? 1 : 2, bytes("awayGoals")[0][mine]);
        // The other seven matches get scores of their own; at least one goal among them is
        // expected.
        int goals = 0;
        for (int i = 0; i < 8; i++)
        {
            goals += i == mine ? 0 : bytes("homeGoals")[0][i] + bytes("awayGoals")[0][i];
        }
        assertTrue("the other matches get scores", goals > 0);
    }

    @Test
    public void test2StandingsCountPointsAndScroll() throws Exception
    {
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(15, Game.screen());
        byte[] points = (byte[]) Game.get("FutbolSalaStore.points");
        // After one day each team has 3 for a win, 1 for a draw and 0 for a loss.
        for (int i = 0; i < 8; i++)
        {
            int h = bytes("homeGoals")[0][i];
            int a = bytes("awayGoals")[0][i];
            assertEquals(h > a ? 3 : h == a ? 1 : 0, points[bytes("homeTeams")[0][i]]);
            assertEquals(a > h ? 3 : h == a ? 1 : 0, points[bytes("awayTeams")[0][i]]);
        }
        byte[] order = (byte[]) Game.get("FutbolSalaStore.rankingOrder");
        for (int i = 1; i < 16; i++)
        {
            assertTrue(points[order[i - 1]] >= points[order[i]]);
        }
        // DOWN moves the first shown row to 1.
        Game.keys(Game.DOWN);
        assertEquals("the list scrolls", 1, ((int[]) Game.canvas("values"))[0]);
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
    }

    @Test
    public void test3ResultsTurnPagesUpToTheLastDay() throws Exception
    {
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(16, Game.screen());
        // Pages run from day 0 to 29: LEFT stops at 0 and RIGHT at 29.
        Game.keys(Game.RIGHT);
        assertEquals(1, Game.canvas("pageIndex"));
        Game.keys(Game.LEFT, Game.LEFT);
        assertEquals(0, Game.canvas("pageIndex"));
        Game.canvas("pageIndex", 28);
        Game.keys(Game.RIGHT, Game.RIGHT);
        assertEquals(29, Game.canvas("pageIndex"));
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
    }

    /** Sets the first 29 days so that the user's team won (or lost) them all, 1-0. */
    static void leagueToLastDay(boolean won) throws Exception
    {
        // Only the user's match gets a goal; all others stay 0-0. homeWins holds when the user is
        // at home and should win, or away and should lose, and the winning side scores 1.
        byte team = number("playerTeam");
        for (int r = 0; r < 29; r++)
        {
            for (int i = 0; i < 8; i++)
            {
                boolean mine = bytes("homeTeams")[r][i] == team || bytes("awayTeams")[r][i] == team;
                boolean homeWins = mine && (bytes("homeTeams")[r][i] == team) == won;
                bytes("homeGoals")[r][i] = (byte) (mine && homeWins ? 1 : 0);
                bytes("awayGoals")[r][i] = (byte) (mine && !homeWins ? 1 : 0);
            }
        }
        // round 30 leaves only the last day; save stores the tables where initialize will read
        // them.
        Game.set("FutbolSalaStore.round", (byte) 30);
        Game.call("FutbolSalaStore.save");
    }

    @Test
    public void test4LeagueEndsOnChampionOrCompetitionOver() throws Exception
    {
        leagueToLastDay(true);
        playDay(1, 0);
        assertEquals("champion", 18, Game.screen());
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
        // After day 30 FIRE starts no match; the sleep gives a field time to appear if one would.
        Game.keys(Game.FIRE);
        Thread.sleep(300);
        assertNull("no match after day 30", Game.field());
        assertEquals(9, Game.screen());
        // Back to the last day, with every match of the user's lost this time.
        leagueToLastDay(false);
        playDay(0, 1);
        assertEquals("competition over", 19, Game.screen());
        Game.keys(Game.FIRE);
    }

    @Test
    public void test5LeagueUnderWayContinuesAfterARestart() throws Exception
    {
        // A restart, then the league under way is continued from the menu.
        Game.call("FutbolSalaStore.close");
        Game.call("FutbolSalaStore.initialize");
        byte team = number("playerTeam");
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, Game.screen());
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(13, Game.screen());
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals(team, number("playerTeam"));
        // 31 is past the last day played in test 4.
        assertEquals((byte) 31, number("round"));
        Game.keys(Game.SOFT_LEFT);
        assertEquals(13, Game.screen());
        // Starting a new league instead resets round to 1.
        Game.keys(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals("a new season", (byte) 1, number("round"));
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, Game.screen());
    }

    @Test
    public void test6CupDrawGoesToExtraTimeThenGoldenGoalAndALossPlaysOut() throws Exception
    {
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(7, Game.screen());
        // Straight into a new cup, whose first round is group 1.
        Game.keys(Game.FIRE, Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals((byte) 1, number("group"));
        Game.keys(Game.FIRE);
        // 1-1 after both halves leads to extra time and then golden goal, where the 2-1 written
        // ends the match.
        playPeriod(1, 1, 4);
        playPeriod(1, 1, 6);
        playPeriod(1, 1, 5);
        playPeriod(2, 1, 2);
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
        assertEquals((byte) 2, number("group"));
        // A loss in round two puts the user out and the cup is played to its end, group 5.
        playDay(0, 1);
        assertEquals("competition over", 19, Game.screen());
        assertEquals((byte) 5, number("group"));
        assertEquals("quarter-finalist", (byte) 2, ((byte[]) Game.get("FutbolSalaStore.tally"))[0]);
        Game.keys(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(15, Game.screen());
        byte[] tally = (byte[]) Game.get("FutbolSalaStore.tally");
        byte[] order = (byte[]) Game.get("FutbolSalaStore.finalRanking");
        // By final ranking: 5 for the winner, 4 the runner-up, 3 for two beaten semi-finalists, 2
        // for four quarter-finalists and 1 for the eight out in the first round.
        int[] placings = {5, 4, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1};
        for (int i = 0; i < 16; i++)
        {
            assertEquals(placings[i], tally[order[i]]);
        }
        Game.keys(Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(16, Game.screen());
        // Four pages, 0 to 3; the fourth RIGHT stays on 3.
        Game.keys(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals("four rounds", 3, Game.canvas("pageIndex"));
        Game.keys(Game.FIRE);
        assertEquals(9, Game.screen());
    }

    @Test
    public void test7NewCupWonShowsTheChampion() throws Exception
    {
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals("a cup under way", 13, Game.screen());
        Game.keys(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(9, Game.screen());
        // Rounds 1 to 3 won 1-0, each advancing group; the final then makes the user champion.
        for (int round = 1; round < 4; round++)
        {
            playDay(1, 0);
            assertEquals((byte) (round + 1), number("group"));
        }
        playDay(1, 0);
        assertEquals("champion", 18, Game.screen());
    }
}
