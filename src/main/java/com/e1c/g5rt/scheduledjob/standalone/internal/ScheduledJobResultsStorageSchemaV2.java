/*
 * Declares the scheduled_job_results system table with the data-layer view builders, along with
 * column name constants for code that reads and writes it. Compared with
 * ScheduledJobResultsStorageSchemaV1, the single timestamp is split into a nullable startedAt and
 * a required completedAt. The timestamp index becomes ix_completed_at, and id gets its own index,
 * ix_id.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.datalayer.types.misc.ShortNameUtil.sysEnName;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.bytes;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.index;
import static com.e1c.g5.datalayer.views.construction.Views.indices;
import static com.e1c.g5.datalayer.views.construction.Views.instant;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.name;
import static com.e1c.g5.datalayer.views.construction.Views.nullable;
import static com.e1c.g5.datalayer.views.construction.Views.number;
import static com.e1c.g5.datalayer.views.construction.Views.string;
import static com.e1c.g5rt.types.utils.QNames.inSys;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.SystemViews;

public final class ScheduledJobResultsStorageSchemaV2
{
	public static final String SCHEDULED_JOB_RESULTS_TABLE_NAME = "scheduled_job_results";
	public static final String ID_COLUMN_NAME = "id";
	/**
	 * The column is nullable in the view, so a row may carry no start time.
	 */
	public static final String STARTED_AT_COLUMN_NAME = "startedAt";
	/**
	 * Required on every row, and the column indexed by ix_completed_at.
	 */
	public static final String COMPLETED_AT_COLUMN_NAME = "completedAt";
	public static final String KEY_COLUMN_NAME = "jobKey";
	public static final String RETRY_COLUMN_NAME = "retry";
	/**
	 * Passed to number() as the size of the retry column, the same as in the other results
	 * schemas.
	 */
	public static final int RETRY_COLUMN_LENGTH = 9;
	public static final String STATUS_COLUMN_NAME = "status";
	public static final int STATUS_COLUMN_LENGTH = 32;
	public static final String RESULT_COLUMN_NAME = "result";
	public static final String ERROR_COLUMN_NAME = "error";

	// Время хранения
	public static final String KEEP_TILL_COLUMN_NAME = "keepTill";

	public static final ITableView VIEW = systemView(
			SCHEDULED_JOB_RESULTS_TABLE_NAME,
			keyFields(
			systemField(name(sysEnName(ID_COLUMN_NAME)), SystemViews.integerId()),
			systemField(name(sysEnName(KEY_COLUMN_NAME)), string(60))
		),
		fields(
			systemField(name(sysEnName(STARTED_AT_COLUMN_NAME)), instant(), nullable()),
			systemField(name(sysEnName(COMPLETED_AT_COLUMN_NAME)), instant()),
			systemField(name(sysEnName(RETRY_COLUMN_NAME)), number(RETRY_COLUMN_LENGTH)),
			systemField(name(sysEnName(STATUS_COLUMN_NAME)), string(STATUS_COLUMN_LENGTH)),
			systemField(name(sysEnName(RESULT_COLUMN_NAME)), bytes(0), nullable()),
			systemField(name(sysEnName(ERROR_COLUMN_NAME)), string(0), nullable()),
			systemField(name(sysEnName(KEEP_TILL_COLUMN_NAME)), instant(), nullable())
		),
		indices(
			index(inSys("ix_completed_at"), sysEnName(COMPLETED_AT_COLUMN_NAME)),
			index(inSys("ix_key"), sysEnName(KEY_COLUMN_NAME)),
			index(inSys("ix_id"), sysEnName(ID_COLUMN_NAME))
		));

	/**
	 * Private constructor, since the class only holds constants and the view.
	 */
	private ScheduledJobResultsStorageSchemaV2()
	{
	}
}
