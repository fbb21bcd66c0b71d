// Stand-in for VirtualApp's com.lody.virtual.helper.proto.InstallResult (VirtualApp, served by no registry).
package com.lody.virtual.helper.proto;

public class InstallResult {
    public boolean isSuccess;
    public boolean isUpdate;
    public String packageName;
    public String error;
}
