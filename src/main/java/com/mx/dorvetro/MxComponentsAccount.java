/*
 * Declares static native entry points for an account component, bound at run time from a loaded
 * native library.
 */
package com.mx.dorvetro;

public class MxComponentsAccount {
    public static native int MxAccountInit(String userData);

    public static native void MxAccountUninit();

    public static native int MxAccountRunAction(int action, String bytes);
}
