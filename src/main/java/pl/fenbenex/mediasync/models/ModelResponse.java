/*
 * Carries the server's active flag and message under the JSON keys IsActive and Message.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelResponse {
  public boolean IsActive;
  public String Message;
}
