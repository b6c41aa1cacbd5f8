/*
 * Maps the playlist kinds to integer codes and back.
 */
package pl.fenbenex.mediasync.models;

public enum PlaylistType {
  NORMAL(0),
  EMPTY(1);

  private int code;

  PlaylistType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Only code 1 yields EMPTY, and any other code, such as 0 or 7, yields NORMAL.
   */
  public static PlaylistType initFromCode(int code) {
    return code == EMPTY.code ? EMPTY : NORMAL;
  }
}
