/*
 * Pairs a token with an info string under the JSON keys Token and Info.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SystemInfo {
  @JsonProperty("Token")
  public String token;

  @JsonProperty("Info")
  public String info;
}
