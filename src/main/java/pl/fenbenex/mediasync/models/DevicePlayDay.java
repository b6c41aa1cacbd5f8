/*
 * Maps one play-window entry from JSON: a nested Day holding only an Id, plus a StartTime and
 * EndTime as Joda local times, skipping unknown keys.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicePlayDay {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public class Day {
    @JsonProperty("Id")
    public int id;
  }

  @JsonProperty("Day")
  public Day day;

  @JsonProperty("StartTime")
  public LocalTime startTime;

  @JsonProperty("EndTime")
  public LocalTime endTime;
}
