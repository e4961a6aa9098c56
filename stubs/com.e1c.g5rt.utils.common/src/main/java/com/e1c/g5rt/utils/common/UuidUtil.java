// Stand-in for the host platform's class: UUID creation.
package com.e1c.g5rt.utils.common;

import java.util.UUID;

public final class UuidUtil {

    private UuidUtil() {
    }

    public static UUID createRandomUUID() {
        return UUID.randomUUID();
    }
}
