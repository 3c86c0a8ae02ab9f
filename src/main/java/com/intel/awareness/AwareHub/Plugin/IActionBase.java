package com.intel.awareness.AwareHub.Plugin;

/** The TakeAction and RevokeAction interface that
 * all action plugins implement.
 **/
public interface IActionBase extends IPlugin {
    /**
     * You should override TakeAction function to do what you wanna to do.
     */
    public abstract void takeAction();
    /**
     * You should override RevokeAction function to do what you wanna to do.
     */
    public abstract void revokeAction();
}
