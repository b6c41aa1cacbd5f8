/*
 * Sugar ORM join row linking one MediaSQL to one MediaLayerSQL, forming a many-to-many relation.
 * Both getters wrap the references in Optional because either can be null, and
 * MediaLayerSQL.getBase logs and drops an empty media link.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java8.util.Optional;

public class MediaToMediaLayerSQL extends SugarRecord<MediaToMediaLayerSQL> {


  MediaSQL media;
  MediaLayerSQL mediaLayer;

  public MediaToMediaLayerSQL() {

  }

  public MediaToMediaLayerSQL(MediaSQL media, MediaLayerSQL mediaLayer) {
    this.media = media;
    this.mediaLayer = mediaLayer;
  }

  public Optional<MediaSQL> getMedia() {
    return Optional.ofNullable(media);
  }

  public Optional<MediaLayerSQL> getMediaLayer() {
    return Optional.ofNullable(mediaLayer);
  }
}
