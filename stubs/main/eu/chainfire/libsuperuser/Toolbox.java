/*
 * STAND-IN for the outside library's Toolbox class, which can't be had here. It offers only the
 * two members the app calls: init() prepares nothing, command() formats the command line the app
 * hands to su, as is.
 */
package eu.chainfire.libsuperuser;

import java.util.Locale;

public class Toolbox {
    public static void init() {
    }

    public static String command(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }
}
