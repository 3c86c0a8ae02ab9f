// Stands in for a plug-in package's service (service mechanism): the hub binds to it with the
// action com.intel.awareness.plugin.standin.AwareHubPluginService.
package com.intel.awareness.plugin.standin;

import com.intel.awareness.AwareHub.Plugin.AwareHubPluginServiceBase;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

import java.util.ArrayList;

public class AwareHubPluginService extends AwareHubPluginServiceBase {
    @Override
    protected ArrayList<PluginDescriptor> getAllPluginDescriptors() {
        return Plugins.descriptors();
    }
}
