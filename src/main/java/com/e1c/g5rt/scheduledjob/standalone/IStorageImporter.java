/*
 * Imports storage from one source path; importers are Closeable, so callers close them after use.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import java.io.Closeable;
import java.nio.file.Path;

public interface IStorageImporter extends Closeable
{
	void doImport(Path source);
}
