package mecury.io;

import java.io.File;

/**
 * 로컬 설정 값.
 */
public class LocalProperties {
    /**
     * Default folder of the module files, ending with the separator: the system property R_PATH
     * where it is set, else the working directory.
     */
    public static String R_PATH = withSeparator(System.getProperty("R_PATH", System.getProperty("user.dir")));

    /**
     * Adds File.separator only when absent, so a folder given with or without it ends in exactly
     * one.
     */
    private static String withSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
