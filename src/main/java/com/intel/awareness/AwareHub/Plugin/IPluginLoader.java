/*
 * Declares one call that loads a list of PluginDescriptor entries from a Context and a path
 * string.
 */
package com.intel.awareness.AwareHub.Plugin;

import android.content.Context;

import java.util.ArrayList;

public interface IPluginLoader {
    public ArrayList<PluginDescriptor> loadPlugins(Context context, String path);
}
