/*
 * Maps a SpecialLayer's id and name to a Sugar ORM row and back; the constructor does not call
 * save.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import pl.fenbenex.mediasync.models.SpecialLayer;

public class SpecialLayerSQL extends SugarRecord<SpecialLayerSQL> {
    public int specialLayerId;
    public String name;

    public SpecialLayerSQL() { }

    public SpecialLayerSQL(SpecialLayer sl) {
        this.specialLayerId = sl.id;
        this.name = sl.name;
    }

    /**
     * Each call builds a new SpecialLayer from the stored fields.
     */
    public SpecialLayer getBase() {
        SpecialLayer sl= new SpecialLayer();
        sl.id = this.specialLayerId;
        sl.name = this.name;

        return sl;
    }
}
