/*
 * Defines a system table view named "version_table" whose only column is the integer-id key
 * "version"; it has no non-key fields. The V1 and V2 exporters list it with their workset views
 * when they build connection dependencies.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.integerId;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.sysName;

import com.e1c.g5.datalayer.views.ITableView;

/**
 * View for saving version of data layer.
 */
public final class VersionView {

    private VersionView() {
        // this class is always used only statically
    }

    public static final String VERSION_TABLE_NAME = "version_table";

    public static final String VERSION_COLUMN_NAME = "version";

    /**
     * Built once when the class loads and shared by every connection that lists it as a
     * dependency.
     */
    public static final ITableView VERSION_VIEW = systemView(
            VERSION_TABLE_NAME,
            keyFields(
                    systemField(
                            sysName(VERSION_COLUMN_NAME),
                            integerId()
                    )
            ),
            fields()
    );
}
