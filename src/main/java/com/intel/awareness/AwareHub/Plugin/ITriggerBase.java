package com.intel.awareness.AwareHub.Plugin;

/**
 * A trigger plugin: it reports through IConditionHandler.handleTrigger and adds nothing to
 * IPlugin.
 */
public interface ITriggerBase extends IPlugin {
}
