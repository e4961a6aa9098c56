// Stand-in for the host platform's class: a cache of compiled statements.
package com.e1c.g5.treesql.execution.cache;

public interface ITreeSqlCache {
}
