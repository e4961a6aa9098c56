/*
 * Unchecked exception that signals incompatible data, carrying no message or fields of its own.
 */
package com.e1c.g5rt.scheduledjob.standalone;

public final class IncompatibleDataException extends RuntimeException
{
}
