/** Stand-in for the maker's banking library: a day (at midnight) written as yyMMdd, as bank file formats have it. */
package de.businesslogics.bcs.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class YYMMDD extends Date {

    private static final long serialVersionUID = 1L;

    /** The day of the given time, in the default time zone. */
    public YYMMDD(long time) {
        super(startOfDay(time));
    }

    private static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyMMdd").format(this);
    }
}
