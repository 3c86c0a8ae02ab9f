// Stands in for a plug-in package of the reflection mechanism: the hub loads this collector and
// the plug-in classes it names through PluginClassLoader.
package com.intel.awareness.plugin.reflected;

import com.intel.awareness.AwareHub.Plugin.IPluginCollector;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.plugin.standin.Plugins;

import java.util.ArrayList;
import java.util.List;

public class PluginsCollector implements IPluginCollector {
    public static final String PKG = "com.intel.awareness.plugin.reflected";

    public List<PluginDescriptor> collectAllPlugins() {
        List<PluginDescriptor> ret = new ArrayList<PluginDescriptor>();
        ret.add(new PluginDescriptor(-1, "Reflected Trigger Plug-in", null, null,
                Tick.class.getName(), PKG + ".ConfigureActivity",
                PluginDescriptor.TYPE.CONDITION.TRIGGER.VALUE, null, 1, PluginDescriptor.PUBLIC));
        ret.add(new PluginDescriptor(-1, "Reflected Action Plug-in", null, null,
                Note.class.getName(), PKG + ".ConfigureActivity",
                PluginDescriptor.TYPE.ACTION.VALUE, null, 1, PluginDescriptor.PUBLIC));
        return ret;
    }

    public static class Tick extends Plugins.Trigger {}
    public static class Note extends Plugins.Action {}
}
