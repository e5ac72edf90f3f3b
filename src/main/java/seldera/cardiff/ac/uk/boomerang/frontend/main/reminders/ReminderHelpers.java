/*
 * Static helpers that return random reminder times for later today and for tomorrow, each drawing
 * from a fresh Random.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.reminders;

import seldera.cardiff.ac.uk.boomerang.utils.Utils;

import java.util.Calendar;
import java.util.Random;

public class ReminderHelpers {

    /**
     * Before 20:00 the window ends at 21:00 on the midnight calendar's day; later, it ends one day
     * after that calendar. The window starts an hour from now, or at now from 23:00. With that
     * calendar at today's start, at 14:30 the result falls between 15:30 and 21:00.
     */
    public static Calendar generateRandomTimeForToday() {
        Calendar now = Calendar.getInstance();
        Calendar end = Utils.getMidnightCalendar();
        if ( now.get( Calendar.HOUR_OF_DAY ) < 20 ) {
            end.set( Calendar.HOUR_OF_DAY, 21 );
        } else {
            end.add( Calendar.DAY_OF_YEAR, 1 );
        }
        if ( now.get( Calendar.HOUR_OF_DAY ) < 23 ){
            now.add( Calendar.HOUR_OF_DAY, 1 );
        }
        long range = end.getTimeInMillis() - now.getTimeInMillis();
        Random randomNumberGenerator = new Random();
        now.setTimeInMillis( now.getTimeInMillis() + randomNumberGenerator.nextInt((int) range ) );
        return now;
    }

    /**
     * Calendar.HOUR gets 9 to 20, and lenient rollover carries large values, so seconds up to 3599
     * can add almost an hour.
     */
    public static Calendar generateRandomTimeForTomorrow() {
        Calendar tomorrow = Utils.getMidnightCalendar();
        tomorrow.add( Calendar.DAY_OF_YEAR, 1 );
        Random r = new Random();
        tomorrow.set( Calendar.HOUR, r.nextInt( 12 ) + 9 );
        tomorrow.set(Calendar.MINUTE, r.nextInt( 60 )  );
        tomorrow.set(Calendar.SECOND, r.nextInt( 3600 )  );
        return tomorrow;
    }
}
