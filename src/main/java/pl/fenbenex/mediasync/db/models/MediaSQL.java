/*
 * Sugar ORM row holding a media file's metadata, copied field by field to and from the Media
 * model. The constructor sets isMessage and isFavourite to false whatever the input holds. getBase
 * returns isMessage but not isFavourite, which exists only on the row.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import pl.fenbenex.mediasync.models.Media;

public class MediaSQL extends SugarRecord<MediaSQL> {

  /**
   * MediaLayerSQL and MessageLayerSQL look rows up by the file_id column and take the first match.
   */
  public int fileId;
  public String fileName;
  public String originalName;
  public String artist;
  public String title;
  public int musicType;
  public int musicClimate;
  public int musicTempo;
  public String genre;
  public boolean isMessage;
  public boolean isFavourite;
  public String hash;

  public MediaSQL() {
  }

  public MediaSQL(Media media) {
    this.fileId = media.fileId;
    this.fileName = media.fileName;
    this.originalName = media.originalName;
    this.artist = media.artist;
    this.title = media.title;
    this.musicType = media.musicType;
    this.musicClimate = media.musicClimate;
    this.musicTempo = media.musicTempo;
    this.genre = media.genre;
    this.isMessage = false;
    this.isFavourite = false;
    this.hash = media.hash;
  }

  public Media getBase() {
    Media media = new Media();
    media.fileId = this.fileId;
    media.fileName = this.fileName;
    media.originalName = this.originalName;
    media.artist = this.artist;
    media.title = this.title;
    media.musicType = this.musicType;
    media.musicClimate = this.musicClimate;
    media.musicTempo = this.musicTempo;
    media.genre = this.genre;
    media.isMessage = this.isMessage;
    media.hash = this.hash;
    return media;
  }
}
