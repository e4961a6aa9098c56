/*
 * Two storage kinds, written as a "storage" object by FailedStorageSerializer.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

enum FailedStorage {
	RESULT,
	WORKSET;
}
