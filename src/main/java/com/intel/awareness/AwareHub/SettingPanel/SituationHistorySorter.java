package com.intel.awareness.AwareHub.SettingPanel;

import android.os.AsyncTask;

import com.intel.awareness.AwareHub.Service.SituationHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * This is a generalized wraper to sort the History feed.
 *
 */
public abstract class SituationHistorySorter extends AsyncTask<SituationHistorySorter.SituationHistorySorterInput, Void, ArrayList<SituationHistory>>
{
	public static final int SORT_BY_TIME_ASC = 1;
	public static final int SORT_BY_TIME_DESC = 2;
	
	/**
	 * Orders entries by on time, or by off time when on time is null. Times are parsed as
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private class SituationHistoryComparator implements Comparator<SituationHistory>
	{
		private int mSortMethod;
		/**
		 * SimpleDateFormat keeps parse state, so each comparator owns its own instance.
		 */
		private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		public SituationHistoryComparator(int sortMethod)
		{
			mSortMethod = sortMethod;
		}
		
		/**
		 * Compares by on time, falling back to off time.
		 * (-1, 0, 1)
		 */
		@Override
		public int compare(SituationHistory lhs, SituationHistory rhs) {
			int result = -1;
			switch (mSortMethod)
			{
				case SORT_BY_TIME_ASC:
					String timeL = lhs.mOnTime != null ? lhs.mOnTime : lhs.mOffTime;
					String timeR = rhs.mOnTime != null ? rhs.mOnTime : rhs.mOffTime;
					
					Date dl = null;
					Date dr = null;
					// Each time is parsed on its own; one that fails to parse stays null.
					try {
						dl = mFormatter.parse(timeL);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						dr = mFormatter.parse(timeR);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// In ascending order, an unparsable entry is placed before a parsable one; two
					// unparsable entries are equal.
					if (dl == null)
					{
						result = dr == null ? 0 : -1;
					}else
					{
						if (dr == null)
						{
							//This one valid, no need for swap
							result = 1;
						}else
						{
							//Here is the real comparison
							if (dl.after(dr))
							{
								//Need not swap
								result = 1;
							}else if(dl.before(dr))
							{
								//Need swap
								result = -1;
							}else
							{
								//Equal
								result = 0;
							}
						}
					}
					break;
				case SORT_BY_TIME_DESC:
					String timeL1 = lhs.mOnTime != null ? lhs.mOnTime : lhs.mOffTime;
					String timeR1 = rhs.mOnTime != null ? rhs.mOnTime : rhs.mOffTime;
					
					Date dl1 = null;
					Date dr1 = null;
					try {
						dl1 = mFormatter.parse(timeL1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					try {
						dr1 = mFormatter.parse(timeR1);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					// In descending order, an unparsable entry goes after a parsable one. For example,
					// left 10:00:00 and right 09:00:00 gives -1, so later times come first.
					if (dl1 == null)
					{
						//The wrong with wrong
						result = dr1 == null ? 0 : 1;
					}else
					{
						if (dr1 == null)
						{
							//The right with wrong
							result = -1;
						}else
						{
							//Here is the real comparison
							if (dl1.after(dr1))
							{
								//Need swap
								result = -1;
								
							}else if(dl1.before(dr1))
							{
								//Need not swap
								result = 1;
							}else
							{
								//Equal
								result = 0;
							}
						}
					}
					break;
				default:
					// An unknown sort method returns 0, and Collections.sort is stable, so the
					// map's iteration order is kept.
					result = 0;
					break;
			}
			return result;
		}
		
	}
	
	/**
	 * Input for the sorter.
	 *
	 */
	public static class SituationHistorySorterInput
	{
		private HashMap<Integer, SituationHistory> mHistory;
		private int mSortMethod;
		private String mLock;
		
		public SituationHistorySorterInput(HashMap<Integer, SituationHistory> history, int sortMethod, String lock)
		{
			this.mSortMethod = sortMethod;
			this.mHistory = history;
			this.mLock = lock;
		}
	}
	public SituationHistorySorter()
	{
		
	}
	
	@Override
	protected ArrayList<SituationHistory> doInBackground(SituationHistorySorterInput... params) {
		// Holds the same lock as InfoHolder.setHistory, so the map isn't cleared while it is being
		// copied.
		synchronized (params[0].mLock) {
			HashMap<Integer, SituationHistory> history = params[0].mHistory;
			int sortMethod = params[0].mSortMethod;
			
			ArrayList<SituationHistory> array = null;
			
			// Null history passes null to postExecute, not an empty list.
			if (history == null)
			{
				array = null;
			}
			else
			{
				array = new ArrayList<SituationHistory>();
				SituationHistoryComparator comparator = new SituationHistoryComparator(sortMethod);
				
				for (SituationHistory sh : history.values())
				{
					// The list holds the results of duplicate(), not the map's own entries.
					array.add(sh.duplicate());
				}
				
				Collections.sort(array, comparator);
			}
			return array;
		}
	}
	
	@Override
	protected void onPostExecute(ArrayList<SituationHistory> result)
	{
		// AsyncTask runs this on the main thread with the sorted list.
		postExecute(result);
	}
	
	protected abstract void postExecute(ArrayList<SituationHistory> sortedArray);

}
