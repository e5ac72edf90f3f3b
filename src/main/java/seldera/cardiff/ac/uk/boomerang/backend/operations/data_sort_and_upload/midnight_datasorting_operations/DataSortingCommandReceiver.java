package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.helper_utils.DataToUploadCompiler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The nightly sort: every past day's log books go into one data file for that day, as JSON keyed
 * by book name, and the books are then destroyed.
 */
public class DataSortingCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.printLine("@DataSortingCommandReceiver");

        List<String> days = DataToUploadCompiler._whatDaysDoWeHaveUndumpedDataFar(context);
        String[] bookNames = BookRegistry.getBookNames();
        for (String day : days) {
            try {
                JSONObject data = new JSONObject();
                List<Book> books = new ArrayList<>();
                for (String bookName : bookNames) {
                    if (bookName.endsWith("-" + day)) {
                        Book book = BookRegistry.getBook(bookName);
                        data.put(bookName, book.toJson());
                        books.add(book);
                    }
                }
                DataIo.writeDataFile(context, day, data.toString());
                // Only once the day is safely in its file
                for (Book book : books) book.destroy();
            } catch (Exception e) {
                // The day's books stay for the next sort
                e.printStackTrace();
            }
        }
    }
}
