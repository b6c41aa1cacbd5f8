/*
 * Schedule layer that plays a list of files, optionally in random order, with the time rules
 * inherited from MLayer. Layers are compared field by field, so Schedule.equals can compare whole
 * lists of them.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaLayer extends MLayer {
  /**
   * Ids of the files this layer plays. List equality checks order, so [1, 2] does not equal [2,
   * 1].
   */
  public List<Integer> fileId;
  public boolean randomPlay;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof MediaLayer)) return false;

    MediaLayer that = (MediaLayer) o;

    boolean fileIdCondition = fileId != null ? fileId.equals(that.fileId) : that.fileId == null;
    boolean startDateCondition = startDate == null || startDate.equals(that.startDate);
    boolean endDateCondition = endDate == null || endDate.equals(that.endDate);
    boolean startTimeCondition = startTime != null ? startTime.equals(that.startTime) : that.startTime == null;
    boolean endTimeCondition = endTime != null ? endTime.equals(that.endTime) : that.endTime == null;
    boolean howOftenMediaCondition = howOftenMedia == that.howOftenMedia;
    boolean randomPlayCondition = randomPlay == that.randomPlay;

    return fileIdCondition && startDateCondition && endDateCondition && startTimeCondition && endTimeCondition && howOftenMediaCondition && randomPlayCondition;
  }

  /**
   * Hashes only fileId and randomPlay, which equals also compares, so equal layers get equal
   * hashes. For example, a null list with randomPlay true gives 31 * 0 + 1 = 1.
   */
  @Override
  public int hashCode() {
    int result = fileId != null ? fileId.hashCode() : 0;
    result = 31 * result + (randomPlay ? 1 : 0);
    return result;
  }
}
