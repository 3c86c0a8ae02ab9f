// Stands in for the reflection plug-in package's configurator (see the stand-in package's).
package com.intel.awareness.plugin.reflected;

public class ConfigureActivity extends com.intel.awareness.plugin.standin.ConfigureActivity {
}
