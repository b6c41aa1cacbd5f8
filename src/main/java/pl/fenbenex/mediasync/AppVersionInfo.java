/*
 * Exposes fixed build settings (the production server choice, its base URL and a null version-name
 * suffix) through instance getters that return the static constants unchanged.
 */
package pl.fenbenex.mediasync;

import pl.fenbenex.mediasync.net.ServerVersion;

public class AppVersionInfo {
    public static final ServerVersion SERVER = ServerVersion.PROD;
    public static final String SERVER_URL = "http://backend.example/service/";

    public static final String APP_VERSION_NAME_SUFFIX = null;

    public AppVersionInfo() {
    }

    public ServerVersion getServer() {
        return SERVER;
    }

    public String getServerUrl() {
        return SERVER_URL;
    }

    public String getAppVersionNameSuffix() {
        return APP_VERSION_NAME_SUFFIX;
    }
}
