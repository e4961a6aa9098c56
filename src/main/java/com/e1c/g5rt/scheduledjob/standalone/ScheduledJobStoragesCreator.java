/*
 * Creates, numbers and migrates the database tables that hold scheduled job results and worksets.
 * The StorageVersion enum ties each version number to a set of table views, a column-name remap, a
 * DBMS conversion mode and a flag for whether version_table exists. createStorages builds a
 * version's schema and records its number, and getCurrentVersion reads that number back. convert
 * upgrades a storage one version at a time, migrating only the steps that change anything. When it
 * leaves versions 0–2 for 3 or later and the target database differs from the old one, it first
 * copies the data across through temporary export files.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider.Version;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageRemovedSchema;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV3;
import com.e1c.g5rt.scheduledjob.standalone.internal.VersionView;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.utils.common.io.FileUtils;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.function.Consumer;
import java8.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScheduledJobStoragesCreator {

    private final static Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

    /**
     * Default version for new storages and the value getActualVersion reports: 4, from VERSION_4.
     * VERSION_5 is reached only when a caller passes 5 explicitly.
     */
    private final static int ACTUAL_VERSION = StorageVersion.VERSION_4.version;

    /**
     * Returned when version_table is absent. This matches VERSION_0, the only version built
     * without the version view.
     */
    private final static int ZERO_VERSION = 0;

	/**
	 * Built from the version view alone, so getCurrentVersion can query version_table without
	 * knowing which job tables the storage has.
	 */
	private static final TreeSqlConnectionDerivativeDependencies VERSION_ONLY_DEPENDENCIES =
			StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
					VersionView.VERSION_VIEW);

	private static final TreeSqlConnectionDerivativeDependencies WORKSET_DEPENDENCIES =
			StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
					ScheduledJobWorksetStorageSchemaV2.VIEW);

	public static void createStorages(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo)
    {
        createStorages(dataLayer, connectionInfo, ACTUAL_VERSION);
    }

    /**
     * Builds the schema by migrating from an empty set of old views to the version's views. A
     * number with no StorageVersion makes the map return null, and this fails with a
     * NullPointerException.
     */
    public static void createStorages(
    		IG5DataLayer dataLayer,
    		IDatabaseConnectionInfo connectionInfo,
    		int migrationVersion)
    {
    	StorageVersion storageVersion = StorageVersion.VERSION_MAP.get(migrationVersion);
        dataLayer.simpleMigrate(connectionInfo, Collections.emptyList(), storageVersion.views);
        // Only versions with the version view have version_table, so a version 0 storage gets no
        // number recorded, and getCurrentVersion later reads it as 0.
        if (StorageVersion.VERSION_MAP.get(migrationVersion).useVersionView)
        {
        	// The connection's dependencies come from the views just migrated, so version_table is
        	// known to it. The connection is closed right after the write.
        	try (ITreeSqlConnection connection = dataLayer.createConnection(connectionInfo,
        	        StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
            				StorageVersion.VERSION_MAP.get(migrationVersion).views),
        	        FakeTreeSqlCache.INSTANCE))
        	{
        		writeVersion(migrationVersion, connection);
        	}
        }
    }

    /**
     * Writes one export file. It creates the export directory if it is missing, opens fileName
     * inside it through the path's file-system provider, hands the stream to the consumer and
     * closes it. An IOException is rethrown unchecked so the method fits the callback used as
     * ScheduledJobStoragesCreator::out in moveScheduledJobStorage.
     */
    public static void out(Path exportPath, String fileName, Consumer<OutputStream> consumeFunc)
    {
        // Existence is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!exportPath.toFile().exists() && !exportPath.toFile().mkdirs())
        {
            throw new IllegalArgumentException("Failed to create export directory.");
        }

        try (OutputStream out = exportPath.getFileSystem().provider()
                .newOutputStream(exportPath.resolve(fileName)))
        {
           	consumeFunc.accept(out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static int getActualVersion()
    {
        return ACTUAL_VERSION;
    }

    /**
     * @param dataLayer a dataLayer
     * @param dbManager a dbManager
     * @param connectionInfo a connectionInfo
     * @return true if table scheduled_job_removed is absent
     */
    public static boolean hasData(
    		IG5DataLayer dataLayer,
    		IDatabaseConnectionsManager dbManager,
    		IDatabaseConnectionInfo connectionInfo)
    {
        // Presence of scheduled_job_removed is read as "no data", so the result is the negation of
        // tableExists.
        try
		{
			return !dbManager.getDataSource(connectionInfo)
			        .getIntrospection()
			        .tableExists(SqlIdentifier.name("scheduled_job_removed"));
		}
		catch (Exception e)
		{
			// Any failure while reaching the data source or its introspection also counts as
			// having no data.
			return false;
		}
    }

    public static int getCurrentVersion(
    		IG5DataLayer dataLayer,
    		IDatabaseConnectionsManager dbManager,
    		IDatabaseConnectionInfo connectionInfo)
    {
    	try
        {
    		// A database without version_table reports 0. This covers a version 0 storage and also
    		// a database with no storage at all.
    		if (!dbManager.getDataSource(connectionInfo)
    		        .getIntrospection().tableExists(SqlIdentifier.name("version_table")))
    		{
    		    return ZERO_VERSION;
    		}

    		// writeVersion keeps a single row, so the first row returned is the stored version.
    		try (ITreeSqlConnection targetConnection = dataLayer.createConnection(
    		        connectionInfo, VERSION_ONLY_DEPENDENCIES, FakeTreeSqlCache.INSTANCE);
    		        ITreeSqlRowSet rows = targetConnection.executeQuery(
    		                QueryConstruct.selectQuery(
    		                        SelectList.select(QueryConstruct.fields("version")),
    		                        QueryConstruct.from("version_table")),
    		                TreeSqlExecuteOptions.NO_CURSOR))
    		{
        		// The loop returns on its first row. An empty version_table falls through to the
        		// "Incorrect storage format" exception below.
        		for (ITreeSqlRow row : rows)
        		{
        			return row.getNumber("version").intValue();
        		}
    		}
        }
        catch (Exception e)
		{
			// Failures from connecting, introspection or the query are all wrapped in
			// ScheduledJobServiceException. The format exception below is thrown outside this try,
			// so it is not wrapped twice.
			throw new ScheduledJobServiceException(e);
		}

    	throw new ScheduledJobServiceException("Incorrect storage format");
    }

    public static void convert(
    		G5ApplicationId applicationId,
    		IG5DataLayer dataLayer,
    		IDatabaseConnectionsManager dbManager,
    		IDatabaseConnectionInfo oldConnectionInfo,
		    IDatabaseConnectionInfo targetConnectionInfo,
		    int oldVersion,
		    int targetVersion,
		    ITimeService timeService)
    {
    	StorageVersion currentStorageVersion = StorageVersion.VERSION_MAP.get(oldVersion);
    	StorageVersion targetStorageVersion = StorageVersion.VERSION_MAP.get(targetVersion);
    	// True only when the target is 3 or higher and the old version is 0, 1 or 2. For example,
    	// old 2 and target 4 give true, while old 3 and target 4 give false.
    	final boolean shouldSwitchJobsToNewStorage = targetStorageVersion.version >=
				StorageVersion.VERSION_3.version &&
				(currentStorageVersion == StorageVersion.VERSION_0
				|| currentStorageVersion == StorageVersion.VERSION_1
				|| currentStorageVersion == StorageVersion.VERSION_2);

		try
    	{
	        // If both connection infos are equal, nothing is copied and the loop below upgrades
	        // the storage in place.
	        if (shouldSwitchJobsToNewStorage &&
	                !oldConnectionInfo.equals(targetConnectionInfo))
	        {
	        	// This recreates the target at the old version's schema and imports the data, so
	        	// the loop below then upgrades the target starting from the old version.
	        	moveScheduledJobStorage(applicationId, dataLayer, dbManager, currentStorageVersion,
			        oldConnectionInfo, targetConnectionInfo, timeService);
		    }

	        // Steps one version at a time. For old 1 and target 4: 1→2 migrates because VERSION_2
	        // has a name remap; 2→3 is skipped because the view sets are equal and there is no
	        // remap; 3→4 migrates because the workset view changes from V2 to V3.
	        for (int version = currentStorageVersion.version;
	                version < targetStorageVersion.version;
	                ++version)
	        {
	            // Reassigned on each step so the old views and the conversion mode come from that
	            // step's own source version, not from the starting version.
	            currentStorageVersion = StorageVersion.VERSION_MAP.get(version);
	            final StorageVersion nextVersion = StorageVersion.VERSION_MAP.get(version + 1);
	            if (nextVersion.shouldMigrateFrom(currentStorageVersion))
	            {
	                LOGGER.debug("action=CONVERTING,from={},to={},db={}",
	                        currentStorageVersion.version, nextVersion.version,
	                        targetConnectionInfo);
	                // The conversion mode passed is the source version's, so the 4→5 step, if it
	                // ever migrated, would use VERSION_4's mode.
	                dataLayer.simpleMigrate(
	                        targetConnectionInfo,
	                        currentStorageVersion.views,
	                        nextVersion.views,
	                        nextVersion.namesMap,
	                        currentStorageVersion.dbmsSpecificConversionsProviderVersion);
	                LOGGER.debug("action=CONVERTED,from={},to={},db={}",
	                        currentStorageVersion.version, nextVersion.version,
	                        targetConnectionInfo);
	            }
	        }

	        // The target number is written even when no step migrated. For example, 4→5 changes
	        // only the conversion mode, so shouldMigrateFrom is false and only version_table
	        // changes.
	        try (ITreeSqlConnection targetConnection = dataLayer.createConnection(
	        		targetConnectionInfo, StandaloneDerivativeDependenciesCreator
		                    .createDerivativeDependencies(targetStorageVersion.views),
	                    FakeTreeSqlCache.INSTANCE)
	            )
	        {
                 writeVersion(targetVersion, targetConnection);
	        }
    	}
		catch (Exception e)
		{
			// Every failure above, unchecked ones from the move included, surfaces as
			// ScheduledJobServiceException.
			throw new ScheduledJobServiceException(e);
		}
    }

    /**
     * Creates storages schema with removed data
     */
	public static void markNoData(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo)
	{
	    // An empty old-view list builds the removed-data schema from scratch.
	    markNoData(dataLayer, connectionInfo, Collections.emptyList());
	}

    /**
     * Creates storages schema with removed data
     */
	private static void markNoData(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo,
            Collection<ITableView> oldStorageViews)
    {
		// Migrates from the given old views to a schema made only of the removed-data view.
		dataLayer.simpleMigrate(connectionInfo, oldStorageViews,
		        Collections.singletonList(ScheduledJobWorksetStorageRemovedSchema.VIEW));
    }

    private ScheduledJobStoragesCreator() {
    	// hidden
    }

	private static void moveScheduledJobStorage(G5ApplicationId applicationId,
			IG5DataLayer dataLayer, IDatabaseConnectionsManager dbManager, StorageVersion version,
			IDatabaseConnectionInfo oldConnectionInfo, IDatabaseConnectionInfo targetConnectionInfo,
			ITimeService timeService)
    {

        try
		{
			// A DatabaseConnectionException from creating the target database is ignored. The move
			// goes on, and later steps fail if the database cannot be used.
			dbManager.createDatabase(targetConnectionInfo);
		}
		catch (DatabaseConnectionException e)
		{
		}

        final Path tempDir;
        try
        {
            // This directory is handed to both workset storages, and it is deleted in the finally
            // block together with the export directory.
            tempDir = Files.createTempDirectory("jobs");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        LOGGER.debug("action=MOVING_SCHEDULED_JOB_STORAGE,dbVersion={},to={}", oldConnectionInfo,
		        targetConnectionInfo);

        // The source storages read the old database and the target storages write the new one. All
        // four share the same dataLayer and dbManager.
        ScheduledJobResultsStorage sourceResultsStorage = new ScheduledJobResultsStorage(
                dataLayer, oldConnectionInfo, dbManager, timeService);
        ScheduledJobWorksetStorage sourceWorksetStorage = new ScheduledJobWorksetStorage(
                dataLayer, oldConnectionInfo, dbManager, applicationId, tempDir);

        ScheduledJobResultsStorage targetResultsStorage = new ScheduledJobResultsStorage(
                dataLayer, targetConnectionInfo, dbManager, timeService);
        ScheduledJobWorksetStorage targetWorksetStorage = new ScheduledJobWorksetStorage(
                dataLayer, targetConnectionInfo, dbManager, applicationId, tempDir);

        try
        {
            // Both exporters write their files here through out, and both importers read them back
            // from the same directory.
            final Path tempDirPath = Files.createTempDirectory("tmp");
        	try
        	{
        		// Each exporter is closed before the next one starts. Results are exported before
        		// the workset.
        		try (IStorageExporter exporter = sourceResultsStorage.getExporter())
        		{
                    exporter.doExport(() -> tempDirPath, ScheduledJobStoragesCreator::out);
        		}
        		try (IStorageExporter exporter = sourceWorksetStorage.getExporter())
        		{
                    exporter.doExport(() -> tempDirPath, ScheduledJobStoragesCreator::out);
        		}
        		// The target is created at the old version rather than the target version, so its
        		// tables match the exported files. convert's loop upgrades it afterwards.
        		createStorages(dataLayer, targetConnectionInfo, version.version);
        		try (IStorageImporter importer = targetResultsStorage.getImporter())
        		{
                    importer.doImport(tempDirPath);
        		}
        		try (IStorageImporter importer = targetWorksetStorage.getImporter())
        		{
                    importer.doImport(tempDirPath);
        		}
        	}
        	finally
        	{
        		// The exported files and the state folder are deleted whether the move succeeds or not.
        		FileUtils.deleteDir(tempDirPath.toFile());
        		FileUtils.deleteDir(tempDir.toFile());
        	}

        	// The source is cleared only after both imports finish without an exception. If export
        	// or import fails, only the temporary files are deleted and the old data stays where
        	// it was.
        	sourceResultsStorage.removeResults();
        	sourceWorksetStorage.removeWorkset();
            // The old database is left with only the removed-data schema, migrated from the views
            // its job tables used.
            markNoData(dataLayer, oldConnectionInfo, version.views);
            LOGGER.debug("action=SCHEDULED_JOB_STORAGE_MOVED");
        }
        catch (IOException e)
        {
            // An IOException from creating the export directory or from this block is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

	private static void writeVersion(int version, ITreeSqlExecutor connection)
	{
        // The delete runs before the insert so that no earlier version row remains beside the new
        // one.
        connection.executeDml(QueryConstruct.delete("version_table", null));
        connection.executeDml(QueryConstruct.insert(
        		QueryConstruct.into("version_table"),
        		QueryConstruct.columns("version"),
        		QueryConstruct.values(version)));
	}

    /**
     * Each constant holds its number, the conversion mode used when migrating away from it,
     * whether it has version_table, a column-name remap applied when migrating into it, and its
     * job table views. VERSION_3 has the same views as VERSION_2, and VERSION_5 differs from
     * VERSION_4 only in its conversion mode.
     */
    public enum StorageVersion {

        VERSION_0(0,
        		Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        		false,
        		Collections.emptyMap(),
        		ScheduledJobWorksetStorageSchemaV0.VIEW,
                ScheduledJobResultsStorageSchemaV0.VIEW),

        VERSION_1(1,
        		Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        		true,
        		Collections.emptyMap(),
        		ScheduledJobWorksetStorageSchemaV1.VIEW,
                ScheduledJobResultsStorageSchemaV1.VIEW),

        /**
         * This non-empty remap is passed to simpleMigrate on the 1→2 step and forces that step to
         * run.
         */
        VERSION_2(2,
        		Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        		true,
        		Collections.singletonMap("scheduled_job_results.completedAt", "timestamp"),
        		ScheduledJobWorksetStorageSchemaV2.VIEW,
                ScheduledJobResultsStorageSchemaV2.VIEW),

        VERSION_3(3,
        		Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        		true,
        		Collections.emptyMap(),
        		ScheduledJobWorksetStorageSchemaV2.VIEW,
                ScheduledJobResultsStorageSchemaV2.VIEW),

        VERSION_4(4,
        		Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        		true,
        		Collections.emptyMap(),
        		ScheduledJobWorksetStorageSchemaV3.VIEW,
                ScheduledJobResultsStorageSchemaV2.VIEW),

        VERSION_5(5,
        		Version.ACTUAL,
        		true,
        		Collections.emptyMap(),
        		ScheduledJobWorksetStorageSchemaV3.VIEW,
                ScheduledJobResultsStorageSchemaV2.VIEW);

        public int getVersion() {
			return version;
		}

		/**
		 * Looks up a constant by its number; an unknown number gives null. toMap would throw if
		 * two constants shared a number.
		 */
		private static final Map<Integer, StorageVersion> VERSION_MAP = J8Arrays.stream(values())
                .collect(Collectors.toMap(enu -> enu.version, enu -> enu));

        private final Version dbmsSpecificConversionsProviderVersion;

        private final Map<String, String> namesMap;

        private final Set<ITableView> views;

        private final int version;

        private final boolean useVersionView;

        StorageVersion(int version,
        		Version dbmsSpecificConversionsProviderVersion,
        		boolean useVersionView,
        		Map<String, String> namesMap,
        		ITableView...views)
        {
            this.version = version;
            this.dbmsSpecificConversionsProviderVersion = dbmsSpecificConversionsProviderVersion;
            this.useVersionView = useVersionView;
            this.namesMap = namesMap;
            // The version view is added to the set, so its presence takes part in the set equality
            // checked by shouldMigrateFrom.
            this.views = new HashSet<>();
            if (useVersionView)
            {
            	this.views.add(VersionView.VERSION_VIEW);
            }
            this.views.addAll(Arrays.asList(views));
        }

        private boolean shouldMigrateFrom(StorageVersion currentVersion)
        {
            // A step migrates when a remap is pending or the view sets differ. HashSet equality
            // ignores order, so the same views listed in another order do not trigger a migration.
            return !namesMap.isEmpty() || !views.equals(currentVersion.views);
        }

    }
}
