/*
 * Maps one music climate entry to its numeric id and name.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MusicClimate {
  public int id;
  public String name;
}
