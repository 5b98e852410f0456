package fenverio.matchstars.Uteis;

import android.content.Context;

import fenverio.matchstars.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The purpose of this class is to encapsulate the functionality for converting
 * dates to a String and strings to Java Date objects.
 */
public class DateUtil {
    public static final String BIRTH_DATE_FORMAT = "dd-MM-yyyy";
    public static final String USDATE = "MM-dd-yyyy";
    public static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String MONTH_DAY = "MM-dd";
    /**
     * Shared by getDateAsString(Date) and getDateFromString(String). SimpleDateFormat keeps state
     * while parsing or formatting, so this instance must only be used by one thread at a time.
     */
    private static SimpleDateFormat myDateFormat =  new SimpleDateFormat(DATE_FORMAT);

    /**
     * Replaces the year with zeros, so 5 March of any year gives "0000-03-05".
     */
    public static String getAsStringWithYearZero(java.util.Date date) {
        StringBuffer dateString = new StringBuffer();
        dateString.append("0000").append("-").append(getDateAsString(date, MONTH_DAY));
        return dateString.toString();
    }

    /**
     * Utility method to convert a date to a string using the
     * default <CODE>DATE_FORMAT</CODE> pattern.
     *
     * @param aDate the date to convert to a string.
     * @return the date in String form
     */
    public static String getDateAsString(java.util.Date aDate) {
        return myDateFormat.format(aDate);
    }

    /**
     * Utility method to get a date, when supplied a date
     * and string representation of the format.
     *
     * @param aDate  date to be formatted
     * @param format String representation of the format desired
     * @return formatted date as a String value
     */
    public static String getDateAsString(java.util.Date aDate, String format) {
        return new java.text.SimpleDateFormat(format).format(aDate);
    }

    /**
     * Utility method to get a date data type, when supplied a date
     * and string representation of the format.
     *
     * @param aDate  date to be parsed
     * @param format String representation of the format desired
     * @return the parsed date, or null if it can't be parsed
     */
    public static Date getDateFromString(String aDate, String format) {
        java.util.Date utilDate;
        SimpleDateFormat df = new SimpleDateFormat(format);

        try {
            // Convert the string date to a java.util.Date.
            utilDate = df.parse(aDate);
        } catch (ParseException e) {
            // Parse failures are logged and turned into null, so callers must check the result
            // before using it.
            e.printStackTrace();
            return null;
        }
        return utilDate;
    }

    /**
     * Utility method to get a date data type, when supplied a date
     * in String representation.
     *
     * @param aDate  date to be parsed
     * @return the parsed date, or null if it can't be parsed
     */
    public static Date getDateFromString(String aDate) {
        java.util.Date utilDate;

        try {
            // Convert the string date to a java.util.Date.
            utilDate = myDateFormat.parse(aDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return utilDate;
    }

    /**
     * Returns a date between two supplied years.
     *
     * @param startYear the beginning year
     * @param endYear   the ending year
     * @return a date between startYear and endYear
     */
    public static Date randomDateBetween(int startYear, int endYear) {
        GregorianCalendar gc = new GregorianCalendar();

        // The year is set before the day, so getActualMaximum counts 366 days in a leap year. The
        // time of day stays the current time.
        gc.set(gc.YEAR, MathUtil.randBetween(startYear, endYear));

        gc.set(gc.DAY_OF_YEAR, MathUtil.randBetween(1, gc.getActualMaximum(gc.DAY_OF_YEAR)));

        return gc.getTime();
    }

    public static String getTimeDifference(Date past, Context context) {
        Date now = new Date();
        // Only the largest non-zero unit is reported, truncated. For example, 3,725,000 ms is 1 h
        // 2 min 5 s and gives "1 hours".
        long difference = now.getTime() - past.getTime();
        final long seconds = difference / 1000 % 60;
        final long minutes = difference / (60 * 1000) % 60;
        final long hours = difference / (60 * 60 * 1000) % 24;
        final long days = difference / (24 * 60 * 60 * 1000);

        // A past date slightly in the future makes the difference negative, and this branch shows
        // it as 0 seconds.
        if (seconds < 60 && minutes == 0 && minutes == 0 && hours == 0 && days == 0) {
            long sec = seconds <0 ?0:seconds;
            return sec + " " + context.getString(R.string.seconds);
        } else if (minutes < 60 && hours == 0 && days == 0) {
            return minutes + " " + context.getString(R.string.minutes);
        } else if (hours < 24 && days == 0) {
            return hours + " " + context.getString(R.string.hours);
        } else {
            return days + " " + context.getString(R.string.days);
        }
    }

    public static boolean dataValida(String data, String formato){
        if (data == null){
            return false;
        }

        try
        {
            DateFormat df = new SimpleDateFormat(formato);
            // Non-lenient parsing rejects values such as month 13 instead of rolling them into the
            // next year.
            df.setLenient(false);
            df.parse(data);

        }
        catch (ParseException e)
        {
            return false;
        }
        return true;
    }

    public static int getAge(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar dob = Calendar.getInstance();
        dob.setTime(date);
        // Only dates up to now are accepted; later dates throw instead of returning a negative
        // age.
        if (dob.after(now)) {
            throw new IllegalArgumentException("Can't be born in the future");
        }
        int year1 = now.get(Calendar.YEAR);
        int year2 = dob.get(Calendar.YEAR);
        int age = year1 - year2;

        // Subtract a year unless this year's birthday has already been reached.
        if (dob.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR) <= 3 && dob.get(Calendar.MONTH) <= now.get(Calendar.MONTH)) {
            if (dob.get(Calendar.MONTH) == now.get(Calendar.MONTH) && dob.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        } else {
            age--;
        }
        return age;
    }
}
