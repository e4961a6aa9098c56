/*
 * Declares the scheduled-job workset table as an ITableView built once in a static initializer,
 * plus a matching immutable list of field expressions naming every column for queries. Both are
 * built from the same name and length constants, so a rename or width change in one constant
 * reaches the view and the query list together. jobKey is the only key column. The class keeps
 * only static finals and cannot be instantiated.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.bool;
import static com.e1c.g5.datalayer.views.construction.Views.bytes;
import static com.e1c.g5.datalayer.views.construction.Views.defaultValue;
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

import java.math.BigDecimal;

public final class ScheduledJobWorksetStorageSchemaV1 {

    /**
     * Table name handed to systemView; it is the same string the other schema classes in this
     * package use.
     */
    public static final String SCHEDULED_JOB_WORKSET_TABLE_NAME = "scheduled_job_workset";

    public static final String KEY_COLUMN_NAME = "jobKey";
    public static final String CREATED_AT_COLUMN_NAME = "createdAt";
    public static final String DESCRIPTION_COLUMN_NAME = "description";
    public static final String RESULTS_KEEPING_COLUMN_NAME = "resultsKeeping";
    public static final String SCHEDULES_COLUMN_NAME = "schedules";
    public static final String SCHEDULED_FOR_COLUMN_NAME = "scheduledFor";
    public static final String STARTED_AT_COLUMN_NAME = "startedAt";
    public static final String STATUS_COLUMN_NAME = "status";
    /**
     * Width passed to string(...) for the status column in VIEW; the publish-strategy length below
     * plays the same part, while the retry and repeat lengths are passed to number(...), so
     * editing any of them changes the declared column.
     */
    public static final int STATUS_COLUMN_LENGTH = 32;
    public static final String PUBLISH_STRATEGY_COLUMN_NAME = "publishStrategy";
    public static final int PUBLISH_STRATEGY_COLUMN_LENGTH = 32;
    public static final String RETRY_COLUMN_NAME = "retry";
    public static final int RETRY_COLUMN_LENGTH = 9;
    public static final String REPEAT_COLUMN_NAME = "repeat";
    public static final int REPEAT_COLUMN_LENGTH = 9;

    public static final String BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME = "backgroundJobDescriptor";
    public static final String RETRY_STRATEGY_COLUMN_NAME = "retryStrategy";
    public static final String REPEAT_STRATEGY_COLUMN_NAME = "repeatStrategy";
    public static final String LAST_ERROR_COLUMN_NAME = "lastExecutionError";
    /**
     * This column is declared with the literal number(15) in VIEW and has no length constant of
     * its own.
     */
    public static final String LAST_DURATION_COLUMN_NAME = "lastExecutionDuration";
    /**
     * Declared as a nullable bool, so a stored row can hold true, false or no value, and readers
     * have to handle the missing case.
     */
    public static final String IS_SYSTEM_COLUMN_NAME = "isSystem";

    public static final ITableView VIEW;
    static {
        // jobKey, a string(60), is the only key field. Eight columns are nullable: startedAt,
        // repeatStrategy, description, schedules, resultsKeeping, lastExecutionDuration,
        // lastExecutionError and isSystem. The others are not nullable, and repeat also declares
        // BigDecimal.ZERO as its default value.
        VIEW = systemView(
                SCHEDULED_JOB_WORKSET_TABLE_NAME,
                keyFields(
                        systemField(sysName(KEY_COLUMN_NAME), string(60))),
                fields(
                        systemField(sysName(CREATED_AT_COLUMN_NAME), instant()),
                        systemField(sysName(SCHEDULED_FOR_COLUMN_NAME), instant()),
                        systemField(sysName(STARTED_AT_COLUMN_NAME), instant(), nullable()),
                        systemField(sysName(STATUS_COLUMN_NAME), string(STATUS_COLUMN_LENGTH)),
                        systemField(sysName(PUBLISH_STRATEGY_COLUMN_NAME), string(PUBLISH_STRATEGY_COLUMN_LENGTH)),
                        systemField(sysName(RETRY_COLUMN_NAME), number(RETRY_COLUMN_LENGTH)),
                        systemField(sysName(REPEAT_COLUMN_NAME), number(REPEAT_COLUMN_LENGTH),
                                defaultValue(BigDecimal.ZERO)),
                        systemField(sysName(BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME), bytes(0)),
                        systemField(sysName(RETRY_STRATEGY_COLUMN_NAME), bytes(0)),
                        systemField(sysName(REPEAT_STRATEGY_COLUMN_NAME), bytes(0), nullable()),
                        systemField(sysName(DESCRIPTION_COLUMN_NAME), string(0), nullable()),
                        systemField(sysName(SCHEDULES_COLUMN_NAME), bytes(0), nullable()),
                        systemField(sysName(RESULTS_KEEPING_COLUMN_NAME), bytes(0), nullable()),
                        systemField(sysName(LAST_DURATION_COLUMN_NAME), number(15), nullable()),
                        systemField(sysName(LAST_ERROR_COLUMN_NAME), string(0), nullable()),
                        systemField(sysName(IS_SYSTEM_COLUMN_NAME), bool(), nullable()))
        );
    }

    /**
     * Names all seventeen columns with jobKey first. publishStrategy precedes status here, the
     * reverse of VIEW's order, so code that matches query results by position must follow this
     * list rather than VIEW. Fields are referenced by raw constant, while VIEW wraps each constant
     * in sysName.
     */
    public static final ImmutableList<IExpression> FIELD_LIST = ImmutableList.copyOf(new IExpression[] {
            QueryConstruct.field(KEY_COLUMN_NAME),
            QueryConstruct.field(CREATED_AT_COLUMN_NAME),
            QueryConstruct.field(SCHEDULED_FOR_COLUMN_NAME),
            QueryConstruct.field(STARTED_AT_COLUMN_NAME),
            QueryConstruct.field(PUBLISH_STRATEGY_COLUMN_NAME),
            QueryConstruct.field(STATUS_COLUMN_NAME),
            QueryConstruct.field(RETRY_COLUMN_NAME),
            QueryConstruct.field(REPEAT_COLUMN_NAME),
            QueryConstruct.field(BACKGROUND_JOB_DESCRIPTOR_COLUMN_NAME),
            QueryConstruct.field(RETRY_STRATEGY_COLUMN_NAME),
            QueryConstruct.field(REPEAT_STRATEGY_COLUMN_NAME),
            QueryConstruct.field(DESCRIPTION_COLUMN_NAME),
            QueryConstruct.field(SCHEDULES_COLUMN_NAME),
            QueryConstruct.field(RESULTS_KEEPING_COLUMN_NAME),
            QueryConstruct.field(LAST_DURATION_COLUMN_NAME),
            QueryConstruct.field(LAST_ERROR_COLUMN_NAME),
            QueryConstruct.field(IS_SYSTEM_COLUMN_NAME)
    });

    private ScheduledJobWorksetStorageSchemaV1() {
    }
}
