package com.valtetor.sudoku.managers;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A singleton that keeps weekly play statistics. The live week is stored in css.m_usm_001 as
 * "|"-joined ints. First, previous and last weeks are stored in css.m_usm_003 after a version,
 * separated by backslashes.
 */
public class UserStatsMgr {
	private static UserStatsMgr instance; //singleton
	private int savedDay=0; //makes sure multiple game completions on the same day count as one day played
	private int[] firstWeek = new int[StatsDataIndex.values().length];
	private int[] previousWeek = new int[StatsDataIndex.values().length];
	private int[] lastWeek = new int[StatsDataIndex.values().length];
	private int[] currentWeek = new int[StatsDataIndex.values().length];
	private enum dateFormat{MILLIS,YYYYMMDD};
	/**
	 * The ordinals of FIRST_WEEK to LAST_WEEK index the backslash-separated history string.
	 * CURRENT_WEEK has no slot there and only selects the live week.
	 */
	public enum StatsHistoryDataIndex{VERSION,FIRST_WEEK,PREVIOUS_WEEK,LAST_WEEK,CURRENT_WEEK};
	/**
	 * The ordinals fix the field positions in the stored "|" strings, so reordering or inserting
	 * values misreads existing data.
	 */
	private enum StatsDataIndex{VERSION,DATE,WON_SUM,MISTAKE_SUM,DIFFICULTY_SUM,DAY_SUM,SECONDS_SUM};


	private UserStatsMgr() {
		loadStats();
	}//constructor()

	//load wins history
	private void loadHistory() {
		String[] sUserHistoryStats;

		//load history stats
		sUserHistoryStats = SoodexTools.splitString(
				SoodexApp.getSpMgr().getString("css.m_usm_003","1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"),'\\');
		// Only version 1 is parsed. Any other version drops the stored history and logs it,
		// leaving the arrays as they were.
		if (Integer.parseInt(sUserHistoryStats[StatsHistoryDataIndex.VERSION.ordinal()])==1) {
			SoodexTools.parseIntArray(sUserHistoryStats[StatsHistoryDataIndex.FIRST_WEEK.ordinal()],firstWeek);
			SoodexTools.parseIntArray(sUserHistoryStats[StatsHistoryDataIndex.PREVIOUS_WEEK.ordinal()],previousWeek);
			SoodexTools.parseIntArray(sUserHistoryStats[StatsHistoryDataIndex.LAST_WEEK.ordinal()],lastWeek);
		}//if:version one
		else {
			SoodexApp.getSpMgr().remove("css.m_usm_003");
			SoodexApp.logException(new Exception("Users Stats invalid version ("+sUserHistoryStats[StatsHistoryDataIndex.VERSION.ordinal()]+")"));
		}//else:unsupported version

	}//loadHistory()

	/**
	 * Any mode other than 2, such as -1, reads the all-games counter. That counter is always
	 * incremented, and mode 2 also bumps its own two counters.
	 */
	public static void recordGameStart(int iSelectedBoardMode) {
		//always increment by one (-1 reads the count of all games)
		SoodexApp.getSpMgr().putInt("sp_cg007",getGamesStarted(-1)+1);

		//secondary stats
		switch (iSelectedBoardMode) {
		case 2:
			SoodexApp.getSpMgr().putInt("css.m_usm_100",getGamesStarted(iSelectedBoardMode)+1);
			SoodexApp.getSpMgr().putInt("css.m_usm_101",getStartCountSecondary(iSelectedBoardMode)+1);
			break;
		}//switch

	}//recordGameStart()

	private void rollWeeks() {

		//copy wins to history, clear weeks
		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded
		// A first week with DATE 0 means no history yet, so the ending week becomes the first week
		// and previous and last stay untouched.
		if (firstWeek[StatsDataIndex.DATE.ordinal()]==0) {
			copyStats(currentWeek,firstWeek);
		}//if:no history yet
		else {
			// Shift last into previous before current into last; the other order would copy the
			// current week into both slots. Each shift needs a strictly later DATE, so a second
			// roll with unchanged dates leaves history as it is.
			if (lastWeek[StatsDataIndex.DATE.ordinal()]>previousWeek[StatsDataIndex.DATE.ordinal()]) {
				copyStats(lastWeek,previousWeek);
			}//if:is last later than previous
			if (currentWeek[StatsDataIndex.DATE.ordinal()]>lastWeek[StatsDataIndex.DATE.ordinal()]) {
				copyStats(currentWeek,lastWeek);
			}//if:is current later than last
		}
		// History must be saved before resetCurrentWeek, which replaces the current-week array
		// that was just copied.
		saveHistory();
		resetCurrentWeek();

		//update sync merge data
		markSyncPending();
	}//rollWeeks()

	private void recordWin(int iSelectedBoardMode) {

		//secondary stats
		switch (iSelectedBoardMode) {
		case 2:
			SoodexApp.getSpMgr().putInt("css.m_usm_110",getWinCount(iSelectedBoardMode)+1);
			SoodexApp.getSpMgr().putInt("css.m_usm_111",getWinCountSecondary(iSelectedBoardMode)+1);
			break;
		}//switch

		//Firebase Events
		final int iWonGames = getWinCount(-1)+1;
		SoodexApp.getSpMgr().putInt("sp_cg008",iWonGames);
		switch (iWonGames) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 25:
		case 50:
		case 100:
			FirebaseMgr.logPrefixedEvent("sdx_gamesWon_"+String.valueOf(iWonGames), null);
			break;
		}
	}//recordWin()
	/**
	 * Arrays of different length are left untouched without any error.
	 */
	private static void copyStats(int[] iWeekSource, int[] iWeekDifferent) {
		if (iWeekSource.length!=iWeekDifferent.length) return;
		System.arraycopy(iWeekSource,0,iWeekDifferent,0,iWeekDifferent.length);
	}//copyStats()

	private void resetCurrentWeek() {
		currentWeek = new int[StatsDataIndex.values().length];

		currentWeek[StatsDataIndex.VERSION.ordinal()]=1;
		// DATE holds this week's Monday as year*10000 + month*100 + day. The 4th of March gives
		// the year followed by 0304, so a later Monday always has a larger key.
		currentWeek[StatsDataIndex.DATE.ordinal()]=(int)getCurrentMonday(dateFormat.YYYYMMDD);

		// Clearing the saved day lets the first win of the new week count as a day played.
		resetSavedDay();
		SoodexApp.getSpMgr().putString("css.m_usm_001",SoodexTools.intArrayToString(currentWeek));
	}//resetCurrentWeek()

	private void saveCurrentWeek() {
		SoodexApp.getSpMgr().putString("css.m_usm_001",SoodexTools.intArrayToString(currentWeek));
		updateSavedDay();
	}//saveCurrentWeek()
	private void saveHistory() {
		SoodexApp.getSpMgr().putString(
				"css.m_usm_003",
				"1\\"
				+SoodexTools.intArrayToString(firstWeek)
				+"\\"+SoodexTools.intArrayToString(previousWeek)
				+"\\"+SoodexTools.intArrayToString(lastWeek));
	}//saveHistory()
	private static void markSyncPending() {
		SoodexApp.getSpMgr().putBoolean("css.m_usm_010",true);
	}//markSyncPending()

	private void updateSavedDay() {
		savedDay=getTodayKey();
		SoodexApp.getSpMgr().putInt("css.m_usm_s02",savedDay);
	}//updateSavedDay()

	/**
	 * For mode 2 this drops the css.m_usm_101 counter and raises css.m_usm_100 to iStreak only if
	 * iStreak is larger. Other modes are ignored.
	 */
	public static void updateLongestStreak(int iSelectedBoardMode, int iStreak) {
		switch (iSelectedBoardMode) {
		case 2:
			SoodexApp.getSpMgr().remove("css.m_usm_101");
			if (iStreak>getGamesStarted(iSelectedBoardMode)) {
				SoodexApp.getSpMgr().putInt("css.m_usm_100",iStreak);
			}//if:HighScore
			break;
		}//switch
	}//updateLongestStreak()
	/**
	 * For mode 2 this drops the css.m_usm_111 counter and raises css.m_usm_110 to iMaxWins only if
	 * iMaxWins is larger.
	 */
	public static void updateMaxWins(int iSelectedBoardMode, int iMaxWins) {
		switch (iSelectedBoardMode) {
		case 2:
			SoodexApp.getSpMgr().remove("css.m_usm_111");
			if (iMaxWins>getWinCount(iSelectedBoardMode)) {
				SoodexApp.getSpMgr().putInt("css.m_usm_110",iMaxWins);
			}//if:HighScore
			break;
		}//switch
	}//updateMaxWins()

	public static void clearSyncPending() {
		SoodexApp.getSpMgr().remove("css.m_usm_010");
	}//clearSyncPending()
	private void resetSavedDay() {
		savedDay=0;
		SoodexApp.getSpMgr().remove("css.m_usm_s02");
	}//resetSavedDay()

	public static void clearPendingSnapshots() {
		SoodexApp.getSpMgr().remove("css.m_usm_011");
		SoodexApp.getSpMgr().remove("css.m_usm_013");
	}//clearPendingSnapshots()

	public static String getLocalMergeData() {
		return SoodexApp.getSpMgr().getString("css.m_usm_011","");
	}//getLocalMergeData()

	public static String getRemoteMergeData() {
		return SoodexApp.getSpMgr().getString("css.m_usm_013","");
	}//getRemoteMergeData()

	public static UserStatsMgr getInstance() {
		if (instance==null) {
			instance=new UserStatsMgr();

		}//if:not instantiated
		return instance;
	}//getInstance()

	public static int getGamesStarted(int iSelectedBoardMode) {
		switch (iSelectedBoardMode) {
		case 2:
			return SoodexApp.getSpMgr().getInt("css.m_usm_100",0);
		default:
			return SoodexApp.getSpMgr().getInt("sp_cg007",0);
		}//switch
	}//getGamesStarted()

	public static int getStartCountSecondary(int iSelectedBoardMode) {
		switch (iSelectedBoardMode) {
		case 2:
			return SoodexApp.getSpMgr().getInt("css.m_usm_101",0);
		}//switch
		return 0;
	}//getStartCountSecondary()

	private static int getTodayKey() {
		// Same YYYYMMDD form as the week keys, so a larger key is a later day.
		Calendar c=Calendar.getInstance();
		return (c.get(Calendar.YEAR)*10000)+
				((c.get(Calendar.MONTH)+1)*100)+
				c.get(Calendar.DAY_OF_MONTH);
	}//getTodayKey()

	private static int getDaysSinceMonday() {
		Calendar c=Calendar.getInstance();

		long lDiffMills = c.getTimeInMillis()-getCurrentMonday(dateFormat.MILLIS);

		// The conversion truncates, so a partial day counts as the previous whole day. The
		// expected range is 0 (Monday) to 6 (Sunday).
		int iWeekDay = (int) TimeUnit.DAYS.convert(lDiffMills, TimeUnit.MILLISECONDS);

		// Outside 0..6 the value is logged and treated as Monday, so the current-week divisors
		// never drop below their Monday values.
		if (iWeekDay<0||iWeekDay>6) {
			SoodexApp.logException(new Exception("InvalidCurrentDays ("
				+"MondayMillis:"+getCurrentMonday(dateFormat.MILLIS)+"\n"
				+"TodayCalendar:"+c
				+")"));
			iWeekDay=0;
		}//check:invalid data
		return iWeekDay;
	}//getDaysSinceMonday()

	private static long getCurrentMonday(dateFormat iOutputFormat) {
		Calendar c=Calendar.getInstance();
		// The first day of the week is set to Monday before moving to Monday, so a Sunday resolves
		// to the Monday six days earlier rather than the one after.
		c.setFirstDayOfWeek(Calendar.MONDAY);
		//move to this week's Monday and drop the time of day
		c.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);

		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);

		switch(iOutputFormat) {
		case MILLIS:
			return c.getTimeInMillis();
		case YYYYMMDD:
			// The result is computed as a long and callers cast it to int; an eight-digit YYYYMMDD
			// key fits in an int.
			return ((c.get(Calendar.YEAR)*10000L)+
				((c.get(Calendar.MONTH)+1)*100)+
				c.get(Calendar.DAY_OF_MONTH));
		default:
			SoodexApp.logException(new Exception("Invalid Output currentMonday"));
			return 0;
		}//switch

	}//getCurrentMonday()

	private int getSavedDay() {
		// 0 means not read yet; the stored day is loaded lazily on first use.
		if (savedDay==0) {
			savedDay=SoodexApp.getSpMgr().getInt("css.m_usm_s02", 0);
		}//check:savedDay already saved
		return savedDay;
	}//getSavedDay()

	/**
	 * Return the win count of the board mode, or of all games for any other mode
	 * NOTE: this reads directly from SP and does not look at global Fields
	 */
	public static int getWinCount(int iSelectedBoardMode) {
		switch (iSelectedBoardMode) {
		case 2:
			return SoodexApp.getSpMgr().getInt("css.m_usm_110", 0);
		default:
			return SoodexApp.getSpMgr().getInt("sp_cg008",0);
		}//switch
	}//getWinCount()

	public static int getWinPercent(int iSelectedBoardMode) {
		int iGamesStarted = getGamesStarted(iSelectedBoardMode);
		int iGamesWon = getWinCount(iSelectedBoardMode);

		if (iGamesStarted>0) {
			//won games can't exceed started games
			if (iGamesWon>iGamesStarted)
				iGamesStarted=iGamesWon;//override
			
			//display results
			return (int) (((float)iGamesWon/(float)iGamesStarted)*100.0f);
		}//check:actually started games
		return 0;
	}//getWinPercent()
	public static int getWinCountSecondary(int iSelectedBoardMode) {
		switch (iSelectedBoardMode) {
		case 2:
			return SoodexApp.getSpMgr().getInt("css.m_usm_111", 0);
		}//switch
		return 0;
	}//getWinCountSecondary()

	public static boolean isSyncPending() {
		return SoodexApp.getSpMgr().getBoolean("css.m_usm_010", false);
	}//isSyncPending()

	private void loadStats() {
		//load current week stats
		SoodexTools.parseIntArray(SoodexApp.getSpMgr().getString("css.m_usm_001","1|0|0|0|0|0"),currentWeek);
		// A DATE of 0 means nothing was stored yet. The reset stamps this Monday, so the roll
		// check below does not fire for a fresh week.
		if (currentWeek[StatsDataIndex.DATE.ordinal()]==0) resetCurrentWeek();

		//check if we rolled over to a new week
		if (currentWeek[StatsDataIndex.DATE.ordinal()]!=(int)getCurrentMonday(dateFormat.YYYYMMDD)) {
			rollWeeks();
		}//if:rolled over

	}//loadStats()
	public void resetAll() {
		SoodexApp.getSpMgr().remove("css.m_usm_001");
		resetSavedDay();
		SoodexApp.getSpMgr().remove("css.m_usm_003");
		SoodexApp.getSpMgr().remove("css.m_usm_010");
		SoodexApp.getSpMgr().remove("css.m_usm_100");
		SoodexApp.getSpMgr().remove("css.m_usm_101");
		SoodexApp.getSpMgr().remove("css.m_usm_110");
		SoodexApp.getSpMgr().remove("css.m_usm_111");
		SoodexApp.getSpMgr().remove("css.m_usm_011");
		SoodexApp.getSpMgr().remove("css.m_usm_013");
		//WARNING: these will be reset and never recovered!
		SoodexApp.getSpMgr().remove("sp_cg007");
		SoodexApp.getSpMgr().remove("sp_cg008");

		// The singleton is replaced, so the instance this ran on keeps its old arrays. Callers
		// need to fetch a new one through getInstance.
		instance=new UserStatsMgr();
	}//resetAll()

	public void mergeCurrentWeek(String sCurrentWeekData) {
		// A string shorter than 11 characters, the length of the default "1|0|0|0|0|0", is treated
		// as missing. The local week then becomes the outgoing copy.
		if (sCurrentWeekData==null||sCurrentWeekData.length()<11) {
			//assume we lost the remote data completely overwrite it!
			SoodexApp.getSpMgr().putString(
					"css.m_usm_011",
					SoodexApp.getSpMgr().getString("css.m_usm_001","1|0|0|0|0|0"));
		}
		else {//regular merge process
			int[] iStatsCurrentWeek = new int[StatsDataIndex.values().length];
			SoodexTools.parseIntArray(sCurrentWeekData,iStatsCurrentWeek);
			
			//ignore data of another version
			if (iStatsCurrentWeek[StatsDataIndex.VERSION.ordinal()]!=currentWeek[StatsDataIndex.VERSION.ordinal()]) {
				return;
			}//if:version mismatch
			
			boolean bMergePushRequired=false;
			boolean bMergePullRequired=false;
			int iCurrentDate = currentWeek[StatsDataIndex.DATE.ordinal()];
			int iRemoteDate = iStatsCurrentWeek[StatsDataIndex.DATE.ordinal()];
			
			//check for more current record
			if (iCurrentDate>iRemoteDate) {
				//local area is more current
				copyStats(currentWeek,iStatsCurrentWeek);
				bMergePushRequired=true;
			}//if:local more current than remote
			else if (currentWeek[StatsDataIndex.DATE.ordinal()]<iStatsCurrentWeek[StatsDataIndex.DATE.ordinal()]){
					//local area is less current
					copyStats(iStatsCurrentWeek,currentWeek);
					bMergePullRequired=true;
			}//else if:remote more current than local
			else {
				//same week: keep the bigger value of each stat
				for (int iIndex=1;iIndex<currentWeek.length;iIndex++) {
					if (currentWeek[iIndex]>iStatsCurrentWeek[iIndex]) {
						bMergePushRequired=true;
						iStatsCurrentWeek[iIndex]=currentWeek[iIndex];
					}//if:local is bigger
					else if (currentWeek[iIndex]<iStatsCurrentWeek[iIndex]) {
						bMergePullRequired=true;
						currentWeek[iIndex]=iStatsCurrentWeek[iIndex];
					}//else:remote is bigger
				}//for:statData
			}//else:same week
		
			//save appropriate data
			if (bMergePushRequired) {
				// css.m_usm_011 holds the merged week waiting to be sent; clearPendingSnapshots
				// removes it.
				SoodexApp.getSpMgr().putString("css.m_usm_011",SoodexTools.intArrayToString(iStatsCurrentWeek));
			}//remote needs update
			if (bMergePullRequired) {
				// saveCurrentWeek also sets the saved day to today, so a pulled week takes no
				// further day credit for today.
				saveCurrentWeek();
			}//local needs update

			
		}//else:remote data ok
	}//mergeCurrentWeek()

	public void mergeHistory(String sHistoryData) {
		
		//check for invalid remote data
		if (sHistoryData==null||sHistoryData.length()<37) {
			//assume we lost the remote data completely overwrite it!
			SoodexApp.getSpMgr().putString(
					"css.m_usm_013",
					SoodexApp.getSpMgr().getString("css.m_usm_003",
							"1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"));
		}
		else {//regular merge operation
			String[] sLocalStats = SoodexTools.splitString(
					SoodexApp.getSpMgr().getString("css.m_usm_003","1\\1|0|0|0|0|0\\1|0|0|0|0|0\\1|0|0|0|0|0"),
					'\\');
			String[] sRemoteStats = SoodexTools.splitString(sHistoryData,'\\');
			
			//check for version mismatch
			if (!sLocalStats[StatsHistoryDataIndex.VERSION.ordinal()].equals(sRemoteStats[StatsHistoryDataIndex.VERSION.ordinal()])) {
				return;
			}//if:version mismatch
			
			//loop over all stored weeks
			for (int iWeekIndex=1;iWeekIndex<sLocalStats.length;iWeekIndex++) {
				int[] iLocalWeekStats = new int[StatsDataIndex.values().length];
				int[] iRemoteWeekStats = new int[StatsDataIndex.values().length];
				
				SoodexTools.parseIntArray(sRemoteStats[iWeekIndex],iRemoteWeekStats);
				SoodexTools.parseIntArray(sLocalStats[iWeekIndex],iLocalWeekStats);
				
				//merge series data (VERSION is skipped)
				boolean bMergePushRequired=false;
				boolean bMergePullRequired=false;
				int iLocalDate=iLocalWeekStats[StatsDataIndex.DATE.ordinal()];
				int iRemoteDate=iRemoteWeekStats[StatsDataIndex.DATE.ordinal()];
				if (iWeekIndex==StatsHistoryDataIndex.FIRST_WEEK.ordinal()&&iLocalDate!=0&&iRemoteDate!=0) {
					//the first week keeps the earlier of two stored dates
					iLocalDate=-iLocalDate;
					iRemoteDate=-iRemoteDate;
				}//if:both first weeks stored
				if (iLocalDate>iRemoteDate) {
					bMergePushRequired=true;
					copyStats(iLocalWeekStats,iRemoteWeekStats);
				}//if:local week preferred
				else if (iLocalDate<iRemoteDate) {
					bMergePullRequired=true;
					copyStats(iRemoteWeekStats,iLocalWeekStats);
				}//else if:remote week preferred
				else for (int iIndex=1;iIndex<StatsDataIndex.values().length;iIndex++){
					if (iLocalWeekStats[iIndex]>iRemoteWeekStats[iIndex]) {
						bMergePushRequired=true;
						iRemoteWeekStats[iIndex]=iLocalWeekStats[iIndex];
					}//if:local is bigger
					else if (iLocalWeekStats[iIndex]<iRemoteWeekStats[iIndex]) {
						bMergePullRequired=true;
						iLocalWeekStats[iIndex]=iRemoteWeekStats[iIndex];
					}//else:remote is bigger
				}//for:statData
				
				//save appropriate data
				if (bMergePushRequired) {
					sRemoteStats[iWeekIndex]=SoodexTools.intArrayToString(iRemoteWeekStats);
					SoodexApp.getSpMgr().putString("css.m_usm_013",SoodexTools.joinStrings(sRemoteStats,'\\'));
				}//remote needs update
				if (bMergePullRequired) {
					sLocalStats[iWeekIndex]=SoodexTools.intArrayToString(iLocalWeekStats);
					SoodexApp.getSpMgr().putString("css.m_usm_003",SoodexTools.joinStrings(sLocalStats,'\\'));
				}//local needs update
				
			}//for:weekIndex
			
			//reload newly merged data
			loadHistory();
		}//else:valid merge operation

	}//mergeHistory()

	public void recordGameResult(int iSelectedBoardMode, int iDifficulty, int iMistakes, int iHints, int iTime) {
		currentWeek[StatsDataIndex.WON_SUM.ordinal()]++;
		currentWeek[StatsDataIndex.MISTAKE_SUM.ordinal()]+=iMistakes;
		currentWeek[StatsDataIndex.DIFFICULTY_SUM.ordinal()]+=iDifficulty;
		// A day counts only when today's key is later than the saved day. saveCurrentWeek below
		// then stores today, so more wins on the same day add no days.
		if (getTodayKey()>getSavedDay())
			currentWeek[StatsDataIndex.DAY_SUM.ordinal()]++;
		currentWeek[StatsDataIndex.SECONDS_SUM.ordinal()]+=iTime;

		saveCurrentWeek();

		//secondary stats
		recordWin(iSelectedBoardMode);
	}//recordGameResult()

	//divide win count by a goal of 3 wins per day, max score of 100
	public int getWinRatePercent(StatsHistoryDataIndex iWeekIndex) {
		int iResult=0;
		int[] iStats;
		float fPercentWon;
		// The goal is 3 wins a day over 7 days, so 21. In the current week the goal grows daily:
		// by Wednesday it is 3+2*3 = 9, and 6 wins give 66.
		float fPercentDiv=21.0f;

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			iStats = firstWeek;
			fPercentWon = (float)iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case PREVIOUS_WEEK:
			iStats = previousWeek;
			fPercentWon = (float)iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case LAST_WEEK:
			iStats = lastWeek;
			fPercentWon = (float)iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		default:
			fPercentWon = (float) currentWeek[StatsDataIndex.WON_SUM.ordinal()];
			fPercentDiv=3+((float)getDaysSinceMonday()*3.0f);
			break;
		}//switch

		//check if the score is greater than max
		fPercentWon = Math.min(fPercentWon/fPercentDiv, 1);

		//get score
		iResult = (int)(fPercentWon *100);

		//check if result still within range
		if (iResult>100) {
			iResult = 100;
		}//if:Too high
		else if (iResult<0) {
			iResult=0;
		}//else:Too low

		return iResult;
	}//getWinRatePercent()

	//divide days played by 7, max score of 100
	public int getDaysPlayedPercent(StatsHistoryDataIndex iWeekIndex) {
		int iUserStatsDaysPlayed;
		int iUserStatsDaysPlayedMax=7;
		int iResult=0;
		int[] iStats;

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			iStats=firstWeek;
			iUserStatsDaysPlayed=iStats[StatsDataIndex.DAY_SUM.ordinal()];
			iUserStatsDaysPlayedMax=7;
			break;
		case PREVIOUS_WEEK:
			iStats=previousWeek;
			iUserStatsDaysPlayed=iStats[StatsDataIndex.DAY_SUM.ordinal()];
			iUserStatsDaysPlayedMax=7;
			break;
		case LAST_WEEK:
			iStats=lastWeek;
			iUserStatsDaysPlayed=iStats[StatsDataIndex.DAY_SUM.ordinal()];
			iUserStatsDaysPlayedMax=7;
			break;
		default:
			iStats=currentWeek;
			iUserStatsDaysPlayed=iStats[StatsDataIndex.DAY_SUM.ordinal()];
			// Today counts as a possible day, so Monday allows 1 and Sunday 7. Two days played by
			// Wednesday give 2/3, which is 66.
			iUserStatsDaysPlayedMax=1+getDaysSinceMonday();
			break;
		}//iWeekIndex

		//compute score
		iResult=(int) (((float) iUserStatsDaysPlayed / (float)iUserStatsDaysPlayedMax)*100.0f);

		//check if result still within range
		if (iResult>100) {
			iResult = 100;
		}//if:Too high
		else if (iResult<0) {
			iResult=0;
		}//else:Too low

		return iResult;
	}//getDaysPlayedPercent()
	public int getDifficultyScore (StatsHistoryDataIndex iWeekIndex) {
		float iDifficultySum=0;
		float iWonCount=0;
		int iResult=0;
		int[] iStats;

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			iStats=firstWeek;
			iDifficultySum = iStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
			iWonCount = iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case PREVIOUS_WEEK:
			iStats=previousWeek;
			iDifficultySum = iStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
			iWonCount = iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case LAST_WEEK:
			iStats=lastWeek;
			iDifficultySum = iStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
			iWonCount = iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		default:
			iStats=currentWeek;
			iDifficultySum = iStats[StatsDataIndex.DIFFICULTY_SUM.ordinal()];
			iWonCount = iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		}//iWeekIndex

		//check to avoid divide by zero
		if (iWonCount!=0) {
			// The average difficulty is scaled by 20 and only the upper end is capped, so an
			// average of 5 or more gives 100. A sum of 9 over 3 wins gives 60.
			iResult=(int) (iDifficultySum/iWonCount*20.0f);

			//check if result still within safety range
			if (iResult>100) {
				iResult=100;
			}//if:Too high
			
			return iResult;
		}//if:something was won
		
		return 0;
	}//getDifficultyScore()
	
	public StatsHistoryDataIndex getLatestWeek() {
		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded
		
		//check for last week with data
		if (currentWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0) {
			return StatsHistoryDataIndex.CURRENT_WEEK;
		}//if:current week has data
		else if (lastWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0) {
			return StatsHistoryDataIndex.LAST_WEEK;
		}//else:last week has data
		else if (previousWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0) {
			return StatsHistoryDataIndex.PREVIOUS_WEEK;
		}//else:previous week has data
		else if (firstWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0) {
			return StatsHistoryDataIndex.FIRST_WEEK;
		}//else:first week has data
		
		//no week has data
		return StatsHistoryDataIndex.CURRENT_WEEK;
	}//getLatestWeek()

	public int getMistakeScore(StatsHistoryDataIndex iWeekIndex) {
		float iMistakesSum=0;
		float iWonCount=0;
		int iResult=0;
		int[] iStats;

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			iStats=firstWeek;
			iMistakesSum = (iStats[StatsDataIndex.MISTAKE_SUM.ordinal()]);
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case PREVIOUS_WEEK:
			iStats=previousWeek;
			iMistakesSum = (iStats[StatsDataIndex.MISTAKE_SUM.ordinal()]);
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case LAST_WEEK:
			iStats=lastWeek;
			iMistakesSum = (iStats[StatsDataIndex.MISTAKE_SUM.ordinal()]);
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		default:
			iStats=currentWeek;
			iMistakesSum = (iStats[StatsDataIndex.MISTAKE_SUM.ordinal()]);
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		}//iWeekIndex

		//max allowed mistakes is three per game
		iWonCount=iWonCount*3;

		if (iWonCount>0&&iMistakesSum<=iWonCount) {
			iResult= 100-(int)(iMistakesSum*100 / iWonCount);
			if (iResult>100) {
				iResult=100;
			}
			return iResult;
		}//if:within allowed mistakes
		return 0;
	}//getMistakeScore()

	public int getSpeedScore(StatsHistoryDataIndex iWeekIndex) {
		float iSeconds = 0;
		float iWonCount = 0;
		float fSpeed = 0;
		int iResult=0;
		int[] iStats;

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			iStats=firstWeek;
			iSeconds = iStats[StatsDataIndex.SECONDS_SUM.ordinal()];
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case PREVIOUS_WEEK:
			iStats=previousWeek;
			iSeconds = iStats[StatsDataIndex.SECONDS_SUM.ordinal()];
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		case LAST_WEEK:
			iStats=lastWeek;
			iSeconds = iStats[StatsDataIndex.SECONDS_SUM.ordinal()];
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		default:
			iStats=currentWeek;
			iSeconds = iStats[StatsDataIndex.SECONDS_SUM.ordinal()];
			iWonCount=iStats[StatsDataIndex.WON_SUM.ordinal()];
			break;
		}//iWeekIndex

		if (iWonCount!=0) {
			// Average seconds per win, banded by 10-minute steps. No wins scores 0.
			fSpeed = iSeconds / iWonCount;
			
			if (fSpeed<60*10) {
				return 100;
			}//10 minutes
			else if (fSpeed<60*20) {
				return 80;
			}//20 minutes
			else if (fSpeed<60*30) {
				return 60;
			}//30 minutes
			else if (fSpeed<60*40) {
				return 40;
			}//40 minutes
			else {
				iResult = 20;
			}//else:40 minutes or more

		}//if:something was won
		return iResult;
	}//getSpeedScore()

	/**
	 * Each part is at most 100, so the total is at most 500.
	 */
	public int getTotalScore (StatsHistoryDataIndex iWeekIndex) {
		return getWinRatePercent(iWeekIndex)
				+getDaysPlayedPercent(iWeekIndex)
				+getDifficultyScore(iWeekIndex)
				+getSpeedScore(iWeekIndex)
				+getMistakeScore(iWeekIndex);
	}//getTotalScore()

	public String getWeekRangeLabel(StatsHistoryDataIndex iWeekIndex) {
		int iWeekKey;
		int iYear;
		int iMonth;
		int iDay;
		String sWeekKey;
		String sFormattedDate="-";
		try {
			//load history if not loaded yet
			if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
				loadHistory();
			}//if:history not loaded

			// Any index other than first or previous, CURRENT_WEEK included, reads the last week's
			// date.
			switch (iWeekIndex) {
			case FIRST_WEEK:
				iWeekKey=firstWeek[UserStatsMgr.StatsDataIndex.DATE.ordinal()];
				break;
			case PREVIOUS_WEEK:
				iWeekKey=previousWeek[UserStatsMgr.StatsDataIndex.DATE.ordinal()];
				break;
			default:
				iWeekKey=lastWeek[UserStatsMgr.StatsDataIndex.DATE.ordinal()];
				break;
			}//iWeekIndex

			if (iWeekKey>0) {
				sWeekKey = String.valueOf(iWeekKey);
				Calendar calDateStart = Calendar.getInstance();

				//set appropriate dates (key is YYYYMMDD)
				iYear=Integer.parseInt(sWeekKey.substring(0,4));
				iMonth=Integer.parseInt(sWeekKey.substring(4,6))-1;
				iDay=Integer.parseInt(sWeekKey.substring(6,8));

				calDateStart.set(iYear,iMonth,iDay);

				//format dates
				SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT,
						Locale.getDefault());

				//display result
				sFormattedDate = sdf.format(calDateStart.getTimeInMillis());
				// Adding 6 days to the Monday gives that week's Sunday.
				calDateStart.add(Calendar.DAY_OF_WEEK,6);
				sFormattedDate+= " - "+sdf.format(calDateStart.getTimeInMillis());
			}//check:data present
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		return sFormattedDate;
	}//getWeekRangeLabel()

	public boolean hasData(StatsHistoryDataIndex iWeekIndex) {

		//load history if not loaded yet
		if (firstWeek[StatsDataIndex.VERSION.ordinal()]==0) {
			loadHistory();
		}//if:history not loaded

		switch (iWeekIndex) {
		case FIRST_WEEK:
			return firstWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0;
		case PREVIOUS_WEEK:
			return previousWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0;
		case LAST_WEEK:
			return lastWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0;
		case CURRENT_WEEK:
			return currentWeek[StatsDataIndex.SECONDS_SUM.ordinal()]>0;
		}//iWeekIndex
		return false;
	}//hasData()

}//UserStatsMgr
