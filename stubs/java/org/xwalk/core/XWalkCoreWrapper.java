// Stand-in for Crosswalk's org.xwalk.core.XWalkCoreWrapper (no registry serves Crosswalk): the
// member CrossWalkUtils calls. It keeps the library folder it is given.
package org.xwalk.core;

public class XWalkCoreWrapper {
    static String libraryDir;

    public static void setLibraryDir(String dir) {
        libraryDir = dir;
    }
}
