/*
 * Pairs a file name with a like flag, both set once in the constructor.
 */
package pl.fenbenex.mediasync.models;

public class MediaFavourite {
  public String fileName;
  public boolean like;

  public MediaFavourite(String fileName, boolean like) {
    this.fileName = fileName;
    this.like = like;
  }
}
