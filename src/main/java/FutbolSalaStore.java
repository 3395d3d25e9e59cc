/*
 * Holds the state of a 16-team futsal league season and a 16-team knockout bracket in static
 * arrays, and saves that state in a MIDP RecordStore. initialize allocates every array and then
 * loads any saved state, so it must run before any other method. startSeason and startGroupStage
 * draw a random permutation of team numbers and build fresh schedules. The getOpponent methods and
 * the recordRoundResult and recordGroupResult methods then read and write the player's current
 * match, simulate the other matches and advance the round or stage. computeRanking and
 * computeFinalRanking derive standings from the stored scores. close saves and then drops the
 * arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class FutbolSalaStore
{
	//Season schedule
	public static byte [][] homeTeams;
	/**
	 * Indexed [round-1][match]: 30 rounds of 8 matches, so each of the 16 teams appears once per
	 * round; entries are team numbers 0 to 15, and the goal arrays below use the same indexing.
	 */
	public static byte [][] awayTeams;
	public static byte [][] homeGoals;
	public static byte [][] awayGoals;

	/**
	 * Team number the player controls in the league; getOpponent and recordRoundResult find the
	 * player's match by this value.
	 */
	public static byte playerTeam;
	/**
	 * 1-based number of the round still to be played; it becomes 31 once round 30 is recorded.
	 */
	public static byte round;
	/**
	 * Filled by computeRanking with team numbers from first place to last.
	 */
	public static byte [] rankingOrder;
	/**
	 * points[t] holds team t's league points, rebuilt from scratch by each computeRanking call.
	 */
	public static byte [] points;

	//Group stage
	public static byte [][] groupHomeTeams;
	/**
	 * Bracket indexed [stage][match]: stage 0 has 8 matches, then 4, 2 and the final's 1. Stage 0
	 * comes from loadGroupSchedule, and later stages are filled with winners by recordGroupResult.
	 */
	public static byte [][] groupAwayTeams;
	public static byte [][] groupHomeGoals;
	public static byte [][] groupAwayGoals;

	/**
	 * Team number the player controls in the bracket; it is kept after elimination, when it no
	 * longer appears in later stages.
	 */
	public static byte groupPlayerTeam;
	/**
	 * 1-based number of the stage still to be played; it becomes 5 once the final is recorded.
	 */
	public static byte group;
	/**
	 * Filled by computeFinalRanking with team numbers ordered by how far each team went.
	 */
	public static byte [] finalRanking;
	/**
	 * tally[t] counts the bracket stages team t reached, plus one for the champion.
	 */
	public static byte [] tally;

	//Store
	private static final String STORE_NAME = new String ("FutbolSala");

	//Instanciate
	private static RecordStore recordStore;
	/**
	 * Used by the schedule shuffles and the simulated scores; it is created in initialize and
	 * cleared in close.
	 */
	private static Random random;

	/**
	 * Copied from FutsalMidlet.mode and level when a season or bracket starts, and persisted in
	 * record 6 with the current FutsalMidlet settings.
	 */
	public static byte savedSeasonMode;
	public static byte savedSeasonLevel;
	public static byte savedGroupMode;
	public static byte savedGroupLevel;

	public static void initialize ()
	{
		//Season schedule
		homeTeams = new byte [30] [8];
		awayTeams = new byte [30] [8];
		homeGoals = new byte [30] [8];
		awayGoals = new byte [30] [8];

		rankingOrder = new byte [16];
		points = new byte [16];

		//Group stage
		groupHomeTeams = new byte [4] [];
		groupHomeTeams [0] = new byte [8];
		groupHomeTeams [1] = new byte [4];
		groupHomeTeams [2] = new byte [2];
		groupHomeTeams [3] = new byte [1];

		groupAwayTeams = new byte [4] [];
		groupAwayTeams [0] = new byte [8];
		groupAwayTeams [1] = new byte [4];
		groupAwayTeams [2] = new byte [2];
		groupAwayTeams [3] = new byte [1];

		groupHomeGoals = new byte [4] [];
		groupHomeGoals [0] = new byte [8];
		groupHomeGoals [1] = new byte [4];
		groupHomeGoals [2] = new byte [2];
		groupHomeGoals [3] = new byte [1];

		groupAwayGoals = new byte [4] [];
		groupAwayGoals [0] = new byte [8];
		groupAwayGoals [1] = new byte [4];
		groupAwayGoals [2] = new byte [2];
		groupAwayGoals [3] = new byte [1];

		finalRanking = new byte [16];
		tally = new byte [16];

		//Instanciate
		random = new Random ();

		// Runs after the allocations because load writes into these arrays; with no saved store
		// they keep their zeroed contents.
		load ();
	}

	public static void close ()
	{
		// Saving must come first, since save reads every array that is cleared below.
		save ();

		//Season schedule
		homeTeams = null;
		awayTeams = null;
		homeGoals = null;
		awayGoals = null;

		rankingOrder = null;
		points = null;

		//Group stage
		groupHomeTeams = null;
		groupAwayTeams = null;
		groupHomeGoals = null;
		groupAwayGoals = null;

		finalRanking = null;
		tally = null;

		random = null;

		System.gc ();
	}

	//Load from store
	private static boolean load ()
	{
		boolean alreadyExist = false;

		byte [] buffer;

		try
		{
			// With createIfNecessary false the open throws when no store exists yet, and load then
			// returns false and leaves all fields untouched.
			recordStore = RecordStore.openRecordStore (STORE_NAME, false);
			alreadyExist = true;
		}
		catch (Exception e)
		{

		}

		if (!alreadyExist)
		{
			return false;
		}

		try
		{
			//Player team, group player team, round and group
			buffer = new byte [4];
			// Record IDs 1 to 6 match the order in which save adds records to a new store, because
			// RecordStore numbers the first added record 1.
			recordStore.getRecord (1, buffer, 0);
			playerTeam = buffer [0];
			groupPlayerTeam = buffer [1];
			round = buffer [2];
			group = buffer [3];

			//Season schedule
			buffer = new byte [30 * 8 * 2];

			// Each match is a byte pair at offset i*16 + j*2, home first; for example, round index
			// 2, match 3 sits at 32+6 = 38 and 39. Record 3 reuses this buffer and these offsets
			// for the goals.
			recordStore.getRecord (2, buffer, 0);
			for (int i = 0; i < 30; i++)
			{
				for (int j = 0; j < 8; j++)
				{
					homeTeams [i] [j] = buffer [i * 8 * 2 + j * 2];
					awayTeams [i] [j] = buffer [i * 8 * 2 + j * 2 + 1];
				}
			}
			recordStore.getRecord (3, buffer, 0);
			for (int i = 0; i < 30; i++)
			{
				for (int j = 0; j < 8; j++)
				{
					homeGoals [i] [j] = buffer [i * 8 * 2 + j * 2];
					awayGoals [i] [j] = buffer [i * 8 * 2 + j * 2 + 1];
				}
			}

			//Group stage
			buffer = new byte [30];

			// 30 bytes cover the 15 bracket matches (8+4+2+1), each stored as home then away,
			// stage by stage; record 5 stores goals in the same order.
			recordStore.getRecord (4, buffer, 0);
			int groupCounter = 0;
			groupHomeTeams [0] [0] = buffer [groupCounter++];
			groupAwayTeams [0] [0] = buffer [groupCounter++];
			groupHomeTeams [0] [1] = buffer [groupCounter++];
			groupAwayTeams [0] [1] = buffer [groupCounter++];
			groupHomeTeams [0] [2] = buffer [groupCounter++];
			groupAwayTeams [0] [2] = buffer [groupCounter++];
			groupHomeTeams [0] [3] = buffer [groupCounter++];
			groupAwayTeams [0] [3] = buffer [groupCounter++];
			groupHomeTeams [0] [4] = buffer [groupCounter++];
			groupAwayTeams [0] [4] = buffer [groupCounter++];
			groupHomeTeams [0] [5] = buffer [groupCounter++];
			groupAwayTeams [0] [5] = buffer [groupCounter++];
			groupHomeTeams [0] [6] = buffer [groupCounter++];
			groupAwayTeams [0] [6] = buffer [groupCounter++];
			groupHomeTeams [0] [7] = buffer [groupCounter++];
			groupAwayTeams [0] [7] = buffer [groupCounter++];
			groupHomeTeams [1] [0] = buffer [groupCounter++];
			groupAwayTeams [1] [0] = buffer [groupCounter++];
			groupHomeTeams [1] [1] = buffer [groupCounter++];
			groupAwayTeams [1] [1] = buffer [groupCounter++];
			groupHomeTeams [1] [2] = buffer [groupCounter++];
			groupAwayTeams [1] [2] = buffer [groupCounter++];
			groupHomeTeams [1] [3] = buffer [groupCounter++];
			groupAwayTeams [1] [3] = buffer [groupCounter++];
			groupHomeTeams [2] [0] = buffer [groupCounter++];
			groupAwayTeams [2] [0] = buffer [groupCounter++];
			groupHomeTeams [2] [1] = buffer [groupCounter++];
			groupAwayTeams [2] [1] = buffer [groupCounter++];
			groupHomeTeams [3] [0] = buffer [groupCounter++];
			groupAwayTeams [3] [0] = buffer [groupCounter++];

			recordStore.getRecord (5, buffer, 0);
			groupCounter = 0;
			groupHomeGoals [0] [0] = buffer [groupCounter++];
			groupAwayGoals [0] [0] = buffer [groupCounter++];
			groupHomeGoals [0] [1] = buffer [groupCounter++];
			groupAwayGoals [0] [1] = buffer [groupCounter++];
			groupHomeGoals [0] [2] = buffer [groupCounter++];
			groupAwayGoals [0] [2] = buffer [groupCounter++];
			groupHomeGoals [0] [3] = buffer [groupCounter++];
			groupAwayGoals [0] [3] = buffer [groupCounter++];
			groupHomeGoals [0] [4] = buffer [groupCounter++];
			groupAwayGoals [0] [4] = buffer [groupCounter++];
			groupHomeGoals [0] [5] = buffer [groupCounter++];
			groupAwayGoals [0] [5] = buffer [groupCounter++];
			groupHomeGoals [0] [6] = buffer [groupCounter++];
			groupAwayGoals [0] [6] = buffer [groupCounter++];
			groupHomeGoals [0] [7] = buffer [groupCounter++];
			groupAwayGoals [0] [7] = buffer [groupCounter++];
			groupHomeGoals [1] [0] = buffer [groupCounter++];
			groupAwayGoals [1] [0] = buffer [groupCounter++];
			groupHomeGoals [1] [1] = buffer [groupCounter++];
			groupAwayGoals [1] [1] = buffer [groupCounter++];
			groupHomeGoals [1] [2] = buffer [groupCounter++];
			groupAwayGoals [1] [2] = buffer [groupCounter++];
			groupHomeGoals [1] [3] = buffer [groupCounter++];
			groupAwayGoals [1] [3] = buffer [groupCounter++];
			groupHomeGoals [2] [0] = buffer [groupCounter++];
			groupAwayGoals [2] [0] = buffer [groupCounter++];
			groupHomeGoals [2] [1] = buffer [groupCounter++];
			groupAwayGoals [2] [1] = buffer [groupCounter++];
			groupHomeGoals [3] [0] = buffer [groupCounter++];
			groupAwayGoals [3] [0] = buffer [groupCounter++];

			//Variables (saved seasons)
			buffer = new byte [8];

			// Record 6 holds the four saved mode and level bytes and then four FutsalMidlet
			// settings; soundOn is stored as 1 for true and read back as true only for exactly 1.
			recordStore.getRecord (6, buffer, 0);
			savedSeasonMode = buffer [0];
			savedSeasonLevel = buffer [1];
			savedGroupMode = buffer [2];
			savedGroupLevel = buffer [3];
			FutsalMidlet.mode = buffer [4];
			FutsalMidlet.level = buffer [5];
			FutsalMidlet.soundOn = (buffer [6] == 1);
			FutsalMidlet.reserved = buffer [7];

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// A read or write that throws skips the close above, so the store is closed here.
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception closeFailed)
			{
			}
		}

		// True once the store opened, even if a later read threw; fields read before the throw
		// keep their loaded values and the rest keep what they held.
		return alreadyExist;
	}

	//Save in store
	public static void save ()
	{
		boolean alreadyExist = false;

		byte [] buffer;

		try
		{
			// If this open throws, the store is created below and every record is added instead of
			// overwritten.
			recordStore = RecordStore.openRecordStore (STORE_NAME, false);
			alreadyExist = true;
		}
		catch (Exception e)
		{

		}

		try
		{
			if (!alreadyExist)
			{
				recordStore = RecordStore.openRecordStore (STORE_NAME, true);
			}

			//Player team, group player team, round and group
			buffer = new byte [4];
			buffer [0] = playerTeam;
			buffer [1] = groupPlayerTeam;
			buffer [2] = round;
			buffer [3] = group;

			// An existing store is overwritten by record ID, while a new store gets its records
			// added in the order 1 to 6. load depends on that order, so reordering these blocks
			// changes which record holds what.
			if (alreadyExist)
			{
				recordStore.setRecord (1, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}

			//Season schedule
			buffer = new byte [30 * 8 * 2];

			// Same layout as load reads: byte pairs at i*16 + j*2, home then away.
			for (int i = 0; i < 30; i++)
			{
				for (int j = 0; j < 8; j++)
				{
					buffer [i * 8 * 2 + j * 2] = homeTeams [i] [j];
					buffer [i * 8 * 2 + j * 2 + 1] = awayTeams [i] [j];
				}
			}
			if (alreadyExist)
			{
				recordStore.setRecord (2, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}
			for (int i = 0; i < 30; i++)
			{
				for (int j = 0; j < 8; j++)
				{
					buffer [i * 8 * 2 + j * 2] = homeGoals [i] [j];
					buffer [i * 8 * 2 + j * 2 + 1] = awayGoals [i] [j];
				}
			}
			if (alreadyExist)
			{
				recordStore.setRecord (3, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}

			//Group stage
			buffer = new byte [30];

			// Same stage-by-stage home/away order that load reads from record 4.
			int groupCounter = 0;
			buffer [groupCounter++] = groupHomeTeams [0] [0];
			buffer [groupCounter++] = groupAwayTeams [0] [0];
			buffer [groupCounter++] = groupHomeTeams [0] [1];
			buffer [groupCounter++] = groupAwayTeams [0] [1];
			buffer [groupCounter++] = groupHomeTeams [0] [2];
			buffer [groupCounter++] = groupAwayTeams [0] [2];
			buffer [groupCounter++] = groupHomeTeams [0] [3];
			buffer [groupCounter++] = groupAwayTeams [0] [3];
			buffer [groupCounter++] = groupHomeTeams [0] [4];
			buffer [groupCounter++] = groupAwayTeams [0] [4];
			buffer [groupCounter++] = groupHomeTeams [0] [5];
			buffer [groupCounter++] = groupAwayTeams [0] [5];
			buffer [groupCounter++] = groupHomeTeams [0] [6];
			buffer [groupCounter++] = groupAwayTeams [0] [6];
			buffer [groupCounter++] = groupHomeTeams [0] [7];
			buffer [groupCounter++] = groupAwayTeams [0] [7];
			buffer [groupCounter++] = groupHomeTeams [1] [0];
			buffer [groupCounter++] = groupAwayTeams [1] [0];
			buffer [groupCounter++] = groupHomeTeams [1] [1];
			buffer [groupCounter++] = groupAwayTeams [1] [1];
			buffer [groupCounter++] = groupHomeTeams [1] [2];
			buffer [groupCounter++] = groupAwayTeams [1] [2];
			buffer [groupCounter++] = groupHomeTeams [1] [3];
			buffer [groupCounter++] = groupAwayTeams [1] [3];
			buffer [groupCounter++] = groupHomeTeams [2] [0];
			buffer [groupCounter++] = groupAwayTeams [2] [0];
			buffer [groupCounter++] = groupHomeTeams [2] [1];
			buffer [groupCounter++] = groupAwayTeams [2] [1];
			buffer [groupCounter++] = groupHomeTeams [3] [0];
			buffer [groupCounter++] = groupAwayTeams [3] [0];

			if (alreadyExist)
			{
				recordStore.setRecord (4, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}

			buffer = new byte [30];

			groupCounter = 0;
			buffer [groupCounter++] = groupHomeGoals [0] [0];
			buffer [groupCounter++] = groupAwayGoals [0] [0];
			buffer [groupCounter++] = groupHomeGoals [0] [1];
			buffer [groupCounter++] = groupAwayGoals [0] [1];
			buffer [groupCounter++] = groupHomeGoals [0] [2];
			buffer [groupCounter++] = groupAwayGoals [0] [2];
			buffer [groupCounter++] = groupHomeGoals [0] [3];
			buffer [groupCounter++] = groupAwayGoals [0] [3];
			buffer [groupCounter++] = groupHomeGoals [0] [4];
			buffer [groupCounter++] = groupAwayGoals [0] [4];
			buffer [groupCounter++] = groupHomeGoals [0] [5];
			buffer [groupCounter++] = groupAwayGoals [0] [5];
			buffer [groupCounter++] = groupHomeGoals [0] [6];
			buffer [groupCounter++] = groupAwayGoals [0] [6];
			buffer [groupCounter++] = groupHomeGoals [0] [7];
			buffer [groupCounter++] = groupAwayGoals [0] [7];
			buffer [groupCounter++] = groupHomeGoals [1] [0];
			buffer [groupCounter++] = groupAwayGoals [1] [0];
			buffer [groupCounter++] = groupHomeGoals [1] [1];
			buffer [groupCounter++] = groupAwayGoals [1] [1];
			buffer [groupCounter++] = groupHomeGoals [1] [2];
			buffer [groupCounter++] = groupAwayGoals [1] [2];
			buffer [groupCounter++] = groupHomeGoals [1] [3];
			buffer [groupCounter++] = groupAwayGoals [1] [3];
			buffer [groupCounter++] = groupHomeGoals [2] [0];
			buffer [groupCounter++] = groupAwayGoals [2] [0];
			buffer [groupCounter++] = groupHomeGoals [2] [1];
			buffer [groupCounter++] = groupAwayGoals [2] [1];
			buffer [groupCounter++] = groupHomeGoals [3] [0];
			buffer [groupCounter++] = groupAwayGoals [3] [0];

			if (alreadyExist)
			{
				recordStore.setRecord (5, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}

			//Variables (saved seasons)
			buffer = new byte [8];

			buffer [0] = savedSeasonMode;
			buffer [1] = savedSeasonLevel;
			buffer [2] = savedGroupMode;
			buffer [3] = savedGroupLevel;
			buffer [4] = FutsalMidlet.mode;
			buffer [5] = FutsalMidlet.level;
			// Booleans are stored as 1 or 0, the form load tests against 1.
			buffer [6] = (byte) (FutsalMidlet.soundOn ? 1 : 0);
			buffer [7] = FutsalMidlet.reserved;

			if (alreadyExist)
			{
				recordStore.setRecord (6, buffer, 0, buffer.length);
			}
			else
			{
				recordStore.addRecord (buffer, 0, buffer.length);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// A read or write that throws skips the close above, so the store is closed here.
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception closeFailed)
			{
			}
		}
	}

	//Load season schedule
	public static void startSeason (byte newPlayerTeam)
	{
		// The mode and level in force now are stored with the season and persisted by save.
		savedSeasonMode = FutsalMidlet.mode;
		savedSeasonLevel = FutsalMidlet.level;

		playerTeam = newPlayerTeam;
		round = 1;

		// Overwrites all 30 rounds of teams; the scores are cleared next.
		loadSchedule ();

		// Zeroes every score so that no goals from an earlier season remain in the saved record.
		for (int i = 0; i < homeTeams.length; i++)
		{
			for (int j = 0; j < homeTeams [i].length; j++)
			{
				homeGoals [i] [j] = 0;
				awayGoals [i] [j] = 0;
			}
		}
	}

	//Load group stage schedule
	public static void startGroupStage (byte newGroupPlayerTeam)
	{
		// The mode and level in force now are stored with the bracket, in the same way as
		// startSeason.
		savedGroupMode = FutsalMidlet.mode;
		savedGroupLevel = FutsalMidlet.level;

		groupPlayerTeam = newGroupPlayerTeam;
		group = 1;

		// Fills only stage 0; the three later stages are filled by recordGroupResult as results
		// arrive.
		loadGroupSchedule ();

		// Clears the scores of all four stages, including the entries of stages still waiting for
		// their teams.
		for (int i = 0; i < groupHomeTeams.length; i++)
		{
			for (int j = 0; j < groupHomeTeams [i].length; j++)
			{
				groupHomeGoals [i] [j] = 0;
				groupAwayGoals [i] [j] = 0;
			}
		}
	}

	//Get if the season is over
	public static boolean isSeasonOver ()
	{
		// True once round passes 30, which happens right after recordRoundResult records round 30.
		if (round > homeTeams.length)
		{
			return true;
		}

		return false;
	}

	//Get if the group stage is over
	public static boolean isGroupStageOver ()
	{
		// True once group passes 4, which happens after the final is recorded.
		if (group > groupHomeTeams.length)
		{
			return true;
		}

		return false;
	}

	//Get next opponent on season
	public static int getOpponent ()
	{
		// Precondition: round is between 1 and 30. The method returns the other side of the
		// player's match in that round, or 0 if playerTeam is in none of its matches.
		for (int i = 0; i < homeTeams [round - 1].length; i++)
		{
			if (homeTeams [round - 1] [i] == playerTeam)
			{
				return awayTeams [round - 1] [i];
			}
			else if (awayTeams [round - 1] [i] == playerTeam)
			{
				return homeTeams [round - 1] [i];
			}
		}

		return 0;
	}

	//Get next opponent on group stage
	public static int getGroupOpponent ()
	{
		// Precondition: group is between 1 and 4. After the player is eliminated, the stage no
		// longer holds groupPlayerTeam and the method returns 0.
		for (int i = 0; i < groupHomeTeams [group - 1].length; i++)
		{
			if (groupHomeTeams [group - 1] [i] == groupPlayerTeam)
			{
				return groupAwayTeams [group - 1] [i];
			}
			else if (groupAwayTeams [group - 1] [i] == groupPlayerTeam)
			{
				return groupHomeTeams [group - 1] [i];
			}
		}

		return 0;
	}

	//Record season round result
	public static void recordRoundResult (int newHomeGoals, int newAwayGoals)
	{
		// Once all 30 rounds are recorded the call does nothing, so round stays at 31 and the
		// arrays are not indexed past their end.
		if (isSeasonOver ())
		{
			return;
		}

		// newHomeGoals is the player's score and newAwayGoals the opponent's, whatever the venue.
		// A player playing away gets newHomeGoals in awayGoals. For example, a 3-1 win away stores
		// home 1 and away 3.
		for (int i = 0; i < homeTeams [round - 1].length; i++)
		{
			if (homeTeams [round - 1] [i] == playerTeam)
			{
				homeGoals [round - 1] [i] = (byte) newHomeGoals;
				awayGoals [round - 1] [i] = (byte) newAwayGoals;
			}
			else if (awayTeams [round - 1] [i] == playerTeam)
			{
				awayGoals [round - 1] [i] = (byte) newHomeGoals;
				homeGoals [round - 1] [i] = (byte) newAwayGoals;
			}
			else
			{
				// Every match without the player gets a simulated league score, where draws are
				// allowed.
				assignRandomScore (i, true);
			}
		}

		round++;
		// The result is saved after each round, so the persisted round always points at the next
		// unplayed round.
		save ();
	}

	//Record group stage round result
	public static void recordGroupResult (int newHomeGoals, int newAwayGoals)
	{
		if (isGroupStageOver ())
		{
			return;
		}

		// Records whether the player was the home side, because a draw eliminates the home side in
		// this bracket.
		boolean playerAtHome = false;
		// The player's goals come first, as in recordRoundResult. Other matches get a tie-free
		// simulated score.
		for (int i = 0; i < groupHomeTeams [group - 1].length; i++)
		{
			if (groupHomeTeams [group - 1] [i] == groupPlayerTeam)
			{
				playerAtHome = true;
				groupHomeGoals [group - 1] [i] = (byte) newHomeGoals;
				groupAwayGoals [group - 1] [i] = (byte) newAwayGoals;
			}
			else if (groupAwayTeams [group - 1] [i] == groupPlayerTeam)
			{
				groupAwayGoals [group - 1] [i] = (byte) newHomeGoals;
				groupHomeGoals [group - 1] [i] = (byte) newAwayGoals;
			}
			else
			{
				assignRandomScore (i, false);
			}
		}

		group++;

		// The stage after the final does not exist, so after the final group becomes 5 and no
		// pairing takes place.
		if (group <= groupHomeTeams.length)
		{
			for (int i = 0; i < groupHomeTeams [group - 1].length; i++)
			{
				// Winners of matches 2i and 2i+1 of the finished stage meet in match i of the next
				// stage, with the first of them at home. A draw counts as a win for the away side.
				// Only the player's own match can end level, because assignRandomScore breaks
				// knockout ties.
				if (groupHomeGoals [group - 2] [2 * i] > groupAwayGoals [group - 2] [2 * i])
				{
					groupHomeTeams [group - 1] [i] = groupHomeTeams [group - 2] [2 * i];
				}
				else
				{
					groupHomeTeams [group - 1] [i] = groupAwayTeams [group - 2] [2 * i];
				}

				if (groupHomeGoals [group - 2] [2 * i + 1] > groupAwayGoals [group - 2] [2 * i + 1])
				{
					groupAwayTeams [group - 1] [i] = groupHomeTeams [group - 2] [2 * i + 1];
				}
				else
				{
					groupAwayTeams [group - 1] [i] = groupAwayTeams [group - 2] [2 * i + 1];
				}
			}
		}

		//Player lost, or drew at home (the away side moves on): play out the remaining rounds
		if (newHomeGoals < newAwayGoals || (newHomeGoals == newAwayGoals && playerAtHome))
		{
			// Once eliminated, the player plays no further matches, so this simulates the later
			// stages one per call. For example, after a first-stage loss, calls with group 2, 3
			// and 4 each simulate and advance. The call with group 5 returns at once, since -1 < 0
			// keeps the recursion going until the bracket is over.
			recordGroupResult (-1, 0);
		}

		//Only the outermost call saves
		if (newHomeGoals != -1)
		{
			// Calls made with -1 come only from the recursion above, so a single save runs after
			// the whole chain unwinds.
			save ();
		}
	}

	//Assign a random score
	private static void assignRandomScore (int game, boolean league)
	{
		// Each score is 0 to 7; a knockout tie adds one goal to one side, so bracket scores can
		// reach 8.
		int homeScore = Math.abs (random.nextInt ()) % 8;
		int awayScore = Math.abs (random.nextInt ()) % 8;

		// League matches are written at round-1 and bracket matches at group-1, so the caller must
		// have those counters on the stage being recorded.
		if (league)
		{
			homeGoals [round - 1] [game] = (byte) homeScore;
			awayGoals [round - 1] [game] = (byte) awayScore;
		}
		else
		{
			// A coin flip gives a tied knockout match an extra goal for one side, so simulated
			// bracket matches always have a winner.
			if (homeScore == awayScore)
			{
				if (Math.abs (random.nextInt ()) % 2 == 0)
				{
					homeScore++;
				}
				else
				{
					awayScore++;
				}
			}

			groupHomeGoals [group - 1] [game] = (byte) homeScore;
			groupAwayGoals [group - 1] [game] = (byte) awayScore;
		}
	}

	//Compute current ranking
	public static void computeRanking ()
	{
		//Reset points and fill array
		for (int i = 0; i < 16; i++)
		{
			points [i] = 0;
		}

		// Only rounds before round hold results. A win earns 3 points and a draw 1 for each side,
		// so the maximum of 30*3 = 90 fits in a byte.
		for (int i = 0; i < round - 1; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				if (homeGoals [i] [j] > awayGoals [i] [j])
				{
					points [homeTeams [i] [j]] += 3;
				}
				else if (homeGoals [i] [j] < awayGoals [i] [j])
				{
					points [awayTeams [i] [j]] += 3;
				}
				else
				{
					points [homeTeams [i] [j]]++;
					points [awayTeams [i] [j]]++;
				}
			}
		}

		//Get ranking
		boolean [] selected = new boolean [16];
		// Selection sort: each pass takes the best team not yet placed. Ties on points go to
		// ranksAbove, and teams still equal keep the lower team number first.
		for (int i = 0; i < 16; i++)
		{
			// Starting below zero makes the first unselected team always become the candidate.
			byte maxPoints = -1;
			byte current = 0;

			for (int j = 0; j < 16; j++)
			{
				if (selected [j])
				{
					continue;
				}

				// For example, if teams 3 and 5 both have 9 points and team 5 has the better goal
				// difference, ranksAbove(5, 3) is true and team 5 takes the place.
				if (points [j] > maxPoints)
				{
					maxPoints = points [j];
					current = (byte) j;
				}
				else if (points [j] == maxPoints && j != current && ranksAbove ((byte) j, current))
				{
					current = (byte) j;
				}
			}

			rankingOrder [i] = current;
			selected [current] = true;
		}
	}

	//Compute final ranking
	public static void computeFinalRanking ()
	{
		for (int i = 0; i < 16; i++)
		{
			tally [i] = 0;
		}

		//Create tally
		int groupStagesToCompute = group;

		// When the bracket is over, all four stages are counted and the final's winner gets an
		// extra point. The champion ends with 5, the runner-up 4, semifinal losers 3, quarterfinal
		// losers 2 and first-stage losers 1.
		if (isGroupStageOver ())
		{
			groupStagesToCompute = groupHomeTeams.length;

			// A level final counts as a win for the away side, the same rule recordGroupResult
			// uses.
			if (groupHomeGoals [groupStagesToCompute - 1] [0] > groupAwayGoals [groupStagesToCompute - 1] [0])
			{
				tally [groupHomeTeams [groupStagesToCompute - 1] [0]]++;
			}
			else
			{
				tally [groupAwayTeams [groupStagesToCompute - 1] [0]]++;
			}
		}

		// Counts every stage up to the current one, whose teams are already filled. With group 2,
		// for example, stage-0 winners have 2 and losers 1.
		for (int i = 0; i < groupStagesToCompute; i++)
		{
			for (int j = 0; j < groupHomeTeams [i].length; j++)
			{
				tally [groupHomeTeams [i] [j]]++;
				tally [groupAwayTeams [i] [j]]++;
			}
		}

		//Assign ranking positions
		boolean [] selected = new boolean [16];
		for (int i = 0; i < 16; i++)
		{
			selected [i] = false;
		}

		for (int i = 0; i < 16; i++)
		{
			int maxTally = -1;
			int current = 0;

			for (int j = 0; j < 16; j++)
			{
				if (selected [j])
				{
					continue;
				}

				// The strict comparison keeps the lower team number first among teams with an
				// equal tally.
				if (tally [j] > maxTally)
				{
					maxTally = tally [j];
					current = j;
				}
			}

			finalRanking [i] = (byte) current;
			selected [current] = true;
		}
	}

	//Compare two teams in the ranking
	private static boolean ranksAbove (byte team1, byte team2)
	{
		int team1ScoredGoals = 0;
		int team2ScoredGoals = 0;
		int team1ReceivedGoals = 0;
		int team2ReceivedGoals = 0;

		// Sums goals for and against both teams over the played rounds; each team appears at most
		// once per round.
		for (int i = 0; i < round - 1; i++)
		{
			for (int j = 0; j < 8; j++)
			{
				if (homeTeams [i] [j] == team1)
				{
					team1ScoredGoals += homeGoals [i] [j];
					team1ReceivedGoals += awayGoals [i] [j];
				}
				if (awayTeams [i] [j] == team1)
				{
					team1ScoredGoals += awayGoals [i] [j];
					team1ReceivedGoals += homeGoals [i] [j];
				}
				if (homeTeams [i] [j] == team2)
				{
					team2ScoredGoals += homeGoals [i] [j];
					team2ReceivedGoals += awayGoals [i] [j];
				}
				if (awayTeams [i] [j] == team2)
				{
					team2ScoredGoals += awayGoals [i] [j];
					team2ReceivedGoals += homeGoals [i] [j];
				}
			}
		}

		//Compare difference
		if (team1ScoredGoals - team1ReceivedGoals > team2ScoredGoals - team2ReceivedGoals)
		{
			// The first team ranks above when its goal difference is strictly higher, or when the
			// differences are equal and it has scored more goals. Full equality returns false.
			return true;
		}

		//Same difference: compare scored goals
		if (team1ScoredGoals - team1ReceivedGoals == team2ScoredGoals - team2ReceivedGoals && team1ScoredGoals > team2ScoredGoals)
		{
			return true;
		}

		return false;
	}

	//Read and randomize season schedule from a file
	private static void loadSchedule ()
	{
		// Each record in the resource has 8 matches of two bytes, read as the home slot and then
		// the away slot.
		int teamsPerGroup = 8;

		byte [] teams = randomPermutation ();
		byte [] buffer = new byte [teamsPerGroup * 2];

		Object object;
		InputStream inputStream;

		object = new Object ();
		// The resource holds the pairing pattern of all 30 rounds as slot numbers 0 to 15, which
		// the permutation maps to teams, so each new season shuffles which team gets which slot.
		inputStream = object.getClass ().getResourceAsStream ("/16away.bin");

		try
		{
			for (int i = 0; i < 30; i++)
			{
				// readFully fills all 16 bytes or throws. An exception ends the read quietly, and
				// the rounds already written keep their new teams.
				new DataInputStream (inputStream).readFully (buffer);

				for (int j = 0; j < teamsPerGroup; j++)
				{
					// For example, if buffer[0] is 4 and teams[4] is 11, team 11 plays at home in
					// the first match of round i.
					homeTeams [i] [j] = teams [buffer [j * 2]];
					awayTeams [i] [j] = teams [buffer [j * 2 + 1]];
				}
			}

			inputStream.close ();

			System.gc ();
		}
		catch (Exception e)
		{

		}
	}

	//Prepare group stage schedule
	private static void loadGroupSchedule ()
	{
		byte [] teams = randomPermutation ();

		int index = 0;
		// Java evaluates the left-hand index before the right side's index++, so both sides use
		// the same index on each line.
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index++];
		groupHomeTeams [0] [index] = teams [index];

		index = 0;
		// The first 8 shuffled teams play at home against the last 8: match i pairs teams[i] with
		// teams[8+i].
		groupAwayTeams [0] [index] = teams [8];
		index++;
		groupAwayTeams [0] [index] = teams [9];
		index++;
		groupAwayTeams [0] [index] = teams [10];
		index++;
		groupAwayTeams [0] [index] = teams [11];
		index++;
		groupAwayTeams [0] [index] = teams [12];
		index++;
		groupAwayTeams [0] [index] = teams [13];
		index++;
		groupAwayTeams [0] [index] = teams [14];
		index++;
		groupAwayTeams [0] [index] = teams [15];
	}

	//Get a random permutation of the teams
	private static byte [] randomPermutation ()
	{
		int count;
		byte [] teams = new byte [16];
		boolean [] selected = new boolean [16];

		for (int i = 0; i < 16; i++)
		{
			selected [i] = false;
		}

		for (int i = 0; i < 16; i++)
		{
			// count runs from 1 up to the number of teams still unpicked, 16-i.
			count = Math.abs (random.nextInt ()) % (16 - i) + 1;

			//Take the count-th team not yet selected
			byte team = 0;
			// Walks up the team numbers, skipping picked ones, to the count-th unpicked team. For
			// example, with team 2 already picked and count 3, the walk lands on 0, 1 and then 3.
			for (byte j = 0; j < count; j++)
			{
				while (selected [team])
				{
					team++;
				}

				teams [i] = team;
				team++;
			}

			// Marking the pick removes it from later walks, so each team number appears once in
			// the result.
			selected [teams [i]] = true;
		}

		return teams;
	}
}
