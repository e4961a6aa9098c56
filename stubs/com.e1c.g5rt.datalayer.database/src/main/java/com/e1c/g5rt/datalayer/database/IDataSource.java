// Stand-in for the host platform's class: a database to look into.
package com.e1c.g5rt.datalayer.database;

public interface IDataSource {

    IDatabaseIntrospection getIntrospection();
}
