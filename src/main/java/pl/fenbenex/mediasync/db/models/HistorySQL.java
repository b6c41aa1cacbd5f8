/*
 * Sugar ORM row for one history entry, holding a file id and a date value plus a sent flag that
 * starts false and that getBase does not copy back.
 */
package pl.fenbenex.mediasync.db.models;

import com.orm.SugarRecord;

import pl.fenbenex.mediasync.models.History;

public class HistorySQL extends SugarRecord<HistorySQL> {

  public int fileId;
  public long date;
  public boolean sent;

  public HistorySQL() {
  }

  public HistorySQL(History history) {
    this.fileId = history.fileId;
    this.date = history.date;
    this.sent = false;
  }

  public History getBase() {
    History history = new History();
    history.fileId = this.fileId;
    history.date = this.date;
    return history;
  }
}
