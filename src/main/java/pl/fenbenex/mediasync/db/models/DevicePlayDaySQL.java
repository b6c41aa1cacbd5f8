/*
 * Sugar ORM row for one weekly play window: start and end as milliseconds since midnight, and the
 * day as a Joda day-of-week number. The constructor maps the incoming day id, a single-bit flag
 * from 1 for Monday to 64 for Sunday, to DateTimeConstants values 1 to 7. The getters rebuild
 * LocalTime values, and equality and hashing use only the three stored fields.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java.util.Comparator;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;

import pl.fenbenex.mediasync.models.DevicePlayDay;

public class DevicePlayDaySQL extends SugarRecord<DevicePlayDaySQL> {

  public int startTime;
  public int endTime;
  public int dayOfWeek;

  public DevicePlayDaySQL() {
  }

  public DevicePlayDaySQL(DevicePlayDay devicePlayDay) {
    this.startTime = devicePlayDay.startTime.getMillisOfDay();
    this.endTime = devicePlayDay.endTime.getMillisOfDay();
    // Each day id is one bit, e.g. 8 (binary 1000) is Thursday and gives 4; an id with several
    // bits set, or any other value, matches no case and leaves dayOfWeek at 0.
    switch (devicePlayDay.day.id) {
      case 1:
        this.dayOfWeek = DateTimeConstants.MONDAY;
        break;
      case 2:
        this.dayOfWeek = DateTimeConstants.TUESDAY;
        break;
      case 4:
        this.dayOfWeek = DateTimeConstants.WEDNESDAY;
        break;
      case 8:
        this.dayOfWeek = DateTimeConstants.THURSDAY;
        break;
      case 16:
        this.dayOfWeek = DateTimeConstants.FRIDAY;
        break;
      case 32:
        this.dayOfWeek = DateTimeConstants.SATURDAY;
        break;
      case 64:
        this.dayOfWeek = DateTimeConstants.SUNDAY;
        break;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DevicePlayDaySQL)) return false;
    DevicePlayDaySQL that = (DevicePlayDaySQL) o;
    // The SugarRecord id is not compared, so two rows with the same day and times are equal even
    // when their ids differ.
    return dayOfWeek == that.dayOfWeek && startTime == that.startTime && endTime == that.endTime;
  }

  @Override
  public int hashCode() {
    int result = dayOfWeek;
    result = 31 * result + startTime;
    result = 31 * result + endTime;
    return result;
  }

  public LocalTime getStartTime() {
    return LocalTime.fromMillisOfDay(startTime);
  }

  public LocalTime getEndTime() {
    return LocalTime.fromMillisOfDay(endTime);
  }

  public static class Comparators {
    public static Comparator<DevicePlayDaySQL> DAY_OF_WEEK = new Comparator<DevicePlayDaySQL>() {
      @Override
      public int compare(DevicePlayDaySQL o1, DevicePlayDaySQL o2) {
        // Days range from 0 to 7, so the subtraction cannot overflow; Monday sorts first and
        // Sunday last.
        return o1.dayOfWeek - o2.dayOfWeek;
      }
    };
  }
}
