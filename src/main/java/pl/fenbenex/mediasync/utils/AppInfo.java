/*
 * Combines the build's version data with the GodMode switch to decide which server to contact and
 * what suffix to add to the version name. When the switch is on, it can override the server and
 * always appends a marker to the suffix; when it is off, the build values pass through unchanged.
 */
package pl.fenbenex.mediasync.utils;

import pl.fenbenex.mediasync.AppVersionInfo;

public class AppInfo {

    private static final String GOD_MODE_SUFFIX = "_GodMode";

    private final GodMode godMode;
    private final AppVersionInfo appVersionInfo;
    private final String appVersionName;

    public AppInfo(GodMode godMode, AppVersionInfo appVersionInfo, String appVersionName) {
        this.godMode = godMode;
        this.appVersionInfo = appVersionInfo;
        this.appVersionName = appVersionName;
    }

    public String getServerUrl() {
        // The override applies only when the mode is on and a URL has been set; turning the mode
        // on without a URL keeps the build's server.
        return godMode.isTurnedOn() && godMode.getServerUrl() != null ? godMode.getServerUrl() : appVersionInfo.getServerUrl();
    }

    public String getAppVersionNameSuffix() {
        String version = appVersionInfo.getAppVersionNameSuffix();

        // A null build suffix becomes empty, so the result is "_GodMode" rather than
        // "null_GodMode"; with the mode off, a null suffix is returned as null.
        if(godMode.isTurnedOn()) {
            version = new StringBuilder()
                    .append(version != null ? version : "")
                    .append(GOD_MODE_SUFFIX)
                    .toString();
        }

        return version;
    }

    public String getAppVersionName() {
        return appVersionName;
    }
}
