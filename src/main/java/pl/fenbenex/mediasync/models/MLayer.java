/*
 * Base for schedule layers: keeps a daily time window, an optional date range and a play
 * frequency, and tests whether a moment falls inside them. validateDate() tests the current clock,
 * and subclasses override validateDate(DateTime) to add their own conditions.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import pl.fenbenex.mediasync.date.JodaTimeUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MLayer {
  public LocalTime startTime;
  public LocalTime endTime;
  public DateTime startDate;
  public DateTime endDate;
  public int howOftenMedia;

  protected boolean validateDate(DateTime now) {
    LocalTime nowTime = now.toLocalTime();
    // the date range is only checked when both bounds are set
    boolean dateRangeEmpty = startDate == null || endDate == null;
    boolean insideInDateRange = now.isBefore(endDate) && now.isAfter(startDate);
    // Only the time of day is passed, so the daily window applies on every date.
    boolean insideTimeRange = JodaTimeUtils.isLocalTimeBetween(nowTime, startTime, endTime);

    return (dateRangeEmpty || insideInDateRange) && insideTimeRange;
  }

  public boolean validateDate() {
    // DateTime.now() uses the default time zone.
    return validateDate(DateTime.now());
  }

  /**
   * Optional lets callers handle an unset bound without a null check.
   */
  public Optional<DateTime> getStartDate() {
    return Optional.ofNullable(startDate);
  }

  public Optional<DateTime> getEndDate() {
    return Optional.ofNullable(endDate);
  }
}
