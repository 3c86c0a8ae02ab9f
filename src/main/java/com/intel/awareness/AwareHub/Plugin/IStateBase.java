/*
 * Extends the plugin contract with a boolean state and a castToTrigger query.
 */
package com.intel.awareness.AwareHub.Plugin;

public interface IStateBase extends IPlugin {
    public boolean getState();
    public boolean castToTrigger();
}
