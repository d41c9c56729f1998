package format;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.ReadablePeriod;
import format.i0_2;
import format.j0_2;

public final class CompositePrinterParser implements j0_2, i0_2 {
   public final j0_2[] printers;
   public final i0_2[] parsers;

   /**
    * elementPairs alternates printer and parser entries: even indexes are printers, odd indexes
    * parsers. An odd-length list throws at get(i + 1). Nested composites are flattened, and
    * entries of the wrong type or null are skipped.
    */
   public CompositePrinterParser(List elementPairs) {
      List printerList = new ArrayList();
      List parserList = new ArrayList();
      for (int i = 0, isize = elementPairs.size(); i < isize; i += 2) {
         Object element = elementPairs.get(i);
         if (element instanceof j0_2) {
            if (element instanceof CompositePrinterParser) {
               j0_2[] nestedPrinters = ((CompositePrinterParser) element).printers;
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
         if (element instanceof i0_2) {
            if (element instanceof CompositePrinterParser) {
               i0_2[] nestedParsers = ((CompositePrinterParser) element).parsers;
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

      // An empty list leaves the array null, not zero-length. a, b and c read printers.length, so
      // they need at least one printer.
      if (printerList.size() <= 0) {
         printers = null;
      } else {
         printers = (j0_2[]) printerList.toArray(new j0_2[printerList.size()]);
      }
      if (parserList.size() <= 0) {
         parsers = null;
      } else {
         parsers = (i0_2[]) parserList.toArray(new i0_2[parserList.size()]);
      }   
   }

   @Override
   public final int a(ReadablePeriod period, Locale locale) {
      int sum = 0;
      j0_2[] printers = this.printers;
      for (int i = printers.length; --i >= 0;) {
         sum += printers[i].a(period, locale);
      }
      return sum;
   }

   @Override
   public final void b(StringBuffer buf, ReadablePeriod period, Locale locale) {
      j0_2[] printers = this.printers;
      for (int i = 0, isize = printers.length; i < isize; i++) {
         printers[i].b(buf, period, locale);
      }
   }

   /**
    * Walks the printers from last to first and stops once the running total reaches units. Each
    * child is asked with no limit, so units 1 with a child returning 2 gives 2.
    */
   @Override
   public final int c(ReadablePeriod period, int units, Locale locale) {
      int totalPrinted = 0;
      j0_2[] printers = this.printers;
      for (int i = printers.length; --i >= 0 && totalPrinted < units;) {
         totalPrinted += printers[i].c(period, Integer.MAX_VALUE, locale);
      }
      return totalPrinted;
   }
}
