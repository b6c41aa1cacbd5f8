/*
 * Holds device options read from JSON, where missing primitive fields fall back to false or 0.
 */
package pl.fenbenex.mediasync.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceSettings {
  public boolean haveStartStop;
  public int frequencyUpdate;
  public boolean validationDate;
  public boolean sendLogs;
  public boolean forceRestart;
  /**
   * Boxed, so this stays null when the JSON omits it.
   */
  public Integer restartHours;

  /**
   * This is the only field here bound to a capitalized JSON key.
   */
  @JsonProperty("DeviceDaysPlay")
  public DevicePlayDay[] deviceDaysPlay;

  public DevicePlayDay[] downloadHours;

  public boolean updateHistory;
  public String timeZone;
}
