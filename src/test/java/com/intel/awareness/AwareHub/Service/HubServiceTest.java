package com.intel.awareness.AwareHub.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.awareness.AwareHub.Host;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubServiceTest {
    @Test
    public void startListsPlugins() throws Exception {
        IAwareHubService hub = Host.start();
        Map<Integer, PluginDescriptor> plugins = hub.getAllPlugins();
        Set<String> names = new HashSet<String>();
        for (PluginDescriptor pd : plugins.values()) {
            names.add(pd.mPluginName + "@" + pd.mDBId);
        }
        System.out.println(names);
        assertEquals(16, plugins.size());
    }
}
