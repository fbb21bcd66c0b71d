/*
 * Runs repository maintenance off the calling thread: release clears the shared AppRepoDelegate
 * cache, and reload refreshes, loads and marks it dirty, each as one background task on
 * AsyncExecutor. init does nothing.
 */
package com.mx.garralia.quickdial.applications.presentation.presenter;

import com.mx.garralia.quickdial.applications.repo.AppRepoDelegate;
import com.mx.brisarex.async.AsyncExecutor;

public class AppDataPresenter {

     public void init() {
     }

     public void release() {
         AsyncExecutor.getInstance().execute(new Runnable() {
             @Override
             public void run() {
                 AppRepoDelegate.getInstance().clearCache();
             }
         });
     }

    /**
     * The three repository calls run one after another inside the same task, in this order.
     */
    public void reload() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AppRepoDelegate.getInstance().refresh();
                AppRepoDelegate.getInstance().load();
                AppRepoDelegate.getInstance().markDirty();
            }
        });
    }
}
