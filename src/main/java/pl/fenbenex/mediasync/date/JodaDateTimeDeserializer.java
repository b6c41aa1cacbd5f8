package pl.fenbenex.mediasync.date;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JodaDateTimeDeserializer extends JsonDeserializer<DateTime> {
  @Override
  public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
      JsonProcessingException {
    // ISO date-time text. Without an offset it is Warsaw wall time; an offset in the text is kept
    // as the instant. The result is in the Warsaw zone either way.
    DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser().withZone(DateTimeZone.forID("Europe/Warsaw"));
    return formatter.parseDateTime(jp.getText());
  }
}
