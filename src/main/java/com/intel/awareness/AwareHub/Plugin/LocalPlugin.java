/*
 * Base state for plugins: holds the Android context, the instance and situation ids and a
 * condition handler, each set through its own setter, and defaults to not expired and no
 * description. The restart methods pass the situation id to the handler, so they do nothing until
 * setSituationId has been given a value other than -1 and setConditionHandler a non-null handler.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.content.Context;

public abstract class LocalPlugin implements IPlugin {

	protected Context mContext = null;
	protected int mInstanceID = -1;
	protected int mSituationID = -1;
	protected IConditionHandler mConditionHandler = null;

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setInstanceId(int id) {
		this.mInstanceID = id;
	}

	public void setSituationId(int id) {
		this.mSituationID = id;
	}

	public int getSituationId() {
		return this.mSituationID;
	}

	public int getInstanceId() {
		return this.mInstanceID;
	}

	public void setConditionHandler(IConditionHandler conditionHandler) {
		this.mConditionHandler = conditionHandler;
	}

	public boolean expired() {
		return false;
	}

	public String getDescription() {
		return null;
	}

	/**
	 * Returns true only when the restart request was actually passed to the handler.
	 */
	public boolean restartSelf() {
		boolean result = false;
		if (mSituationID != -1 && mConditionHandler != null) {
			mConditionHandler.restartSituation(mSituationID);
			result = true;
		}
		return result;
	}

	public void registerRestart() {
		if (mSituationID != -1 && mConditionHandler != null) {
			mConditionHandler.registerRestart(mSituationID);
		}
	}

	public void unregisterRestart() {
		if (mSituationID != -1 && mConditionHandler != null) {
			mConditionHandler.unRegisterRestart(this.mSituationID);
		}
	}
	
}
