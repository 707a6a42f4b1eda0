/*
 * Stand-in for the maker's utility library (ie.garlabex.miko.utils), which no registry serves.
 * Only the member this project calls.
 */
package ie.garlabex.miko.utils;

public class Strings {

    /**
     * Returns s without its leading and trailing white space, in Character.isWhitespace's sense.
     */
    public static String trimWhiteSpace(String s) {
        return s.strip();
    }
}
