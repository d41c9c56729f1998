package format;

import java.util.Locale;

import org.joda.time.ReadablePeriod;

/**
 * Prints a period: a gives the printed length, b appends the text, c counts the fields printed,
 * stopping at stopAt.
 */
public interface j0_2 {
    int a(ReadablePeriod period, Locale locale);

    void b(StringBuffer buf, ReadablePeriod period, Locale locale);

    int c(ReadablePeriod period, int stopAt, Locale locale);
}
