/*
 * Callback a page uses to request updates and dispatch numbered actions carrying Bundle data,
 * optionally animated.
 */
package com.mx.garralia.core.Interface;

import android.os.Bundle;

public interface PageCallback
{
    void notifyUpdate();
    void handleAction(int action, Bundle data);
    void handleActionAnimated(int action, Bundle data, boolean isInAnimated);
}
