package format;

/**
 * Parses a period; the parsers are only carried along here.
 */
public interface PeriodParser {
}
