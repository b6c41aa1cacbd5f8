/*
 * Checks MediaLayer.validateDate for a layer whose end time is earlier than its start, so its
 * window wraps past midnight and only the time of day of the checked date matters.
 */
package pl.fenbenex.mediasync.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Test;

public class MLayerOvernightTest {

    /** JodaTimeUtils.isLocalTimeBetween's overnight branch once held at every time of day. */
    @Test
    public void layerFrom2330To0640HoldsOnlyOvernight() {
        MediaLayer layer = new MediaLayer();
        layer.startTime = new LocalTime(23, 30);
        layer.endTime = new LocalTime(6, 40);
        DateTime day = new DateTime(2024, 5, 6, 0, 0);
        // 23:45 is before midnight and 02:00 after it, both inside 23:30–06:40; noon lies outside
        // the window.
        assertTrue(layer.validateDate(day.withTime(23, 45, 0, 0)));
        assertTrue(layer.validateDate(day.withTime(2, 0, 0, 0)));
        assertFalse(layer.validateDate(day.withTime(12, 0, 0, 0)));
    }
}
