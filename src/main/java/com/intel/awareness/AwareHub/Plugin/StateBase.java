package com.intel.awareness.AwareHub.Plugin;

public abstract class StateBase extends LocalPlugin implements IStateBase{
	/**
	 * Named on and off values for a plugin's boolean state.
	 */
	public static final boolean STATE_ON = true;
	public static final boolean STATE_OFF = false;	
	
	
}
