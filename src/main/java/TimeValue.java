/*
 * Holds a UTC date and time as six integer fields. They are either broken down from milliseconds
 * through a GMT Calendar or taken as given, and the getters return them unchanged.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A moment in UTC: year, month (1-12), day, hour, minute and second.
 */
public final class TimeValue {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    /**
     * @param time milliseconds since 1970-01-01 00:00:00 UTC
     */
    public TimeValue(long time) {
        // GMT keeps the fields in UTC whatever the device's own time zone is.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(time));
        year = calendar.get(Calendar.YEAR);
        // Calendar months count from JANUARY (0), so subtracting it and adding 1 gives 1-12; for
        // example, MARCH (2) becomes 3.
        month = calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    /**
     * The values are stored as given, with no range check.
     */
    public TimeValue(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public final int getYear() {
        return year;
    }

    public final int getMonth() {
        return month;
    }

    public final int getDay() {
        return day;
    }

    public final int getHour() {
        return hour;
    }

    public final int getMinute() {
        return minute;
    }

    public final int getSecond() {
        return second;
    }
}
