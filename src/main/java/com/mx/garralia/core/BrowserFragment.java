/*
 * A generic MxFragment fixed to BrowserClientView that also registers as a client-view change
 * listener. It adds no members beyond a log tag, so all of its behaviour comes from MxFragment.
 */
package com.mx.garralia.core;

import com.mx.garralia.web.core.BrowserClientView;
import com.mx.garralia.web.core.ClientView;
import com.mx.garralia.web.core.ClientViewManager;

/**
 * Fragment for Browser common
 */
public class BrowserFragment<T extends ClientView> extends MxFragment<BrowserClientView> implements
        ClientViewManager.ClientViewChangeListener {
    private static final String LOGTAG = "BrowserFragment";

}
