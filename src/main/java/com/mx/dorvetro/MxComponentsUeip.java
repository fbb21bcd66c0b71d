/*
 * Static native bindings that MainActivity calls: the log path and init first, then commands on
 * each click.
 */
package com.mx.dorvetro;

public class MxComponentsUeip {
    public static native void SetLogConfigPath(String filePath);

    public static native boolean MxUeipInit(String userData);

    public static native void MxUeipUnInit();

    public static native void MxUeipRunCommand(int command, String datas);
}
