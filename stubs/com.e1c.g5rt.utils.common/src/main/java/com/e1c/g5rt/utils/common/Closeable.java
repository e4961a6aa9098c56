// Stand-in for the host platform's class: a resource whose close throws no checked exception.
package com.e1c.g5rt.utils.common;

public interface Closeable extends AutoCloseable {

    @Override
    void close();
}
