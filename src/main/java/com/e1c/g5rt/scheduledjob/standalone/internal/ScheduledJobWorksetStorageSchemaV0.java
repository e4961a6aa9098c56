/*
 * Describes one database table of scheduled-job rows in two forms: an ITableView built once in a
 * static initializer, and a fixed list of field expressions for queries over the same columns.
 * Both are built from the same name constants, so renaming a constant changes the view and the
 * query list together. The class keeps no state beyond these static finals and cannot be
 * instantiated.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.integerId;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.bytes;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.instant;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.nullable;
import static com.e1c.g5.datalayer.views.construction.Views.number;
import static com.e1c.g5.datalayer.views.construction.Views.string;
import static com.e1c.g5.datalayer.views.construction.Views.sysName;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.google.common.collect.ImmutableList;

/**
 * Final with a private constructor, so it serves only as a holder for static schema constants.
 */
public final class ScheduledJobWorksetStorageSchemaV0 {

    /**
     * Table name passed to systemView when VIEW is built; the other schema classes in this package
     * declare the same string.
     */
    public static final String SCHEDULED_JOB_WORKSET_TABLE_NAME = "scheduled_job_workset";

    public static final String DATA_AREA_ID_COLUMN_NAME = "dataAreaId";
    public static final String KEY_COLUMN_NAME = "jobKey";
    public static final String CREATED_AT_COLUMN_NAME = "createdAt";
    public static final String SCHEDULED_FOR_COLUMN_NAME = "scheduledFor";
    public static final String STARTED_AT_COLUMN_NAME = "startedAt";
    public static final String CATEGORY_COLUMN_NAME = "category";
    /**
     * Passed to string(...) for the category column in VIEW, so changing it changes the declared
     * width; the status and publish-strategy lengths below work the same way, and the retry length
     * is passed to number(...).
     */
    public static final int CATEGORY_COLUMN_LENGTH = 128;
    public static final String STATUS_COLUMN_NAME = "status";
    public static final int STATUS_COLUMN_LENGTH = 32;
    public static final String PUBLISH_STRATEGY_COLUMN_NAME = "publishStrategy";
    public static final int PUBLISH_STRATEGY_COLUMN_LENGTH = 32;
    public static final String RETRY_COLUMN_NAME = "retry";
    public static final int RETRY_COLUMN_LENGTH = 9;
    public static final String BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME = "backgroundJobDescriptor";
    public static final String RETRY_STRATEGY_COLUMN_NAME = "retryStrategy";

    public static final ITableView VIEW;
    static {
        // keyFields holds dataAreaId and jobKey together, so a row is identified by the pair, not
        // by jobKey alone. jobKey's width is the literal 60 rather than a named constant. Only
        // startedAt and category are declared nullable; every other non-key column needs a value
        // when a row is written.
        VIEW = systemView(
                SCHEDULED_JOB_WORKSET_TABLE_NAME,
                keyFields(
                        systemField(sysName(DATA_AREA_ID_COLUMN_NAME), integerId()),
                        systemField(sysName(KEY_COLUMN_NAME), string(60))),
                fields(
                        systemField(sysName(CREATED_AT_COLUMN_NAME), instant()),
                        systemField(sysName(SCHEDULED_FOR_COLUMN_NAME), instant()),
                        systemField(sysName(STARTED_AT_COLUMN_NAME), instant(), nullable()),
                        systemField(sysName(CATEGORY_COLUMN_NAME), string(CATEGORY_COLUMN_LENGTH), nullable()),
                        systemField(sysName(STATUS_COLUMN_NAME), string(STATUS_COLUMN_LENGTH)),
                        systemField(sysName(PUBLISH_STRATEGY_COLUMN_NAME), string(PUBLISH_STRATEGY_COLUMN_LENGTH)),
                        systemField(sysName(RETRY_COLUMN_NAME), number(RETRY_COLUMN_LENGTH)),
                        systemField(sysName(BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME), bytes(0)),
                        systemField(sysName(RETRY_STRATEGY_COLUMN_NAME), bytes(0)))
        );
    }

    /**
     * Lists all eleven columns with the two key columns first. publishStrategy comes before status
     * here, the reverse of their order in VIEW, so anything that matches query results by position
     * must follow this list, not VIEW. Each field is named by the raw constant, whereas VIEW wraps
     * the same constant in sysName; the list is immutable, so callers cannot reorder or extend it.
     */
    public static final ImmutableList<IExpression> FIELD_LIST = ImmutableList.copyOf(new IExpression[] {
        QueryConstruct.field(DATA_AREA_ID_COLUMN_NAME),
        QueryConstruct.field(KEY_COLUMN_NAME),

        QueryConstruct.field(CREATED_AT_COLUMN_NAME),
        QueryConstruct.field(SCHEDULED_FOR_COLUMN_NAME),
        QueryConstruct.field(STARTED_AT_COLUMN_NAME),
        QueryConstruct.field(CATEGORY_COLUMN_NAME),

        QueryConstruct.field(PUBLISH_STRATEGY_COLUMN_NAME),
        QueryConstruct.field(STATUS_COLUMN_NAME),
        QueryConstruct.field(RETRY_COLUMN_NAME),

        QueryConstruct.field(BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME),
        QueryConstruct.field(RETRY_STRATEGY_COLUMN_NAME)}
    );

    private ScheduledJobWorksetStorageSchemaV0() {
    }
}
