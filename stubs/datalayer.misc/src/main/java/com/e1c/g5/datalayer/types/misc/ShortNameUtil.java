// Stand-in for the host platform's class: short names of columns.
package com.e1c.g5.datalayer.types.misc;

public final class ShortNameUtil {

    private ShortNameUtil() {
    }

    /**
     * The English short name of a system column; in the stand-in that is the column name itself.
     */
    public static String sysEnName(String name) {
        return name;
    }
}
