package com.intel.awareness.AwareHub.Plugin;

import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.IAwareHubServicePluginCallback;

/**
 * Implemented by plugin services (AwareHubPluginServiceBase) and called by the hub.
 * The hub and every plugin must compile this same file: transaction codes follow the order.
 */
interface IAwareHubPluginService {
    void setAwareHubServicePluginCallback(IAwareHubServicePluginCallback cb);
    List<PluginDescriptor> getPluginDescriptors();
    boolean createTrigger(in InstanceDescriptor isd, in PluginDescriptor pd);
    boolean createState(in InstanceDescriptor isd, in PluginDescriptor pd);
    boolean createAction(in InstanceDescriptor isd, in PluginDescriptor pd);
    boolean setParam(in InstanceDescriptor isd);
    String getParam(in InstanceDescriptor isd);
    boolean active(in InstanceDescriptor isd);
    boolean deActive(in InstanceDescriptor isd);
    boolean expired(in InstanceDescriptor isd);
    boolean getState(in InstanceDescriptor isd);
    boolean castToTrigger(in InstanceDescriptor isd);
    void takeAction(in InstanceDescriptor isd);
    void revokeAction(in InstanceDescriptor isd);
    boolean isAlive(in InstanceDescriptor isd);
    void invalidateCache();
    void invalidateCacheForPlugin(in PluginDescriptor pd);
}
