/*
 * Sugar ORM row holding a volume value together with a day of week and a start time.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

public class VolumeLayerSQL extends SugarRecord<VolumeLayerSQL> {
    public int volume;
    public int dayOfWeek;
    public int startTime;

    public VolumeLayerSQL() { }
}
