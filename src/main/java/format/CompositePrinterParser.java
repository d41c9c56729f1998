/*
 * Combines a list of alternating printer and parser entries into one printer and one parser that
 * hand work to their parts. A nested composite is unpacked, so its own parts are copied in instead
 * of the composite itself. Printing adds up the parts' lengths, appends each part's text in list
 * order, and counts fields until a requested number is reached. Each array stays fixed after
 * construction.
 */
package format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.ReadablePeriod;

public final class CompositePrinterParser implements PeriodPrinter, PeriodParser {
   public final PeriodPrinter[] printers;
   public final PeriodParser[] parsers;

   public CompositePrinterParser(List elementPairs) {
      List printerList = new ArrayList();
      List parserList = new ArrayList();
      // Even indices hold printers and odd indices hold parsers. The list must have an even size:
      // with size 3, i=2 reads index 3 and get throws.
      for (int i = 0, isize = elementPairs.size(); i < isize; i += 2) {
         Object element = elementPairs.get(i);
         // A null entry, or one that is only a parser, fails this test and adds no printer.
         if (element instanceof PeriodPrinter) {
            if (element instanceof CompositePrinterParser) {
               // A nested composite was already flattened when it was built, so copying its array
               // one level deep keeps this array flat.
               PeriodPrinter[] nestedPrinters = ((CompositePrinterParser) element).printers;
               if (nestedPrinters != null) {
                  for (int j = 0; j < nestedPrinters.length; j++) {
                     printerList.add(nestedPrinters[j]);
                  }
               }
            } else {
               printerList.add(element);
            }
         }

         element = elementPairs.get(i + 1);
         if (element instanceof PeriodParser) {
            if (element instanceof CompositePrinterParser) {
               PeriodParser[] nestedParsers = ((CompositePrinterParser) element).parsers;
               if (nestedParsers != null) {
                  for (int j = 0; j < nestedParsers.length; j++) {
                     parserList.add(nestedParsers[j]);
                  }
               }
            } else {
               parserList.add(element);
            }
         }
      }

      // An empty list leaves the array null, not zero-length. The print methods read printers.length, so
      // they need at least one printer.
      if (printerList.size() <= 0) {
         printers = null;
      } else {
         printers = (PeriodPrinter[]) printerList.toArray(new PeriodPrinter[printerList.size()]);
      }
      if (parserList.size() <= 0) {
         parsers = null;
      } else {
         parsers = (PeriodParser[]) parserList.toArray(new PeriodParser[parserList.size()]);
      }   
   }

   @Override
   public final int calculatePrintedLength(ReadablePeriod period, Locale locale) {
      int sum = 0;
      PeriodPrinter[] printers = this.printers;
      // The loop runs from the last printer to the first, which does not change a sum.
      for (int i = printers.length; --i >= 0;) {
         sum += printers[i].calculatePrintedLength(period, locale);
      }
      return sum;
   }

   @Override
   public final void printTo(StringBuffer buf, ReadablePeriod period, Locale locale) {
      PeriodPrinter[] printers = this.printers;
      // Forward order makes the text follow the order of the list.
      for (int i = 0, isize = printers.length; i < isize; i++) {
         printers[i].printTo(buf, period, locale);
      }
   }

   @Override
   public final int countFieldsToPrint(ReadablePeriod period, int units, Locale locale) {
      int totalPrinted = 0;
      PeriodPrinter[] printers = this.printers;
      // Each part is asked for all its fields, so the total can pass units. With units 1 and a
      // last part returning 3, the loop stops after that part and returns 3.
      for (int i = printers.length; --i >= 0 && totalPrinted < units;) {
         totalPrinted += printers[i].countFieldsToPrint(period, Integer.MAX_VALUE, locale);
      }
      return totalPrinted;
   }
}
