package pl.fenbenex.mediasync.date;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public class JodaTimeUtils {

  public static LocalTime warsawTimeToLocalTime(LocalTime warsawTime) {
    // Uses today's date, so today's offsets apply: 12:00 Warsaw in summer (UTC+2) with a UTC+1
    // default gives 11:00.
    LocalTime time = warsawTime.toDateTimeToday(DateTimeZone.forID("Europe/Warsaw"))
        .withZone(DateTimeZone.getDefault())
        .toLocalTime();
    return time;
  }

  // checks if the local time to check lies between the two given local times
  public static boolean isLocalTimeBetween(LocalTime localTimeToCheck, LocalTime localTimeFrom, LocalTime localTimeTo) {

    boolean inTime = false;
    if (localTimeFrom.isBefore(localTimeTo)) {        // normal time (ex. between 1:30 and 4:40)
      // Both ends are exclusive, so a time equal to either bound is not inside.
      if (localTimeToCheck.isAfter(localTimeFrom) && localTimeToCheck.isBefore(localTimeTo)) {
        inTime = true;
      }
    } else {                                        // opposite time (ex between 23:30 and 6:40)
      if (localTimeToCheck.isAfter(localTimeFrom) || localTimeToCheck.isBefore(localTimeTo)) {
        inTime = true;
      }
    }

    return inTime;
  }

}
