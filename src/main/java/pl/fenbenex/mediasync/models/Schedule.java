/*
 * Holds a device schedule: message, media and volume layers, a default playlist id and the date
 * that playlist was changed. equals compares the parts that describe what plays, and
 * GetVolumeLayerEntity flattens the volume layers into rows for storage.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import pl.fenbenex.mediasync.db.models.VolumeLayerSQL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
  public List<MessageLayer> messageLayer;
  public List<MediaLayer> mediaLayer;
  public List<VolumeLayer> volumeLayer;
  public int defaultPlaylist;
  public DateTime editDefaultPlaylistDate;

  /**
   * Only the default playlist and the two layer lists are compared, in order. volumeLayer and
   * editDefaultPlaylistDate do not affect equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Schedule)) return false;

    Schedule schedule1 = (Schedule) o;

    boolean defaultPlaylistCondition = defaultPlaylist == schedule1.defaultPlaylist;
    boolean mediaLayerCondition = mediaLayer != null ? mediaLayer.equals(schedule1.mediaLayer) : schedule1.mediaLayer == null;
    boolean messageLayerCondition = messageLayer != null ? messageLayer.equals(schedule1.messageLayer) : schedule1.messageLayer == null;

    return defaultPlaylistCondition && mediaLayerCondition && messageLayerCondition;
  }

  /**
   * Expects volumeLayer to be set. The rows of each layer are appended in layer order, so layers
   * giving 2 and 3 rows yield 5 entities.
   */
  public List<VolumeLayerSQL> GetVolumeLayerEntity() {
    List<VolumeLayerSQL> entities = new ArrayList<>();

    for (VolumeLayer model : volumeLayer) {
      List<VolumeLayerSQL> vl =  model.getVolumeLevels();
      entities.addAll(vl);
    }

    return entities;
  }
}
