// Stand-in for the host platform's class: a table as the data layer sees it.
package com.e1c.g5.datalayer.views;

public interface ITableView {

    /**
     * The table's name in the database.
     */
    String getName();
}
