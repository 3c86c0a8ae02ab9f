package com.intel.awareness.AwareHub.Plugin;

import java.util.List;

/**
 * Entry point of a reflection-mechanism plugin package: the hub instantiates the package's
 * collector class through its public no-argument constructor and asks it for its plugins.
 */
public interface IPluginCollector {
    /**
     * The hub fills in the package name and apk path of the returned descriptors.
     */
    public List<PluginDescriptor> collectAllPlugins();
}
