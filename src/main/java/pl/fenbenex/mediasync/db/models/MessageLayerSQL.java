/*
 * Sugar ORM row for a message layer schedule that points at a single MediaSQL. The constructor
 * copies the timing fields, storing missing dates as 0 and Long.MAX_VALUE. It resolves the file id
 * to the first matching MediaSQL, or to null, and does not save. getBase rebuilds a MessageLayer
 * only when that media reference is present; otherwise it logs an error and returns an empty
 * Optional.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java.util.List;

import java8.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.models.MessageLayer;

public class MessageLayerSQL extends SugarRecord<MessageLayerSQL> {

  public long startDate;
  public long endDate;
  public int startTime;
  public int endTime;
  public int howOftenMinutes;
  public int howOftenMedia;
  public boolean oncePlay;
  public int startStopDays;

  /**
   * Null when no MediaSQL matched the file id at construction, and getBase then returns empty.
   */
  MediaSQL media;

  public MessageLayerSQL() {
  }

  public MessageLayerSQL(MessageLayer messageLayer) {
    startDate = messageLayer.getStartDate().map(dateTime -> dateTime.getMillis()).orElse(0L);
    endDate = messageLayer.getEndDate().map(dateTime -> dateTime.getMillis()).orElse(Long.MAX_VALUE);
    startTime = messageLayer.startTime.getMillisOfDay();
    endTime = messageLayer.endTime.getMillisOfDay();
    howOftenMinutes = messageLayer.howOftenMinutes;
    howOftenMedia = messageLayer.howOftenMedia;
    oncePlay = messageLayer.oncePlay;
    startStopDays = messageLayer.startStopDays;
    // Takes the first row with this file_id; media rows must exist before this runs, or the link
    // stays null.
    List<MediaSQL> list = MediaSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(messageLayer.fileId));
    media = list.size() > 0 ? list.get(0) : null;
  }

  public Optional<MediaSQL> getMedia() {
    return Optional.ofNullable(media);
  }

  public Optional<MessageLayer> getBase() {
    // fileId comes from the linked media rather than a stored column, so the layer can only be
    // rebuilt while that media row resolves.
    Optional<MessageLayer> result = getMedia().map(m -> {
      MessageLayer messageLayer = new MessageLayer();
      messageLayer.startDate = new DateTime(startDate);
      messageLayer.endDate = new DateTime(endDate);
      messageLayer.startTime = LocalTime.fromMillisOfDay(startTime);
      messageLayer.endTime = LocalTime.fromMillisOfDay(endTime);
      messageLayer.howOftenMinutes = howOftenMinutes;
      messageLayer.howOftenMedia = howOftenMedia;
      messageLayer.fileId = m.fileId;
      messageLayer.oncePlay = oncePlay;
      messageLayer.startStopDays = startStopDays;
      return messageLayer;
    });
    if (!result.isPresent())
      LoggerFactory.getLogger(MessageLayerSQL.class).error("getBase: relation error!");
    return result;
  }
}
