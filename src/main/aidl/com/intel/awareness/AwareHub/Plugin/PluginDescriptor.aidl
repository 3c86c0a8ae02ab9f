package com.intel.awareness.AwareHub.Plugin;

parcelable PluginDescriptor;
