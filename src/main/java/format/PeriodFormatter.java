package format;

import java.util.Locale;

import org.joda.time.ReadablePeriod;
import format.i0_2;
import format.j0_2;

public final class PeriodFormatter {
   
   public final j0_2 printer;
   public final i0_2 parser;
   public final Locale locale;
   
   /**
    * Throws when the formatter was built without a printer. Otherwise the buffer is presized from
    * printer.a before printer.b appends the text.
    */
   public final String print(ReadablePeriod period) {
      if (printer == null) {
         throw new UnsupportedOperationException("Printing not supported");
      }
      StringBuffer buf = new StringBuffer(printer.a(period, locale));
      printer.b(buf, period, locale);
      return buf.toString();
   }
   
   public PeriodFormatter(j0_2 printer, i0_2 parser) {
      this.printer = printer;
      this.parser = parser;
      this.locale = null;
   }
   
   public PeriodFormatter(j0_2 printer, i0_2 parser, Locale locale) {
      this.printer = printer;
      this.parser = parser;
      this.locale = locale;
   }
}
