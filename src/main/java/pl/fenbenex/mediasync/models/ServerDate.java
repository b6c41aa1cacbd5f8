/*
 * Wraps the server's clock value, read from the JSON key Date as a Joda DateTime.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerDate {
  @JsonProperty("Date")
  public DateTime date;
}
