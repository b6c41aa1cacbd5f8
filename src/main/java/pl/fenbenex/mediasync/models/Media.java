/*
 * Describes one downloaded file with its hash, names, message flag and music tags.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Media {
  public int fileId;
  public String hash;
  public String fileName;
  public String originalName;
  public boolean isMessage;
  public int musicClimate;
  public int musicTempo;
  public int musicType;
  public String title;
  public String artist;
  public String genre;

  /**
   * Turns the 1-based climate number into one bit. For example, climate 3 gives 1 << 2 = 4.
   */
  public int getMusicClimateMask() {
    return 1 << (musicClimate - 1);
  }
}
