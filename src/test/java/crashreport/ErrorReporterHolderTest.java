/*
 * Checks that outside a crash-reporting process the holder's reporter takes a silent exception
 * without throwing and returns null from putCustomData, and that ReportFields lists 29 fields and
 * its silent flag.
 */
package crashreport;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterHolderTest {
    @Test
    public void holderAndFields() {
        assertFalse(ErrorReporterHolder.isAcraProcess());
        ErrorReporterHolder.reporter.handleSilentException(new Exception());
        assertNull(ErrorReporterHolder.reporter.putCustomData("key", "value"));
        assertEquals(29, ReportFields.reportFields.size());
        assertEquals("-IS_SILENT", ReportFields.silentFlag);
    }
}
