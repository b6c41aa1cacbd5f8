/*
 * A mutable switch with an optional server URL; once turned on it stays on, since nothing here
 * turns it off.
 */
package pl.fenbenex.mediasync.utils;

public class GodMode {

    private boolean isTurnedOn = false;
    private String serverUrl;

    public void turnOn() {
        isTurnedOn = true;
    }

    public boolean isTurnedOn() {
        return isTurnedOn;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
