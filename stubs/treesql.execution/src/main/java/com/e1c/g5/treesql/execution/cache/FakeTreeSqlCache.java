// Stand-in for the host platform's class: a cache that keeps nothing.
package com.e1c.g5.treesql.execution.cache;

public final class FakeTreeSqlCache implements ITreeSqlCache {

    public static final FakeTreeSqlCache INSTANCE = new FakeTreeSqlCache();

    private FakeTreeSqlCache() {
    }
}
