package com.calsano.mge;

/**
 * Entry for code outside the game centre that hands it parcelled objects.
 */
public class MgePlay {
    /** The class loader of the game centre's classes, for unparcelling its types. */
    public static ClassLoader getClassLoader() {
        return MgePlay.class.getClassLoader();
    }
}
