/*
 * Describes a playlist by id, name and file ids, with a type that stays NORMAL when the JSON omits
 * it.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Playlist {
  public int id;
  public String name;
  public List<Integer> fileIds;
  public PlaylistType properties = PlaylistType.NORMAL;
  public boolean blockFiltration;

  /**
   * Only id, name and the ordered fileIds list decide equality. properties and blockFiltration are
   * ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Playlist)) return false;
    Playlist playlist = (Playlist) o;
    return id == playlist.id && name.equals(playlist.name) && fileIds.equals(playlist.fileIds);
  }
}
