/*
 * Jackson deserializer that turns a JSON string such as "08:30:00" into a Joda LocalTime;
 * JodaTimeModule registers it.
 */
package pl.fenbenex.mediasync.date;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaLocalTimeDeserializer extends JsonDeserializer<LocalTime> {
  @Override
  public LocalTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
      JsonProcessingException {
    // The pattern needs hours, minutes and seconds, so "08:30" makes parsing throw; parseLocalTime
    // keeps only clock fields, so "08:30:00" yields 08:30:00 whatever the zone.
    DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss").withZone(DateTimeZone.forID("Europe/Warsaw"));
    LocalTime warsawTime = formatter.parseLocalTime(jp.getText());
    return warsawTime;
  }
}
