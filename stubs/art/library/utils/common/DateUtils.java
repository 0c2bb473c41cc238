// Stand-in for the maker's library, written for this project: duration formatting.
package art.library.utils.common;

public class DateUtils {

    // Milliseconds as days,HH:mm:ss, for example 90061000 gives 1,01:01:01.
    public static String getTimeddHHMMSS(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format("%d,%02d:%02d:%02d", seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
    }
}
