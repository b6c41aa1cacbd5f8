/*
 * Stores a Playlist as a Sugar ORM row and rebuilds it later. The Playlist constructor saves the
 * row, then links each file id to a stored media record through MediaToPlaylistSQL rows. getBase
 * reads those links back into a list of file ids.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.PlaylistType;

public class PlaylistSQL extends SugarRecord<PlaylistSQL> {
    public int playlistId;
    public String name;
    public int typeCode;
    public boolean blockFiltration;

    public PlaylistSQL() { }

    public PlaylistSQL(Playlist p) {
        this.playlistId = p.id;
        this.name = p.name;
        this.typeCode = p.properties.getCode();
        this.blockFiltration = p.blockFiltration;

        // The row must be saved before the relations are built, because each MediaToPlaylistSQL
        // refers to this record and needs its database id.
        this.save();

        // one relation per file id, to the first matching media record
        List<MediaToPlaylistSQL> storableRelations =
        StreamSupport.stream(p.fileIds)
                .map(i -> PlaylistSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(i)))
                .flatMap(m -> StreamSupport.stream(m).limit(1))
                .map(m -> new MediaToPlaylistSQL(m, PlaylistSQL.this))
                .collect(Collectors.toList());

        // All relations are written in one transaction. A file id with no matching media record
        // yields no relation and is dropped without notice.
        PlaylistSQL.saveInTx(storableRelations);
    }

    public Playlist getBase() {
        Playlist p = new Playlist();
        p.id = this.playlistId;
        p.name = this.name;
        p.properties = PlaylistType.initFromCode(this.typeCode);
        p.blockFiltration = this.blockFiltration;
        p.fileIds = new ArrayList<>();

        // Links are looked up by this row's database id (getId), not by playlistId. A link whose
        // media is absent is logged and skipped, so the list can be shorter than the one that was
        // saved.
        p.fileIds = StreamSupport.stream(PlaylistSQL.find(MediaToPlaylistSQL.class, "playlist = ?", Long.toString(getId())))
                .map(m -> m.getMedia())
                .peek(m -> { if(!m.isPresent()) LoggerFactory.getLogger(PlaylistSQL.class).error("getBase: relation error!"); })
                .flatMap(m -> m.stream())
                .map(m -> m.fileId)
                .collect(Collectors.toList());

        return p;
    }
}
