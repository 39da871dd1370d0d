package au.jalrara.ontoserver.util.loinc;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.model.loinc.LoincVersionInfo;
import au.jalrara.ontoserver.util.StringUtils;

import java.util.regex.Matcher;

/**
 * Static utility methods for manipulating LOINC request/results.
 * 
 */
public class LoincUtils {

  public static LoincVersionInfo getLoincVersionInfo(String version) {
    Matcher m = StringUtils.LOINC_VERSION_PATTERN.matcher(version);
    if (! m.matches())
      throw new OntoserverException("Malformed LOINC Version: " + version);

    // The version must match LOINC_VERSION_PATTERN; the second value is the version prefixed with
    // "LOINC-", e.g. "2.72" gives "LOINC-2.72".
    return new LoincVersionInfo(version, "LOINC-" + version);
  }

  /**
   * Compare two LOINC version strings.
   * 
   * @param v1 the first version
   * @param v2 the second version
   * @return -1 if v1 less than v2; 0 is v1 == v2; 1 if v1 greater than v2
   */
  public static int compareVersions(String v1, String v2) {
    Matcher m = StringUtils.LOINC_VERSION_PATTERN.matcher(v1);
    if (! m.matches())
      throw new OntoserverException("Malformed LOINC Version: " + v1);
    // Parts are compared numerically, so "2.9" sorts before "2.10".
    int v1Major = Integer.parseInt(m.group("major"));
    int v1Minor = Integer.parseInt(m.group("minor"));

    m = StringUtils.LOINC_VERSION_PATTERN.matcher(v2);
    if (! m.matches())
      throw new OntoserverException("Malformed LOINC Version: " + v2);
    int v2Major = Integer.parseInt(m.group("major"));
    int v2Minor = Integer.parseInt(m.group("minor"));

    if (v1Major > v2Major)
      return 1;
    if (v1Major < v2Major)
      return -1;
    // Majors are equal here, so only the minor parts decide.
    if (v1Minor > v2Minor)
      return 1;
    if (v1Minor == v2Minor)
      return 0;
    else
      return -1;
  }

  /**
   * Checks the validity of a LOINC CodeSystem code
   * 
   * @param id The LOINC CodeSystem code to check
   * @throws IllegalArgumentException
   * @throws UnprocessableEntityException
   */
  public static void checkCode(String id) throws IllegalArgumentException, UnprocessableEntityException {
    if (!isValidCode(id)) {
      throw new UnprocessableEntityException("Invalid LOINC code: '" + id + "'");
    }
  }

  /**
   * Checks the validity of a LOINC AnswerCode code
   * 
   * @param id The LOINC AnswerCode code to check
   * @throws IllegalArgumentException
   * @throws UnprocessableEntityException
   */
  public static void checkAnswerCode(String id) throws IllegalArgumentException, UnprocessableEntityException {
    if (!isValidAnswerCode(id)) {
      throw new UnprocessableEntityException("Invalid LOINC Answer code: '" + id + "'");
    }
  }

  /**
   * Checks the validity of a LOINC Answer List code
   * 
   * @param id The LOINC Answer List code to check
   * @throws IllegalArgumentException
   * @throws UnprocessableEntityException
   */
  public static void checkListCode(String id) throws IllegalArgumentException, UnprocessableEntityException {
    if (!isValidListCode(id)) {
      throw new UnprocessableEntityException("Invalid LOINC List code: '" + id + "'");
    }
  }

  /**
   * Checks the validity of a LOINC Part code
   * 
   * @param id The LOINC Part code to check
   * @throws IllegalArgumentException
   * @throws UnprocessableEntityException
   */
  public static void checkPartCode(String id) throws IllegalArgumentException, UnprocessableEntityException {
    if (!isValidPartCode(id)) {
      throw new UnprocessableEntityException("Invalid LOINC Part code: '" + id + "'");
    }
  }

  /**
   * Returns true if a code is a valid LOINC identifier.
   * 
   * @param code a LOINC code.
   * @return true if this is a valid LOINC code.
   */
  public static boolean isValidCode(String code) throws IllegalArgumentException {

    // Exactly one hyphen is required, e.g. "12345-6"; a trailing hyphen yields one part and is
    // rejected as missing check digit.
    String[] parts = code.split("-");

    if (parts.length != 2) {
      throw new IllegalArgumentException("Invalid LOINC code; check digit missing: '" + code + "'");
    }
    if (parts[0].length() < 1) {
      throw new IllegalArgumentException("Invalid LOINC code; missing code: '" + code + "'");
    }
    if (parts[1].length() != 1) {
      throw new IllegalArgumentException("Invalid LOINC code; check digit too big: '" + code + "'");
    }

    // A non-digit check character maps outside 0..9 and so never matches the computed digit.
    int actualCheckDigit = charToDigit(parts[1].charAt(0));
    int expectedCheckDigit = checkdigit(parts[0]);
    // A well-formed code with the wrong digit throws here instead of returning false, so this
    // method only ever returns true.
    if (actualCheckDigit != expectedCheckDigit) {
      throw new UnprocessableEntityException(
          "Invalid LOINC code; check digit mismatch. Expected " + expectedCheckDigit + " for '" + code + "'");
    }

    return true;
  }

  public static boolean isValidPartCode(String code) throws IllegalArgumentException {
    // The prefix test is case-sensitive and is made before the check digit, whose computation
    // upper-cases the code.
    if (!code.startsWith("LP")) {
      throw new IllegalArgumentException("LOINC part code must start with 'LP': '" + code + "'");
    }
    return isValidCode(code);
  }

  public static boolean isValidAnswerCode(String code) throws IllegalArgumentException {
    if (!code.startsWith("LA")) {
      throw new IllegalArgumentException("LOINC answer code must start with 'LA': '" + code + "'");
    }
    return isValidCode(code);
  }

  public static boolean isValidListCode(String code) throws IllegalArgumentException {
    if (!code.startsWith("LL")) {
      throw new IllegalArgumentException("LOINC answer list code must start with 'LL': '" + code + "'");
    }
    return isValidCode(code);
  }

  /**
   * Points to note: Check digit is computed on the main code excluding the check digit. It is computed by applying weights to the digits in the code starting
   * from the last position and working right to left, alternating multiplying by 2 and 1. If applying the weight yields a two-digit number, it is reduced to a
   * single digit by adding its two digits together. The check digit is chosen that makes the sum a multiple of 10 – or mod-10 is 0.
   * 
   * @param idWithoutCheckdigit the code without its check digit
   * @return the expected check digit
   * @throws IllegalArgumentException
   */
  private static int checkdigit(String idWithoutCheckdigit) throws IllegalArgumentException {
    // Letters are accepted, but charToDigit maps them to values above 9, so their weighted sum
    // follows from their character codes.
    String validChars = "0123456789LPA";
    idWithoutCheckdigit = idWithoutCheckdigit.trim().toUpperCase();
    int runningTotal = 0;

    int length = idWithoutCheckdigit.length();
    // i counts from the rightmost character, so odd i gets the doubling weight.
    for (int i = 1; i <= length; i++) {
      char ch = idWithoutCheckdigit.charAt(length - i);
      if (validChars.indexOf(ch) == -1) {
        throw new IllegalArgumentException("'" + ch + "' is an invalid character");
      }
      int digit = charToDigit(ch);
      int weight;
      if (i % 2 == 1) {
        // Doubles and casts out nines for digits 5..9, e.g. 7 gives 14 - 9 = 5, matching 1 + 4.
        weight = (2 * digit) - (digit / 5 * 9);
      } else {
        weight = digit;
      }
      runningTotal = runningTotal + weight;
    }
    // The abs and +10 keep the remainder non-negative; the final % 10 turns a sum already
    // divisible by 10 into 0. Example: "1234" sums 8+3+4+1 = 16, giving check digit 4.
    runningTotal = Math.abs(runningTotal) + 10;
    return (10 - runningTotal % 10) % 10;
  }

  /**
   * Only meaningful for '0'..'9'; other characters return their offset from '0'.
   */
  private static int charToDigit(char ch) {
    return ch - '0';
  }

}
