/*
 * Declares one callback, handlerBackPress, which answers a back press with a boolean.
 */
package com.mx.garralia.widget;

public interface BackPressHandler {

    public boolean handlerBackPress();
}
