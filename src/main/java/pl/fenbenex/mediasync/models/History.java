/*
 * Holds one play record: a file id and a long date value.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class History {
  public int fileId;
  public long date;
}
