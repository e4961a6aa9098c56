/*
 * doExport draws target paths from a supplier and writes through an IFileWriter, whose out hands a
 * consumer the stream for a named file in a directory; exporters are Closeable.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import java.io.Closeable;
import java.io.OutputStream;
import java.nio.file.Path;

import java8.util.function.Consumer;
import java8.util.function.Supplier;

public interface IStorageExporter extends Closeable
{
	void doExport(Supplier<Path> pathSource, IFileWriter fileWriter);

	interface IFileWriter
	{
		void out(Path directory, String name, Consumer<OutputStream> consumer);
	}
}
