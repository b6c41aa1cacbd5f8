/*
 * Persists a media layer schedule as a Sugar ORM row and links its files through
 * MediaToMediaLayerSQL join rows. The constructor saves the row first, then looks up each file id
 * in MediaSQL and saves all found links in one transaction. getBase reverses this: it rebuilds
 * dates and times from the stored longs and ints and collects file ids back from the join rows.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.models.MediaLayer;

public class MediaLayerSQL extends SugarRecord<MediaLayerSQL> {

  public boolean randomPlay;
  public long startDate;
  public long endDate;
  public int startTime;
  public int endTime;
  public int howOftenMedia;

  public MediaLayerSQL() {
  }

  public MediaLayerSQL(MediaLayer mediaLayer) {
    randomPlay = mediaLayer.randomPlay;
    // Missing dates are stored as 0 and Long.MAX_VALUE, an unbounded range, and getBase turns them
    // back into DateTime objects, not nulls.
    startDate = mediaLayer.getStartDate().map(dateTime -> dateTime.getMillis()).orElse(0L);
    endDate = mediaLayer.getEndDate().map(dateTime -> dateTime.getMillis()).orElse(Long.MAX_VALUE);
    startTime = mediaLayer.startTime.getMillisOfDay();
    endTime = mediaLayer.endTime.getMillisOfDay();
    howOftenMedia = mediaLayer.howOftenMedia;
    // Saved before the joins are built, because each MediaToMediaLayerSQL references this row
    // through its id.
    save();

    List<MediaToMediaLayerSQL> transaction = new ArrayList<>();
    // This runs one query per file id; an id with no MediaSQL row is skipped, a repeated id gives
    // repeated join rows, and only the first match is used.
    for (int id : mediaLayer.fileId) {
      List<MediaSQL> list = MediaSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(id));
      if (list.size() > 0) {
        MediaSQL media = list.get(0);
        transaction.add(new MediaToMediaLayerSQL(media, this));
      }
    }

    MediaToMediaLayerSQL.saveInTx(transaction);
  }

  public MediaLayer getBase() {
    MediaLayer mediaLayer = new MediaLayer();
    mediaLayer.randomPlay = randomPlay;
    mediaLayer.startDate = new DateTime(startDate);
    mediaLayer.endDate = new DateTime(endDate);
    mediaLayer.startTime = LocalTime.fromMillisOfDay(startTime);
    mediaLayer.endTime = LocalTime.fromMillisOfDay(endTime);
    mediaLayer.howOftenMedia = howOftenMedia;
    // Join rows whose media reference is empty are logged and dropped, so the rebuilt fileId list
    // can be shorter than the one saved.
    mediaLayer.fileId = StreamSupport.stream(MediaToMediaLayerSQL.find(
        MediaToMediaLayerSQL.class,
        "media_layer = ?",
        Long.toString(getId()))
    )
        .map(mediaToLayer -> mediaToLayer.getMedia())
        .peek(optional -> {
          if (!optional.isPresent())
            LoggerFactory.getLogger(MediaLayerSQL.class)
                .error("getBase: relation error!");
        })
        .flatMap(optional -> optional.stream())
        .map(m -> m.fileId)
        .collect(Collectors.toList());

    return mediaLayer;
  }
}
