// Stand-in for the host platform's class: names in the platform's namespaces.
package com.e1c.g5rt.types.utils;

public final class QNames {

    private QNames() {
    }

    /**
     * A name in the system namespace; in the stand-in that is the local name itself.
     */
    public static String inSys(String name) {
        return name;
    }
}
