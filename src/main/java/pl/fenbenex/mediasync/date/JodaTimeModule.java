/*
 * Jackson module that, once registered on an ObjectMapper, reads Joda DateTime and LocalTime
 * values through the two custom deserializers.
 */
package pl.fenbenex.mediasync.date;

import com.fasterxml.jackson.databind.module.SimpleModule;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class JodaTimeModule extends SimpleModule {
  public JodaTimeModule() {
    super("JodaTimeModule");
    addDeserializer(DateTime.class, new JodaDateTimeDeserializer());
    addDeserializer(LocalTime.class, new JodaLocalTimeDeserializer());
  }
}
