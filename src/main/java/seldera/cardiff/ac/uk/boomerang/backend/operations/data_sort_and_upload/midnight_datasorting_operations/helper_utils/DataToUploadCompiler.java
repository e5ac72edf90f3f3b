package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.helper_utils;

import android.content.Context;

import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds the log books waiting to be sorted. Log books are named "<log>-<midnight millis>", one a
 * day; the other books have no such suffix.
 */
public class DataToUploadCompiler {

    /**
     * @return the midnight millis, as text and in order, of each day before today that still has
     * log books
     */
    public static List<String> _whatDaysDoWeHaveUndumpedDataFar(Context context) {
        if (!BookRegistry.isInitialized()) BookRegistry.init(context);
        long today = TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis();

        TreeSet<Long> days = new TreeSet<>();
        String[] bookNames = BookRegistry.getBookNames();
        if (bookNames != null) {
            for (String bookName : bookNames) {
                String day = bookName.substring(bookName.lastIndexOf('-') + 1);
                if (bookName.contains("-") && day.matches("\\d+") && Long.parseLong(day) < today) {
                    days.add(Long.parseLong(day));
                }
            }
        }

        List<String> result = new ArrayList<>(days.size());
        for (Long day : days) result.add(String.valueOf(day));
        return result;
    }
}
