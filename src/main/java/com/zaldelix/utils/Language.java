package com.zaldelix.utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p/>
 * Class for getting current language as a string specifier
 */

public class Language {

    /**
     * Get current locale as string
     *
     * @return the application locale reported by native code
     */
    public static String getAsString() {
        return getAppLocale();
    }

    /**
     * An index past the end falls back to "en" at position 0. A negative index makes ArrayList.get
     * throw.
     */
    public static String getAsString(int index) {
        if (langs.size() > index)
            return langs.get(index);
        else
            return langs.get(0);
    }

    public static String getSystemLocale() {
        final String locale = Locale.getDefault().getLanguage().toLowerCase();
        // "pt" is reported as "br", the code used at index 10 of the list.
        return locale.equals("pt") ? "br" : locale;
    }

    public static native String getAppLocale();

    private static ArrayList<String> langs = new ArrayList<String>();

    static {
        // The position of each entry is its index for getAsString(int).
        langs.add(0, "en");
        langs.add(1, "ru");
        langs.add(2, "de");
        langs.add(3, "fr");
        langs.add(4, "zh");
        langs.add(5, "ja");
        langs.add(6, "es");
        langs.add(7, "it");
        langs.add(8, "ko");
        langs.add(9, "nl");
        langs.add(10, "br");
    }

}
