package au.jalrara.ontoserver.util;

import au.jalrara.ontoserver.exceptions.OntoserverException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.hl7.fhir.r4.model.UriType;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class StringUtils {

  private static final String UTF_8 = "UTF-8";
  private static final String NO_UTF8_MESSAGE = "Something is badly wrong UTF-8 is not supported by the Platform. This should never happen.";

  // "yyyyMMdd" means a four digit year, a two digit month and a two digit date, e.g. 20160309
  private static final DateTimeFormatter shortDateFormat = DateTimeFormat
      .forPattern("yyyyMMdd");

  // "yyyyMMdd'T'HHmmss'Z'" is a four digit year, a two digit month, a two digit date, a literal T then hours minutes and seconds
  // in 24 hour format, followed by a literal Z. e.g. 20160312T143412Z
  private static final DateTimeFormatter longDateFormat = DateTimeFormat
      .forPattern("yyyyMMdd'T'HHmmss'Z'");

  public static boolean isEmpty(CharSequence cs) {
    return org.apache.commons.lang3.StringUtils.isEmpty(cs);
  }

  /**
   * Similar in behaviour to node's {@code encodeURIComponent}.
   * <p>
   * Allows relatively unfettered use of URLEncoder with constrained/more readable rules.
   */
  public static String encodeURIComponent(String uri) {
    String encoded;
    try {
      encoded = URLEncoder.encode(uri, UTF_8);
    } catch (UnsupportedEncodingException e) {
      // JavaDoc says UTF-8 must be supported by the Platform - so this should not occur
      throw new RuntimeException(NO_UTF8_MESSAGE, e);
    }
    // Turns the form encoding of URLEncoder into URI component style, for example "a b:c" becomes
    // "a%20b:c" rather than "a+b%3Ac".
    return encoded.replaceAll("\\+", "%20")
        .replaceAll("\\%3A", ":")
        .replaceAll("\\%2F", "/")
        .replaceAll("\\%21", "!")
        .replaceAll("\\%27", "'")
        .replaceAll("\\%28", "(")
        .replaceAll("\\%29", ")")
        .replaceAll("\\%7E", "~");
  }

  /**
   * Decodes %-encoded bytes in the given string, leaving "+" as it is.
   */
  public static String decodeURIComponent(final String uri) {
    // if uri has any "%", possibly it is encoded
    if (uri != null && uri.indexOf('%') >= 0) {
      // Decoding happens in place: the write position pos never gets ahead of the read index i, so
      // the array can be reused.
      final byte[] bytes = uri.getBytes(StandardCharsets.UTF_8);
      int pos = 0;

      for (int i = 0, len = bytes.length; i < len; i++) {
        byte b = bytes[i];
        // if b is '%', the next two chars should be hex chars
        if ('%' == b) {
          // A '%' needs two characters after it, so "ab%4" throws an error instead of reading past
          // the end.
          if (i > len - 3) {
            throw new IllegalArgumentException("Incomplete %-encoding");
          }
          try {
            // parse the hex byte
            final int c = Integer.parseInt(new String(bytes, ++i, 2), 16);
            // parseInt still accepts a leading sign, so a pair such as "-1" gives -1 and is
            // rejected here; "+1" parses as 1 and passes through.
            if (c < 0) {
              throw new IllegalArgumentException("Invalid hex chars found in %-encoding");
            }
            bytes[pos++] = ((byte) c);
            i += 1;
          } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex chars found in %-encoding");
          }
        } else {
          bytes[pos++] = b;
        }
      }
      // The bytes are turned back into a string as UTF-8, the charset encodeURIComponent uses.
      return new String(bytes, 0, pos, StandardCharsets.UTF_8);
    } else {
      return uri;
    }
  }

  public static String[] tokenise(String s) {
    // The split is on single whitespace characters, so runs of whitespace give empty tokens, for
    // example "a  b" becomes ["a", "", "b"].
    return s.split("[\\s]");
  }

  public static LocalDateTime parseDate(String time) {
    // The input length chooses the format: 8 for yyyyMMdd and 16 for yyyyMMdd'T'HHmmss'Z'. Any
    // other length is rejected, and a null input throws a NullPointerException.
    if (time.length() == 8) {
      try {
        return shortDateFormat.parseLocalDateTime(time);
      } catch (IllegalArgumentException e) {
        throw new OntoserverException("Could not parse effectiveTime: ",
            e);
      }
    } else if (time.length() == 16) {
      try {
        return longDateFormat.parseLocalDateTime(time);
      } catch (IllegalArgumentException e) {
        throw new OntoserverException("Could not parse effectiveTime: ",
            e);
      }
    } else {
      throw new OntoserverException("Could not parse effectiveTime; incorrect length."
      );
    }
  }

  public static String formatDate(LocalDateTime date) {
    // The output always uses the short form, so the time of day is dropped, and a long-form input
    // does not come back out unchanged.
    return date.toString(shortDateFormat);
  }

  /**
   * Format time in millis with "ms" appended - nothing more - no breaking down of multiple seconds
   * etc.
   *
   * @param time in millis
   */
  @SuppressWarnings("SameParameterValue")
  public static String formatTime(long time) {
    return time + "ms";
  }

  /**
   * Generate a string expressing the location of an error within a text source.
   *
   * @param query to generate the error message for
   * @param line to display
   * @param charPositionInLine to display
   * @return a string showing the snippet and location of the error
   */
  @SuppressWarnings("WeakerAccess")
  public static String toStringWithContext(String query, int line, int charPositionInLine) {
    String[] lines = query.split("\\r?\\n");
    StringBuilder sb = new StringBuilder();
    int i = 0;
    // The first `line` lines are printed with the caret on the line after them, so `line` counts
    // the lines before the marker; a value beyond the line count throws.
    while (i < line) {
      sb.append(lines[i++]).append("\n");
    }
    for (int j = 0; j < charPositionInLine; j++) {
      sb.append(' ');
    }
    sb.append('^');
    return sb.toString();
  }

  @SuppressWarnings("WeakerAccess")
  public static String toStringWithContext(ParseTree tree) {
    if (null == tree) {
      return null;
    }
    Interval interval = tree.getSourceInterval();
    ParseTree parent = tree.getParent();
    // Goes up to the nearest ancestor covering a wider token range than the tree, so the snippet
    // shows some context around it.
    while (null != parent) {
      Interval parentInterval = parent.getSourceInterval();
      if (interval.a != parentInterval.a || interval.b != parentInterval.b) {
        break;
      }
      parent = parent.getParent();
    }
    String message;
    if (parent == null) {
      message = tree.getText();
    } else {
      String context = getText(parent);
      String text = getText(tree);
      // The first match is used, so when the text appears earlier in the context the caret lands
      // under that earlier copy.
      int idx1 = context.indexOf(text),
          idx2 = idx1 + text.length();

      char[] marker = new char[idx2];
      Arrays.fill(marker, 0, idx1, ' ');
      Arrays.fill(marker, idx1, idx2, '^');
      message = context + "\n" + String.valueOf(marker);
    }
    return message;
  }

  @SuppressWarnings("WeakerAccess")
  public static String getText(ParseTree tree) {
    StringBuilder sb = new StringBuilder();
    getText(sb, tree);
    // Drops the trailing space from the last leaf; if no leaf added anything, this throws.
    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }

  @SuppressWarnings("WeakerAccess")
  public static void getText(StringBuilder sb, ParseTree tree) {
    // Leaf texts are joined with single spaces, so the original spacing is not kept.
    if (tree.getChildCount() > 0) {
      for (int i = 0; i < tree.getChildCount(); i++) {
        getText(sb, tree.getChild(i));
      }
    } else {
      sb.append(tree.getText());
      sb.append(' ');
    }
  }

  /**
   * Load a resource from the classpath.
   *
   * @param path to the resource
   * @return the resource as a string
   */
  @SuppressWarnings("WeakerAccess")
  public static String loadFromClassPath(String path) throws IOException {
    InputStream in = StringUtils.class.getClassLoader().getResourceAsStream(path);
    if (null == in) {
      throw new RuntimeException("Resource not found in classpath: " + path);
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
      String line;
      StringBuilder out = new StringBuilder();
      // Line breaks are left out, so the lines get joined with nothing between them.
      while ((line = reader.readLine()) != null) {
        out.append(line);
      }
      return out.toString();
    }
  }

  //@formatter:off
  public static final java.util.regex.Pattern SNOMED_VERSION_PATTERN =
      java.util.regex.Pattern.compile("^http://snomed.info/(?<experimental>x?)sct" +
              "/(?<edition>[0-9]{6,18})" + "/version/(?<effectiveTime>[0-9]{8})");


  /**
   * Edition ids need at least six digits and can't begin with 0; the edition and version parts are
   * optional, but the version can only come after an edition.
   */
  public static final java.util.regex.Pattern SNOMED_URL_PATTERN =
      java.util.regex.Pattern.compile(
          "^http://snomed.info/(?<experimental>x?)sct" +
          "(/(?<edition>[1-9][0-9][0-9][0-9][0-9][0-9]+)" +
          "(/version/(?<version>[0-9]{8}))?)?$");


  /**
   * DOTALL allows the ECL expression to run across several lines.
   */
  public static final java.util.regex.Pattern SNOMED_IMPLICIT_VALUE_SET_PATTERN =
      java.util.regex.Pattern.compile(
          "^http://snomed.info/(?<experimental>x?)sct" +
          "(/(?<edition>[1-9][0-9][0-9][0-9][0-9][0-9]+)" +
          "(/version/(?<version>[0-9]{8}))?)?" +
          "[?]fhir_vs" +
          "(=(" +
          "((?<isa>isa)|(?<refset>refset))(/(?<id>[1-9][0-9][0-9][0-9][0-9][0-9]+))?" +
          ")|(=ecl/(?<ecl>.+)))?$", java.util.regex.Pattern.DOTALL);


  public static final java.util.regex.Pattern SNOMED_IMPLICIT_CONCEPT_MAP_PATTERN =
      Pattern.compile("^http://snomed.info/(?<experimental>x?)sct" +
          "(/(?<edition>[1-9][0-9][0-9][0-9][0-9][0-9]+)" +
          "(/version/(?<version>[0-9]{8}))?)?" +
          "[?]fhir_cm=" +
          "(?<id>[1-9][0-9][0-9][0-9][0-9][0-9]+)$");


  public static final java.util.regex.Pattern SNOMED_ID_PATTERN =
      java.util.regex.Pattern.compile("^http://snomed.info/(?<experimental>x?)sct" +
          "(/(?<edition>[1-9][0-9][0-9][0-9][0-9][0-9]+)" +
          "(/version/(?<version>[0-9]{8}))?)?" +
          "/id/(?<id>[1-9][0-9][0-9][0-9][0-9][0-9]+)$");


  public static final java.util.regex.Pattern LOINC_VERSION_PATTERN =
      Pattern.compile("^(?<major>\\d+)[\\.](?<minor>\\d+)");


  public static final java.util.regex.Pattern LOINC_IMPLICIT_VALUE_SET_PATTERN =
      java.util.regex.Pattern.compile("^http://loinc.org" +
          "/((?<major>\\d+)[\\.](?<minor>\\d+)/)?" +
          "vs" +
          "(/((?<part>LP[0-9]+-[0-9])|(?<list>LL[0-9]+-[0-9])))?$");
  //@formatter:on

  public static final Pattern INVALID_MAVEN_ID_PATTERN = Pattern.compile(".*[^A-Za-z0-9_\\-.]");

  /**
   * Matches a FHIR request of the form:
   *
   * [FHIR-base]/[resource-type]/[id] [FHIR-base]/[resource-type]/[id]/[operation] [FHIR-base]/
   * [resource-type] [FHIR-base]/[resource-type]/[operation]
   */
  public static final Pattern BATCH_URL_PATTERN = Pattern.compile(
      "^[/]?(?<resource>[A-Z][a-zA-Z]+)([/](?<id>[A-Za-z0-9\\-\\.]{1,64}))?([/](?<operation>[$][a-z" +
          "-]+))?([?](?<params>.+))?", java.util.regex.Pattern.DOTALL);

  // decode the UriType
  public static UriType decode(UriType url) {
    // A null url gives null; otherwise a new UriType is built from the decoded value.
    return url != null ? new UriType(decodeURIComponent(url.getValueAsString())) : null;
  }
}
