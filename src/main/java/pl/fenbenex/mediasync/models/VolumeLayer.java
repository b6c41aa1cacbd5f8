/*
 * Describes volume changes for a set of weekdays and expands them into one storage row per level
 * and day. Schedule.GetVolumeLayerEntity calls getVolumeLevels on each layer, which decodes the
 * Days bit mask through getDayOfWeeks.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeConstants;

import pl.fenbenex.mediasync.db.models.VolumeLayerSQL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VolumeLayer {
  @JsonProperty("Days")
  public int days;

  @JsonProperty("Volume")
  public List<VolumeLayerLevel> volume;

  /**
   * Loops over levels, then days. With days 5 (Monday and Wednesday) and two levels, the result is
   * level 1 Monday, level 1 Wednesday, level 2 Monday, level 2 Wednesday. A start time of 08:30 is
   * stored as 30,600,000 ms of the day.
   */
  List<VolumeLayerSQL> getVolumeLevels() {
    List<VolumeLayerSQL> entities = new ArrayList<>();
    List<Integer> days = getDayOfWeeks(this.days);

    for (VolumeLayerLevel level : volume) {

      for (int day : days) {
        VolumeLayerSQL entity = new VolumeLayerSQL();
        entity.dayOfWeek = day;
        entity.volume = level.volumeLevel;
        entity.startTime = level.startTime.getMillisOfDay();
        entities.add(entity);
      }
    }

    return entities;
  }

  /**
   * Bit 0 is Monday through bit 6 Sunday, and higher bits are ignored. For example, 96 gives
   * [SATURDAY, SUNDAY] and 0 gives an empty list.
   */
  public static List<Integer> getDayOfWeeks(int days) {
    List<Integer> result = new ArrayList<>();

    if ((days & 1) != 0) result.add(DateTimeConstants.MONDAY);
    if ((days & 2) != 0) result.add(DateTimeConstants.TUESDAY);
    if ((days & 4) != 0) result.add(DateTimeConstants.WEDNESDAY);
    if ((days & 8) != 0) result.add(DateTimeConstants.THURSDAY);
    if ((days & 16) != 0) result.add(DateTimeConstants.FRIDAY);
    if ((days & 32) != 0) result.add(DateTimeConstants.SATURDAY);
    if ((days & 64) != 0) result.add(DateTimeConstants.SUNDAY);

    return result;
  }
}
