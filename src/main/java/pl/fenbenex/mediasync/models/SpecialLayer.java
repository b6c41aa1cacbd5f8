/*
 * Adds an id and a name to the active flag and message from ModelResponse.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SpecialLayer extends ModelResponse {
  public int id;
  public String name;
}
