/*
 * Prints debug output to standard out; every method except printBlankLine prints only while the
 * static enabled flag is set, and that flag starts false. Objects are printed as JSON through one
 * Gson built from FilterConfig(true).
 */
package seldera.cardiff.ac.uk.logging;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;

import seldera.cardiff.ac.uk.filter.FilterConfig;

public class Logger {

    public static boolean enabled = false;
    private static Gson gson = new FilterConfig(true).build();

    /**
     * A null array gives null, which println prints as the text null.
     */
    private static String joinArgs(Object[] args) {
        if (args == null) return null;
        return joinList(Arrays.asList(args));
    }

    public static void printBlankLine() {

        System.out.println(" ");
    }

    public static void printObject(Object object) {
        String source = "";
        if (enabled) {

            try {

                source = gson.toJson(object);
                System.out.println(source);

            } catch (Exception ex) {

                // If the conversion fails, it is tried once more. If that also fails, a fixed
                // message and the first exception's stack trace are printed.
                try {

                    source = gson.toJson(object);
                    System.out.println(source);

                } catch (Exception ex2) {

                    source = "JSONException occurred ";
                    System.out.println("Debug error: " + source);
                    ex.printStackTrace();

                }
            }
        }
    }

    public static void printLine(String text) {
        if (enabled) {
            System.out.println(text);
        }
    }

    public static void printList(List list) {

        if (enabled) System.out.println(joinList(list));

    }

    public static void printArray(String[] array) {
        if (enabled) System.out.println(joinArgs(array));
    }

    /**
     * The separator is empty for the first element, so a, b, c becomes "a, b, c", and an empty
     * list gives an empty string.
     */
    private static String joinList(List<Object> stringList) {

        String result = "";
        String sep = "";

        for (Object s : stringList) {
            result += sep + s;
            if (sep.equals("")) sep = ", ";
        }

        return result;

    }
}
