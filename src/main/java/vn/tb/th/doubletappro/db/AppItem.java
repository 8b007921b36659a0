/*
 * Serializable value object for one app row: a numeric id plus the app's label and package name,
 * which DataBase writes into and reads back from its table.
 */
package vn.tb.th.doubletappro.db;

import java.io.Serializable;

public class AppItem implements Serializable {
    private String appLabel;
    private String packageName;
    private int id;

    public AppItem(int id, String appLabel, String packageName) {
        this.id = id;
        this.appLabel = appLabel;
        this.packageName = packageName;
    }

    /**
     * Leaves id at 0. insert ignores the id because the table assigns it, so deleteItem needs an
     * item read back from the table.
     */
    public AppItem(String appLabel, String packageName) {
        this.appLabel = appLabel;
        this.packageName = packageName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getId() {
        return id;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setId(int id) {
        this.id = id;
    }

}
