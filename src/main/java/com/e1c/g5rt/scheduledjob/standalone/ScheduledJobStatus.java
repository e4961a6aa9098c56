package com.e1c.g5rt.scheduledjob.standalone;

/**
 * Возможные состояния регламентного задания
 */
public enum ScheduledJobStatus {

    /**
     * ожидает выполнения
     */
    PENDING,

    /**
     * выполняется
     */
    RUNNING,

    /**
     * в процессе отмены
     */
    CANCELLING,

    /**
     * приостановлено
     */
    SUSPENDED,

    /**
     * прервано
     */
    INTERRUPTED
}
