// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2): a small working replacement written from this app's calls.
package com.tbruyelle.rxpermissions2;

/** The answer for one requested permission. */
public class Permission {
    public final String name;
    public final boolean granted;
    /** Denied, but the system would still ask again (the user did not choose "don't ask again"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    /**
     * Unlike the library's Permission, there is no equals or hashCode here.
     */
    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + "}";
    }
}
