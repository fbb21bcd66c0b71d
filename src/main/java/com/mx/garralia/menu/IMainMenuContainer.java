/*
 * Gives a menu host's container view and a callback for menu showing.
 */
package com.mx.garralia.menu;

import android.view.ViewGroup;

public interface IMainMenuContainer {
    public ViewGroup getContainerView();
    public void onMenuShow();
}
