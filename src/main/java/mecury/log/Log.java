/*
 * debug logs at FINE, which default java.util.logging settings do not print; err logs at SEVERE
 * with the exception attached.
 */
package mecury.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * id 이름의 java.util.logging 로거로 기록한다.
 */
public class Log {
    public static void debug(String id, String msg) {
        Logger.getLogger(id).fine(msg);
    }

    public static void err(String id, String msg, Exception e) {
        Logger.getLogger(id).log(Level.SEVERE, msg, e);
    }
}
