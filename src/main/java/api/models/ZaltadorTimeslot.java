/*
 * Models a timeslot whose start and end arrive as colon-separated time strings. They can be read
 * raw, parsed to Date, or trimmed to hours and minutes for display. toString and isValid both
 * build on the trimmed forms from getTimeDisplay. equals and hashCode compare id and the two raw
 * strings, ignoring active.
 */
package api.models;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZaltadorTimeslot extends ZaltadorLogisticsBaseModel {

    String id;
    String start_time;
    String end_time;
    boolean active;

    public String getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public String getStartTimeAsString() {
        return start_time;
    }

    public String getEndTimeAsString() {
        return end_time;
    }

    public Date getStartTime() {
        if (getStartTimeAsString() == null)
            return null;
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. Only a time is parsed, so the date part takes the formatter's default;
        // unparseable text is printed via printStackTrace and yields null.
        SimpleDateFormat format = new SimpleDateFormat("HH:m:ss");
        try {
            return format.parse(getStartTimeAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Date getEndTime() {
        if (getEndTimeAsString() == null)
            return null;
        // Same parsing as getStartTime, applied to end_time.
        SimpleDateFormat format = new SimpleDateFormat("HH:m:ss");
        try {
            return format.parse(getEndTimeAsString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps only the first two colon-separated parts: "18:30:00" gives "18:30" and "18" stays
     * "18". ":" splits to an empty array and gives null, while "" splits to one empty element and
     * returns "".
     */
    public static String getTimeDisplay(String timeString) {
        if (timeString == null)
            return null;
        String[] timeElements = timeString.split(":");
        if (timeElements.length >0) {
            if (timeElements.length == 1)
                return timeElements[0];
            else
                return timeElements[0] + ":" + timeElements[1];
        } else
            return null;
    }

    public String getStartTimeDisplay() {
        return getTimeDisplay(getStartTimeAsString());
    }

    public String getEndTimeDisplay() {
        return getTimeDisplay(getEndTimeAsString());
    }

    public String toString() {
        String startTimeDisplay = getStartTimeDisplay();
        String endTimeDisplay = getEndTimeDisplay();
        // A missing side prints as empty, so a slot with neither time shows " - ".
        return (startTimeDisplay == null ? "" : startTimeDisplay) + " - " +
               (endTimeDisplay == null ? "" : endTimeDisplay);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a missing or empty start or end time makes
     * the slot invalid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getStartTimeDisplay()) &&
               !TextUtils.isEmpty(getEndTimeDisplay());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZaltadorTimeslot timeslot = (ZaltadorTimeslot) o;

        // active is not compared, and hashCode uses the same three fields. An active and an
        // inactive copy of a slot are therefore equal and hash alike.
        if (getId() != null ? !getId().equals(timeslot.getId()) : timeslot.getId() != null) return false;
        if (start_time != null ? !start_time.equals(timeslot.start_time) : timeslot.start_time != null)
            return false;
        return end_time != null ? end_time.equals(timeslot.end_time) : timeslot.end_time == null;
    }

    @Override
    public int hashCode() {
        int result = getId() != null ? getId().hashCode() : 0;
        result = 31 * result + (start_time != null ? start_time.hashCode() : 0);
        result = 31 * result + (end_time != null ? end_time.hashCode() : 0);
        return result;
    }
}
