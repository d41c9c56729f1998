package format;

import java.util.Locale;

import org.joda.time.ReadablePeriod;

/**
 * Prints a period: calculatePrintedLength gives the printed length, printTo appends the text,
 * countFieldsToPrint counts the fields printed, stopping at stopAt.
 */
public interface PeriodPrinter {
    int calculatePrintedLength(ReadablePeriod period, Locale locale);

    void printTo(StringBuffer buf, ReadablePeriod period, Locale locale);

    int countFieldsToPrint(ReadablePeriod period, int stopAt, Locale locale);
}
