package format;

import java.util.Locale;

import org.joda.time.ReadablePeriod;

public final class PeriodFormatter {
   
   public final PeriodPrinter printer;
   public final PeriodParser parser;
   public final Locale locale;
   
   /**
    * Throws when the formatter was built without a printer. Otherwise the buffer is presized from
    * printer.calculatePrintedLength before printer.printTo appends the text.
    */
   public final String print(ReadablePeriod period) {
      if (printer == null) {
         throw new UnsupportedOperationException("Printing not supported");
      }
      StringBuffer buf = new StringBuffer(printer.calculatePrintedLength(period, locale));
      printer.printTo(buf, period, locale);
      return buf.toString();
   }
   
   public PeriodFormatter(PeriodPrinter printer, PeriodParser parser) {
      this.printer = printer;
      this.parser = parser;
      this.locale = null;
   }
   
   public PeriodFormatter(PeriodPrinter printer, PeriodParser parser, Locale locale) {
      this.printer = printer;
      this.parser = parser;
      this.locale = locale;
   }
}
