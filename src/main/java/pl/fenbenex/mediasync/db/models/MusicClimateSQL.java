/*
 * Sugar ORM row for a music climate; the model's id goes into climateId, separate from the row id
 * that SugarRecord keeps, and getBase copies both fields back.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import pl.fenbenex.mediasync.models.MusicClimate;

public class MusicClimateSQL extends SugarRecord<MusicClimateSQL> {

  public int climateId;
  public String name;

  public MusicClimateSQL() {
  }

  public MusicClimateSQL(MusicClimate musicClimate) {
    this.climateId = musicClimate.id;
    this.name = musicClimate.name;
  }

  public MusicClimate getBase() {
    MusicClimate musicClimate = new MusicClimate();
    musicClimate.id = this.climateId;
    musicClimate.name = this.name;
    return musicClimate;
  }
}
