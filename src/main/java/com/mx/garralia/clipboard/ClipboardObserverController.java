/*
 * Keeps one process-wide binding to ClipboardObserver and forwards start and stop requests to it
 * over the binder. The first request binds the service and remembers whether to start or stop,
 * applying that once the connection arrives. Later requests call the remote object directly. The
 * enabled preference defaults to true and gates only startMonitor.
 */
package com.mx.garralia.clipboard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.mx.garralia.R;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;

public class ClipboardObserverController {

    private final static String TAG = "ClipboardObserverController";

    private static ClipboardObserverController instance;

    private ServiceConnection connection;
    /**
     * Null until onServiceConnected, and null again after a disconnect; requests made in those
     * windows are skipped, not queued.
     */
    private IClipboardObserverAidl remoteService;

    private ClipboardObserverController() {

    }

    public static ClipboardObserverController getInstance() {
        if (instance == null) {
            instance = new ClipboardObserverController();
        }
        return instance;
    }

    public void startMonitor(Context context, boolean ignorePreference) {
        boolean startMonitor;
        if (ignorePreference) {
            startMonitor = true;
        } else {
            startMonitor = isEnabled(context);
        }
        // With ignorePreference false and the setting off, nothing is bound or sent.
        if (!startMonitor) {
            return;
        }
        LogUtils.warn(TAG, "startMonitorClipboard");

        if (connection == null) {
            bindService(context, true);
        } else {
            try {
                if (remoteService != null) {
                    remoteService.startMonitor();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void stopMonitor(Context context) {
        if (connection == null) {
            // Stopping while unbound still binds. BIND_AUTO_CREATE may create the service, and its
            // onCreate turns monitoring on before this stop arrives.
            bindService(context, false);
        } else {
            try {
                if (remoteService != null) {
                    remoteService.stopMonitor();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    public void bindService(Context context, final boolean monitor) {
        if (connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.warn(TAG, "onServiceConnected");
                // asInterface returns the stub itself when the service runs in this process, and a
                // proxy otherwise.
                remoteService = IClipboardObserverAidl.ClipboardObserverStub.asInterface(service);
                try {
                    // monitor is captured at bind time. If the system reconnects after the service
                    // restarts, the original start or stop is repeated, not the latest request.
                    if (monitor) {
                        remoteService.startMonitor();
                    } else {
                        remoteService.stopMonitor();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.warn(TAG, "DIS CONNECT");
                remoteService = null;
            }
        };

        context.bindService(new Intent(context, ClipboardObserver.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        if (connection != null) {
            context.unbindService(connection);
            // Clearing connection lets the next start or stop bind again.
            connection = null;
        }
    }

    public boolean isEnabled(Context context) {
        return SharedPrefUtils.getPreferences(context).getBoolean(context.getString(R.string.pref_key_open_copied_website), true);

    }

}
