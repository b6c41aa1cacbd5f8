/*
 * Gives one volume step: the VolumeLevel to apply from StartTime, a Joda local time read from
 * JSON.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VolumeLayerLevel {
  @JsonProperty("StartTime")
  public LocalTime startTime;

  @JsonProperty("VolumeLevel")
  public int volumeLevel;
}
