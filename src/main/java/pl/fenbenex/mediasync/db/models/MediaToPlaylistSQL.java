/*
 * Sugar ORM join row linking one MediaSQL to one PlaylistSQL; the getters return Optional so
 * callers can handle a null reference.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java8.util.Optional;

public class MediaToPlaylistSQL extends SugarRecord<MediaToPlaylistSQL> {


  MediaSQL media;
  PlaylistSQL playlist;

  public MediaToPlaylistSQL() {

  }

  public MediaToPlaylistSQL(MediaSQL media, PlaylistSQL playlist) {
    this.media = media;
    this.playlist = playlist;
  }

  public Optional<MediaSQL> getMedia() {
    return Optional.ofNullable(media);
  }

  public Optional<PlaylistSQL> getPlaylist() {
    return Optional.ofNullable(playlist);
  }
}
