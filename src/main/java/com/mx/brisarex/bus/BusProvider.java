/*
 * Wraps one shared Otto event bus behind a lazily created singleton, so every caller registers,
 * unregisters and posts on the same bus. Registration changes are logged with the object's
 * toString first.
 */
package com.mx.brisarex.bus;

import com.mx.brisarex.log.LogUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {
    private static final String LOG_CAT = "MxBusProvider";
    private static BusProvider instance;

    /**
     * ThreadEnforcer.ANY lets register, unregister and post be called from any thread, not only
     * the main one.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static BusProvider getInstance() {
        if (instance == null) {
            instance = new BusProvider();
        }
        return instance;
    }

    private BusProvider() {
    }

    public void register(Object obj) {
        log(obj.toString() + " registered");
        bus.register(obj);
    }

    public void unregister(Object obj) {
        log(obj.toString() + " unRegistered");
        bus.unregister(obj);
    }

    public void post(Object o) {
        bus.post(o);
    }

    private void log(String logStr) {
        LogUtils.info(LOG_CAT, logStr);
    }

}
