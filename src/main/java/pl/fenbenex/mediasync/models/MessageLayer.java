/*
 * Schedule layer for a single message file. Besides the MLayer window, a layer marked oncePlay
 * must also match a weekday mask, and it is rejected if the history table already has a play of
 * the file today. equals compares every scheduling field, so two layers differing in any setting
 * count as different.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.joda.time.DateTime;

import pl.fenbenex.mediasync.db.models.HistorySQL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageLayer extends MLayer {
  public int fileId;
  public boolean oncePlay;
  public int howOftenMinutes;
  /**
   * Weekday bit mask: bit 0 is Monday and bit 6 is Sunday, the same layout that
   * VolumeLayer.getDayOfWeeks reads.
   */
  public int startStopDays;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MessageLayer)) return false;

    MessageLayer that = (MessageLayer) o;

    boolean fileIdCondition = fileId == that.fileId;
    boolean startDateCondition = startDate == null || startDate.equals(that.startDate);
    boolean endDateCondition = endDate == null || endDate.equals(that.endDate);
    boolean startTimeCondition = startTime != null ? startTime.equals(that.startTime) : that.startTime == null;
    boolean endTimeCondition = endTime != null ? endTime.equals(that.endTime) : that.endTime == null;
    boolean howOftenMediaCondition = howOftenMedia == that.howOftenMedia;
    boolean howOftenMinutesCondition = howOftenMinutes == that.howOftenMinutes;
    boolean oncePlayCondition = oncePlay == that.oncePlay;
    boolean startStopDaysCondition = startStopDays == that.startStopDays;

    return fileIdCondition && startDateCondition && endDateCondition &&
            startTimeCondition && endTimeCondition && howOftenMediaCondition && howOftenMinutesCondition &&
            oncePlayCondition && startStopDaysCondition;
  }

  /**
   * Only fileId feeds the hash.
   */
  @Override
  public int hashCode() {
    return fileId;
  }

  @Override
  protected boolean validateDate(DateTime now) {
    if (oncePlay) {
      return super.validateDate(now) && validateDay(now) && !didPlayedThisDay(now);
    } else {
      return super.validateDate(now);
    }
  }

  @Override
  public boolean validateDate() {
    return validateDate(DateTime.now());
  }

  /**
   * Joda numbers Monday as 1 and Sunday as 7. Wednesday gives 1 << 2 = 4, so startStopDays 5
   * (Monday and Wednesday) passes.
   */
  private boolean validateDay(DateTime now) {
    int todayMask = 1 << (now.getDayOfWeek() - 1);
    return ((startStopDays & todayMask) != 0);
  }

  /**
   * Looks for any history row for this file between midnight of now's day and the next midnight.
   * Both bounds are strict, so a row stamped exactly at midnight is not counted.
   */
  private boolean didPlayedThisDay(DateTime now) {
    DateTime startOfDay = now.millisOfDay().setCopy(0);
    DateTime nextDay = startOfDay.plusDays(1);
    // Query arguments are passed as strings.
    List<HistorySQL> result = HistorySQL.find(HistorySQL.class, "file_id = ? and date > ? and date < ?",
            Integer.toString(fileId), Long.toString(startOfDay.getMillis()), Long.toString(nextDay.getMillis()));
    return result.size() > 0;
  }
}
