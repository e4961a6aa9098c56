/*
 * Declares the scheduled_job_removed system table. Its only column is the jobKey key, declared as
 * string(60) like jobKey in the results schemas, and it has no other fields, so a row holds
 * nothing but a job key.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;
import static com.e1c.g5.datalayer.views.construction.Views.fields;
import static com.e1c.g5.datalayer.views.construction.Views.keyFields;
import static com.e1c.g5.datalayer.views.construction.Views.string;
import static com.e1c.g5.datalayer.views.construction.Views.sysName;

import com.e1c.g5.datalayer.views.ITableView;

public final class ScheduledJobWorksetStorageRemovedSchema
{
	public static final String SCHEDULED_JOB_REMOVED_TABLE_NAME = "scheduled_job_removed";
	public static final String KEY_COLUMN_NAME = "jobKey";

	public static final ITableView VIEW = systemView(
			SCHEDULED_JOB_REMOVED_TABLE_NAME,
		keyFields(
			systemField(sysName(KEY_COLUMN_NAME), string(60))
		),
		fields()
	);

	/**
	 * Private constructor, so only the constants and the view are used.
	 */
	private ScheduledJobWorksetStorageRemovedSchema()
	{
	}
}
