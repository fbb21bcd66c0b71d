/*
 * Starts shared services in a fixed order: debug setup, the async executor, then network
 * resolution from the context. stop shuts down only the executor.
 */
package com.mx.brisarex.startup;

import android.content.Context;

import com.mx.brisarex.async.AsyncExecutor;
import com.mx.brisarex.network.NetworkUtils;
import com.mx.brisarex.text.DebugUtils;

public class AppBootstrap {

    public static void init(Context pContext) {
        DebugUtils.init(pContext);
        AsyncExecutor.getInstance().start();
        NetworkUtils.resolveNetwork(pContext);
    }

    public static void stop() {
        AsyncExecutor.getInstance().stop();
    }

}
