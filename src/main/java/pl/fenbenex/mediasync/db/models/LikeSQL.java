/*
 * Sugar ORM row pairing an int type with a file name; it has no conversion to or from another
 * model.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

public class LikeSQL extends SugarRecord<LikeSQL> {

  public int type;
  public String fileName;

  public LikeSQL() {
  }

  public LikeSQL(int type, String fileName) {
      this.type = type;
      this.fileName = fileName;
  }
}
