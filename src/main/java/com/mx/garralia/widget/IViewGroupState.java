/*
 * Pause and resume hooks for a view group to implement.
 */
package com.mx.garralia.widget;

public interface IViewGroupState {
    void onPause();
    void onResume();
}
