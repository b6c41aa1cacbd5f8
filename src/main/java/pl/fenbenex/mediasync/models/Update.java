/*
 * Bundles one sync payload from the server: files, messages, schedule, playlists, special layers,
 * climates, favourites, tutorials and device settings, plus version and expiry fields.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Update extends ModelResponse {
  /**
   * A plain long field, separate from the Object.hashCode method.
   */
  public long hashCode;
  public Media[] media;
  public Schedule schedule;
  public Media[] message;
  public Playlist[] playlists;
  public SpecialLayer[] specialLayers;
  public MusicClimate[] musicClimates;
  public int[] favoriteMedia;
  public TutorialMessage[] tutorialMessages;
  public DeviceSettings deviceSettings;
  public boolean blockOtherPlaylist;
  public boolean newVersion;
  public int mobileApk;
  public String mobileApkName;
  public DateTime expirationDate;
}
