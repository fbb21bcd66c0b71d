/*
 * Reports whether features are enabled by deferring to DebugUtils, apart from the public flag.
 */
package com.mx.garralia.config;

import com.mx.brisarex.text.DebugUtils;

public class FeatureFlags
{
    public static boolean enabled = true;

    public static boolean isEnabled()
    {
        return DebugUtils.isEnabled();
    }
}
