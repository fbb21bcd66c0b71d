package com.mx.garralia.skinlib.listener;

/**
 * Implemented by views and screens that redraw themselves from the current skin.
 */
public interface SkinChangeListener {
    void onSkinChanged();
}
