package text;

/**
 * Finishes envelopes that are built piece by piece in a StringBuilder.
 */
public final class XmlTextBuilder {
   public static String appendAll(StringBuilder builder, String first, String second) {
      return builder.append(first).append(second).toString();
   }
}
