/*
 * Checks that CompositePrinterParser prints its printers in list order, skipping null entries, and
 * limits field counts by stopAt. It also checks that PeriodFormatter cannot print without a
 * printer. The field helper builds a printer that writes one period field and a suffix and always
 * counts as one field.
 */
package format;

import static org.joda.time.DurationFieldType.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Locale;
import org.joda.time.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodFormatterTest {
    static PeriodPrinter field(DurationFieldType type, String suffix) {
        return new PeriodPrinter() {
            public int calculatePrintedLength(ReadablePeriod p, Locale l) { return (p.get(type) + suffix).length(); }
            public void printTo(StringBuffer buf, ReadablePeriod p, Locale l) { buf.append(p.get(type)).append(suffix); }
            public int countFieldsToPrint(ReadablePeriod p, int stopAt, Locale l) { return 1; }
        };
    }

    @Test
    public void printsPrintersInOrder() {
        CompositePrinterParser both = new CompositePrinterParser(
                Arrays.asList(field(hours(), "h"), null, field(minutes(), "m"), null));
        // The period is 2 hours and 30 minutes.
        Period period = new Period(2, 30, 0, 0);
        assertEquals("2h30m", new PeriodFormatter(both, null).print(period));
        // The two non-null printers count as 2; a stopAt of 1 caps the count at 1.
        assertEquals(2, both.countFieldsToPrint(period, 5, null));
        assertEquals(1, both.countFieldsToPrint(period, 1, null));
        // With the printer slot null, print throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> new PeriodFormatter(null, both).print(period));
    }
}
