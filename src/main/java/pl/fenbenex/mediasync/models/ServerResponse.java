/*
 * Generic envelope for server replies: an error flag, a message and a typed Data payload.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerResponse<Data> {
  public boolean IsError;
  public String Message;
  public Data Data;
}
