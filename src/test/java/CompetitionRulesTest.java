/*
 * Checks FutbolSalaStore's league and cup bookkeeping without playing matches. Each test sets
 * fields and calls methods through Game on the store the started game holds, then reads the tables
 * back. Every test starts the competitions it needs itself, so none depends on what another left
 * behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the competitions rest on, called on FutbolSalaStore as the running game loaded it.
 */
public class CompetitionRulesTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
    }

    /**
     * One of the store's tables indexed by round, then match.
     */
    static byte[][] bytes(String name) throws Exception
    {
        return (byte[][]) Game.get("FutbolSalaStore." + name);
    }

    @Test
    public void leagueScheduleIsADoubleRoundRobin() throws Exception
    {
        // The schedule is checked for all 30 rounds of 8 matches among 16 teams.
        Game.call("FutbolSalaStore.startSeason", (byte) 0);
        boolean[][] met = new boolean[16][16];
        for (int r = 0; r < 30; r++)
        {
            boolean[] plays = new boolean[16];
            for (int i = 0; i < 8; i++)
            {
                int home = bytes("homeTeams")[r][i];
                int away = bytes("awayTeams")[r][i];
                // met is keyed on the ordered pair, so each team meets each opponent once at home
                // and once away; 15 rounds of 8 matches cover all 120 pairs once.
                assertTrue("each team once a round", !plays[home] && !plays[away] && home != away);
                plays[home] = plays[away] = true;
                assertTrue("each pair once each way", !met[home][away]);
                met[home][away] = true;
                // From round 15 on every match must reverse one already played, so the first 15
                // rounds hold the first legs.
                if (r >= 15)
                {
                    assertTrue("the return legs come second", met[away][home]);
                }
            }
        }
    }

    @Test
    public void roundResultStoresTheUsersGoalsOnTheirSide() throws Exception
    {
        Game.call("FutbolSalaStore.startSeason", (byte) 0);
        // The user is put on the away side of match 2, to show that recordRoundResult takes the
        // user's goals first and files them on whichever side the user played.
        byte away = bytes("awayTeams")[0][2];
        Game.set("FutbolSalaStore.playerTeam", away);
        Game.call("FutbolSalaStore.recordRoundResult", 3, 1);
        assertEquals(3, bytes("awayGoals")[0][2]);
        assertEquals(1, bytes("homeGoals")[0][2]);
        // round is 1-based: 1 after startSeason and 2 once the first day is recorded.
        assertEquals((byte) 2, Game.get("FutbolSalaStore.round"));
    }

    @Test
    public void rankingSplitsTiesByGoalDifferenceThenGoalsScored() throws Exception
    {
        Game.call("FutbolSalaStore.startSeason", (byte) 0);
        // round 2 means one day played, so only round 0 counts; its other four matches stay 0-0.
        Game.set("FutbolSalaStore.round", (byte) 2);
        // match 0 won 2-0, 1 won 3-2, 2 won 2-1, 3 won 1-0, the rest drawn
        int[][] scores = {{2, 0}, {3, 2}, {2, 1}, {1, 0}};
        for (int i = 0; i < 4; i++)
        {
            bytes("homeGoals")[0][i] = (byte) scores[i][0];
            bytes("awayGoals")[0][i] = (byte) scores[i][1];
        }
        Game.call("FutbolSalaStore.computeRanking");
        byte[] order = (byte[]) Game.get("FutbolSalaStore.rankingOrder");
        byte[] home = bytes("homeTeams")[0];
        byte[] away = bytes("awayTeams")[0];
        // All winners have 3 points and sort by goal difference, then goals: the 2-0 (+2) first,
        // then the +1 wins with 3, 2 and 1 goals. The losers mirror this at the bottom: -1 with 2,
        // 1 and 0 goals, then -2. The eight drawing sides, 1 point each, fill places 4 to 11.
        assertArrayEquals(new byte[] {home[0], home[1], home[2], home[3]}, new byte[] {order[0], order[1], order[2], order[3]});
        assertArrayEquals(new byte[] {away[1], away[2], away[3], away[0]}, new byte[] {order[12], order[13], order[14], order[15]});
        byte[] points = (byte[]) Game.get("FutbolSalaStore.points");
        assertEquals(3, points[order[3]]);
        assertEquals(1, points[order[4]]);
        assertEquals(0, points[order[12]]);
    }

    static int winner(int stage, int match) throws Exception
    {
        // A draw counts as a win for the away side.
        return bytes("groupHomeGoals")[stage][match] > bytes("groupAwayGoals")[stage][match]
                ? bytes("groupHomeTeams")[stage][match] : bytes("groupAwayTeams")[stage][match];
    }

    static boolean inStage(int stage, int team) throws Exception
    {
        boolean in = false;
        for (int i = 0; i < bytes("groupHomeTeams")[stage].length; i++)
        {
            in |= bytes("groupHomeTeams")[stage][i] == team || bytes("groupAwayTeams")[stage][i] == team;
        }
        return in;
    }

    @Test
    public void knockoutWinnersMoveOnAndALossPlaysOutTheRest() throws Exception
    {
        // A draw moves the away side on: the user drawing away goes on, drawing at home is out
        Game.call("FutbolSalaStore.startGroupStage", (byte) 5);
        // The user is moved onto the away side of match 3 before drawing it.
        byte away = bytes("groupAwayTeams")[0][3];
        Game.set("FutbolSalaStore.groupPlayerTeam", away);
        Game.call("FutbolSalaStore.recordGroupResult", 1, 1);
        assertTrue("a draw away moves on", inStage(1, away));
        Game.call("FutbolSalaStore.startGroupStage", (byte) 5);
        byte home = bytes("groupHomeTeams")[0][3];
        Game.set("FutbolSalaStore.groupPlayerTeam", home);
        Game.call("FutbolSalaStore.recordGroupResult", 1, 1);
        // Once the user is out, the rest of the cup is played at once.
        assertEquals("a draw at home plays the cup out", true, Game.call("FutbolSalaStore.isGroupStageOver"));
        assertTrue("a draw at home is out", !inStage(1, home) && !inStage(2, home) && !inStage(3, home));

        Game.call("FutbolSalaStore.startGroupStage", (byte) 5);
        // Now team 5, passed to startGroupStage, plays as the user and wins.
        Game.call("FutbolSalaStore.recordGroupResult", 2, 0);
        assertEquals((byte) 2, Game.get("FutbolSalaStore.group"));
        assertTrue("the user's win moves on", inStage(1, 5));
        Game.call("FutbolSalaStore.recordGroupResult", 0, 1);
        // group counts rounds from 1; 5 is past the fourth round, the final.
        assertEquals("played out to the final", (byte) 5, Game.get("FutbolSalaStore.group"));
        for (int stage = 1; stage < 4; stage++)
        {
            for (int i = 0; i < bytes("groupHomeTeams")[stage].length; i++)
            {
                // Match i of a round is played by the winners of matches 2i and 2i + 1 of the
                // round before.
                assertEquals(winner(stage - 1, 2 * i), bytes("groupHomeTeams")[stage][i]);
                assertEquals(winner(stage - 1, 2 * i + 1), bytes("groupAwayTeams")[stage][i]);
                assertNotEquals("no draws", bytes("groupHomeGoals")[stage][i], bytes("groupAwayGoals")[stage][i]);
            }
        }
        assertTrue("the user is out", !inStage(2, 5) && !inStage(3, 5));
    }

    @Test
    public void saveThenInitializeRestoresEveryCompetitionField() throws Exception
    {
        // Both a season and a cup are under way, each with one result, so both have state to save.
        Game.call("FutbolSalaStore.startSeason", (byte) 7);
        Game.call("FutbolSalaStore.recordRoundResult", 4, 2);
        Game.call("FutbolSalaStore.startGroupStage", (byte) 9);
        Game.call("FutbolSalaStore.recordGroupResult", 3, 0);
        String[] tables = {"homeTeams", "awayTeams", "homeGoals", "awayGoals",
            "groupHomeTeams", "groupAwayTeams", "groupHomeGoals", "groupAwayGoals"};
        String[] numbers = {"playerTeam", "round", "groupPlayerTeam", "group",
            "savedSeasonMode", "savedSeasonLevel", "savedGroupMode", "savedGroupLevel"};
        Object[] before = new Object[tables.length + numbers.length];
        for (int i = 0; i < tables.length; i++)
        {
            before[i] = bytes(tables[i]);
        }
        for (int i = 0; i < numbers.length; i++)
        {
            before[tables.length + i] = Game.get("FutbolSalaStore." + numbers[i]);
        }
        // Closing and initializing again stands for a restart; every field must read back as it
        // was.
        Game.call("FutbolSalaStore.close");
        Game.call("FutbolSalaStore.initialize");
        for (int i = 0; i < tables.length; i++)
        {
            byte[][] now = bytes(tables[i]);
            for (int r = 0; r < now.length; r++)
            {
                assertArrayEquals(tables[i], ((byte[][]) before[i])[r], now[r]);
            }
        }
        for (int i = 0; i < numbers.length; i++)
        {
            assertEquals(numbers[i], before[tables.length + i], Game.get("FutbolSalaStore." + numbers[i]));
        }
    }
}
