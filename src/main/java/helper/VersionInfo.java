/*
 * An immutable pair of an app's version name and version code.
 */
package helper;

/**
 * An app version: name and code.
 */
public class VersionInfo {
    private final String versionName;
    private final int versionCode;

    public VersionInfo(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
