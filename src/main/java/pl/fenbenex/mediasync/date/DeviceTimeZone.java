/*
 * Keeps Joda-Time's process-wide default zone in step with a zone ID stored in SharedPreferences,
 * and re-stamps schedule dates so their clock fields are read in that zone. The zone in effect at
 * construction is captured first, so it stays readable after setDeviceTimeZone or
 * loadDeviceTimeZone replace the default. convertUpdateWithDeviceTimeZone reads
 * DateTimeZone.getDefault() at call time, so one of those setters should run before it for the
 * conversion to target the device zone.
 */
package pl.fenbenex.mediasync.date;

import android.content.SharedPreferences;

import org.joda.time.DateTimeZone;

import pl.fenbenex.mediasync.models.MediaLayer;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.models.Update;

public class DeviceTimeZone {

  private static final String DEVICE_TIME_ZONE = "device_time_zone";
  private final SharedPreferences sharedPreferences;
  /**
   * Captured once in the constructor, before any setter changes the global default.
   */
  private final DateTimeZone originalTimeZone;

  public DeviceTimeZone(SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;
    this.originalTimeZone = DateTimeZone.getDefault();
  }

  public DateTimeZone getOriginalTimeZone() {
    return originalTimeZone;
  }

  public void setDeviceTimeZone(String timeZoneId) {
    // Changes the default for the whole process; forID throws IllegalArgumentException on an
    // unknown ID, and nothing is persisted then because the write comes after.
    DateTimeZone.setDefault(DateTimeZone.forID(timeZoneId));
    this.sharedPreferences.edit().putString(DEVICE_TIME_ZONE, timeZoneId).commit();
  }

  public void loadDeviceTimeZone() {
    // With no stored value the default falls back to Europe/Warsaw.
    String timeZoneId = this.sharedPreferences.getString(DEVICE_TIME_ZONE, "Europe/Warsaw");
    DateTimeZone.setDefault(DateTimeZone.forID(timeZoneId));
  }

  public void convertUpdateWithDeviceTimeZone(Update update) {
    // update.deviceSettings and its timeZone must be non-null; withZoneRetainFields keeps the
    // clock fields and swaps the zone, so 10:00 Warsaw becomes 10:00 in the default zone, a
    // different instant.
    if (!update.deviceSettings.timeZone.equals("Europe/Warsaw") && update.schedule != null) {
      if (update.schedule.mediaLayer != null) {
        for (MediaLayer mediaLayer : update.schedule.mediaLayer) {
          if (mediaLayer.startDate != null) {
            mediaLayer.startDate = mediaLayer.startDate.withZoneRetainFields(DateTimeZone.getDefault());
          }
          if (mediaLayer.endDate != null) {
            mediaLayer.endDate = mediaLayer.endDate.withZoneRetainFields(DateTimeZone.getDefault());
          }
        }
      }
      if (update.schedule.messageLayer != null) {
        for (MessageLayer messageLayer : update.schedule.messageLayer) {
          if (messageLayer.startDate != null) {
            messageLayer.startDate = messageLayer.startDate.withZoneRetainFields(DateTimeZone.getDefault());
          }
          if (messageLayer.endDate != null) {
            messageLayer.endDate = messageLayer.endDate.withZoneRetainFields(DateTimeZone.getDefault());
          }
        }
      }
    }
  }
}
