package pl.fenbenex.mediasync.utils;

import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.date.DeviceTimeZone;

/**
 * Runs root commands on the device through "su -c"; a failure is logged, not thrown.
 */
public class CommandLine {

    private Logger log = LoggerFactory.getLogger(CommandLine.class);
    private final DeviceTimeZone deviceTimeZone;

    public CommandLine(DeviceTimeZone deviceTimeZone) {
        this.deviceTimeZone = deviceTimeZone;
    }

    /**
     * The system clock runs in the zone the device had when the app started, not in the zone
     * DeviceTimeZone applies to Joda.
     */
    public void setDate(DateTime date) {
        String systemTime = date.withZone(deviceTimeZone.getOriginalTimeZone()).toString("yyyyMMdd.HHmmss");
        runAsRoot("date -s " + systemTime);
    }

    public void reboot() {
        runAsRoot("reboot");
    }

    private void runAsRoot(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                log.error("runAsRoot: '" + command + "' exited with " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            log.error("runAsRoot: '" + command + "' failed: " + (e.getMessage() == null ? "no message" : e.getMessage()));
        }
    }
}
