/*
 * Converts between timestamp strings and Date values. parse accepts three ISO-like patterns, and
 * getValidityInSeconds uses it to measure how far a parsed time lies ahead of the current clock.
 * getUtcTime formats the current time in UTC, and getNotBefore and getNotAfter give a window from
 * now to a hundred years ahead. Each call builds its own SimpleDateFormat, so no formatter state
 * is shared between calls or threads.
 */
package at.lanrotia.mobsig.library.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(DateUtil.class);

  private DateUtil() {
  }

  public static int getValidityInSeconds(String date) {

    int diffSeconds = 0;
    Date d1 = parse(date);

    if (d1 != null) {
      Date d2 = new Date();
      // Positive while the date lies in the future and negative once it has passed; a date 90 s
      // ahead gives 90. Integer division truncates toward zero before the cast to int.
      diffSeconds =  (int) ((d1.getTime() - d2.getTime()) / 1000);
    } else {
      LOGGER.error("Error parsing getValidityInSeconds");
    }

    // A parse failure also returns 0, the same value as a date equal to the current time.
    return diffSeconds;
  }


  /**
   * Tries milliseconds with an offset first, then whole seconds with an offset, then whole seconds
   * read as UTC, and returns null if none of the three matches. A null argument throws.
   */
  public static Date parse(String date) {

    String dateWithISOFix = date;

    // A trailing UTC designator is rewritten as an explicit zero offset, so the offset-aware
    // patterns below get a numeric zone instead of a letter.
    if (dateWithISOFix.endsWith("Z")) {
      dateWithISOFix = dateWithISOFix.substring(0, dateWithISOFix.length() - 1) + "+00:00";
    }

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    Date d = null;

    try {
      d = dateFormat.parse(dateWithISOFix);
    } catch (ParseException e) {
      LOGGER.warn("Error parsing date - format 1");
    }

    if (d == null) {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
      try {
        d = dateFormat.parse(dateWithISOFix);
      } catch (ParseException e) {
        LOGGER.warn("Error parsing date - format with seconds and offset");
      }
    }

    if (d == null) {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      // Strings with no offset are read as UTC, not as device-local time.
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        d = dateFormat.parse(dateWithISOFix);
      } catch (ParseException e) {
        LOGGER.warn("Error parsing date - format 2");
      }
    }

    if (d == null) {
      LOGGER.error("Error parsing date");
    }
    return d;
  }


  public static String getUtcTime() {
    Date currentTime = new Date();

    // Same pattern as the last format in parse, so its output parses back.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(currentTime);
  }

  public static Date getNotBefore() {
    Calendar cal = Calendar.getInstance();
    Date now = cal.getTime();

    return now;
  }

  public static Date getNotAfter() {
    Calendar cal = Calendar.getInstance();
    // Works on the default-zone Calendar, so the result is the current instant plus a hundred
    // calendar years.
    cal.add(Calendar.YEAR, 100);
    Date end = cal.getTime();

    return end;
  }
}
