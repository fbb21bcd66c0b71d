package com.mx.garralia.sync;

/**
 * Fixed parts of the sync server addresses.
 */
public final class SyncConstants {

    /** Base of the form-fill (autofill) sync host; the region and the syncer tag follow. */
    public static final String fillSyncBaseUrl = "https://max5-fill-sync.example/";

    /** Size of one upload or download block. */
    public static final int BLOCK_SIZE = 64 * 1024;

    private SyncConstants() {
    }
}
