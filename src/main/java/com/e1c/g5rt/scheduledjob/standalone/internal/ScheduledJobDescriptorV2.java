package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Snapshot of one scheduled job as held by the standalone store: identity, timing, run settings,
 * counters and the last run's outcome. Every field is final and is set once in the constructor.
 */
public final class ScheduledJobDescriptorV2
{
	private final j id; // id задания
	@Nullable
	private final G5ApplicationId applicationId; // id приложения
	private final Instant createdAt; // время создания задания
	private final Instant scheduledFor; // время, когда задание должно выполнится следующий раз
	@Nullable
	private final Instant startedAt; // время начала очередного запуска
	private final a backgroundJobDescriptor; // описание фонового задания, используемого для запуска
	private final d repeatsOnFail; // настройки повторных запусков при неудачном исполнении
	private final d repeatsOnSuccess; // настройки повторных запусков при удачном исполнении
	private final PublicationStrategyDto publicationStrategy; // стратегия публикации задания
	private final ScheduledJobStatus status; // статус джоба
	private final int failCounter; // счетчик неудачных запусков задания
	private final int successCounter; // счетчик удачных запусков задания
	private final String description; // описание задания
	private final Set<b> schedules; // расписания задания
	private final e resultsKeeping; // стратегия хранения результатов выполнения
	private final boolean isSystem; // признак, что задание системное
	private final String lastExecutionError; // ошибка последнего исполнения
	@Nullable
	private final Duration lastExecutionDuration; // время выполнения последнего исполнения

	@Nullable
	private final String onLastRepeatError;

	/**
	 * No argument is checked here. applicationId, startedAt, lastExecutionDuration and
	 * onLastRepeatError are the ones declared nullable, and the counters accept any int value.
	 */
	public ScheduledJobDescriptorV2(
			j id,
			@Nullable G5ApplicationId applicationId,
			Instant createdAt,
			Instant scheduledFor,
			@Nullable Instant startedAt,
			a backgroundJobDescriptor,
			d repeatsOnFail,
			d repeatsOnSuccess,
			PublicationStrategyDto publicationStrategy,
			ScheduledJobStatus status,
			int failCounter,
			int successCounter,
			String description,
			Set<b> schedules,
			e resultsKeeping,
			boolean isSystem,
			String lastExecutionError,
			@Nullable Duration lastExecutionDuration,
			@Nullable String onLastRepeatError)
	{
		this.id = id;
		this.applicationId = applicationId;
		this.createdAt = createdAt;
		this.scheduledFor = scheduledFor;
		this.startedAt = startedAt;
		this.backgroundJobDescriptor = backgroundJobDescriptor;
		this.repeatsOnFail = repeatsOnFail;
		this.repeatsOnSuccess = repeatsOnSuccess;
		this.publicationStrategy = publicationStrategy;
		this.status = status;
		this.failCounter = failCounter;
		this.description = description;
		// The schedules are copied into a new HashSet, so later changes to the caller's set do not
		// reach this descriptor. A null set throws NullPointerException here.
		this.schedules = new HashSet<>(schedules);
		this.successCounter = successCounter;
		this.resultsKeeping = resultsKeeping;
		this.isSystem = isSystem;
		this.lastExecutionError = lastExecutionError;
		this.lastExecutionDuration = lastExecutionDuration;
		this.onLastRepeatError = onLastRepeatError;
	}

	/**
	 * @return параметры повторения при неудачном завершении задачи
	 */
	public d getRepeatsOnFail()
	{
		return repeatsOnFail;
	}

	/**
	 * @return параметры повторения при удачном завершении задачи
	 */
	public d getRepeatsOnSuccess()
	{
		return repeatsOnSuccess;
	}

	/**
	 * @return описание фонового задания, используемого для запуска
	 */
	public a getBackgroundJobDescriptor()
	{
		return backgroundJobDescriptor;
	}

	/**
	 * @return статус джоба
	 */
	public ScheduledJobStatus getStatus()
	{
		return status;
	}

	/**
	 * @return id задания
	 */
	public j getId()
	{
		return id;
	}

	/**
	 * @return счетчик неудачных запусков задания
	 */
	public int getFailCounter()
	{
		return failCounter;
	}

	/**
	 * @return счетчик удачных запусков задания
	 */
	public int getSuccessCounter()
	{
		return successCounter;
	}

	/**
	 * @return время создания задания
	 */
	public Instant getCreatedAt()
	{
		return createdAt;
	}

	/**
	 * @return время, когда задание должно выполнится следующий раз
	 */
	public Instant getScheduledFor()
	{
		return scheduledFor;
	}

	/**
	 * @return id приложения
	 */
	@Nullable
	public G5ApplicationId getApplicationId()
	{
		return applicationId;
	}

	/**
	 * @return время начала очередного запуска
	 */
	@Nullable
	public Instant getStartedAt()
	{
		return startedAt;
	}

	/**
	 * @return описание задания
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @return расписания задания
	 */
	public Set<b> getSchedules()
	{
		return schedules;
	}

	/**
	 * @return определяет как должны опубликовываться задания.
	 */
	public PublicationStrategyDto getPublicationStrategy()
	{
		return publicationStrategy;
	}

	/**
	 * @return стратегия хранения результатов выполнения
	 */
	public e getResultsKeeping()
	{
		return resultsKeeping;
	}

	/**
	 * @return true, если задание системное
	 */
	public boolean isSystem()
	{
		return isSystem;
	}

	/**
	 * @return ошибка последнего исполнения
	 */
	public String getLastExecutionError()
	{
		return lastExecutionError;
	}

	@Nullable
	public String getOnLastRepeatError()
	{
		return onLastRepeatError;
	}

	/**
	 * @return время выполнения последнего исполнения
	 */
	@Nullable
	public Duration getLastExecutionDuration()
	{
		return lastExecutionDuration;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		ScheduledJobDescriptorV2 that = (ScheduledJobDescriptorV2)o;
		// Equality covers the counters, id, the three instants, the background job descriptor,
		// both repeat settings, publication strategy, status, description, schedules,
		// applicationId and resultsKeeping. isSystem, lastExecutionError, lastExecutionDuration
		// and onLastRepeatError take no part, so descriptors that differ only in those are equal.
		// Schedules compare as sets, so their order does not matter.
		return (failCounter == that.failCounter) && (successCounter == that.successCounter) && Objects.equal(id, that.id)
				&& Objects.equal(createdAt, that.createdAt) && Objects.equal(scheduledFor, that.scheduledFor) && Objects.equal(startedAt, that.startedAt)
				&& Objects.equal(backgroundJobDescriptor, that.backgroundJobDescriptor) && Objects.equal(repeatsOnFail, that.repeatsOnFail)
				&& Objects.equal(repeatsOnSuccess, that.repeatsOnSuccess) && (publicationStrategy == that.publicationStrategy) && (status == that.status)
				&& Objects.equal(description, that.description) && Objects.equal(schedules, that.schedules)
				&& Objects.equal(applicationId, that.applicationId) && Objects.equal(resultsKeeping, that.resultsKeeping);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the fields that equals compares, so equal descriptors hash alike. A field
		// added to one list must be added to the other.
		return Objects.hashCode(
			id, createdAt, scheduledFor, startedAt, backgroundJobDescriptor, repeatsOnFail, repeatsOnSuccess, publicationStrategy, status, failCounter, successCounter,
			description, schedules, applicationId, resultsKeeping);
	}

	@Override
	public String toString()
	{
		// The fail counter is printed under the label retry, and the other fields are not printed.
		return String.format("id=%s retry=%d, backgroundJobDescriptor=%s", id, failCounter, backgroundJobDescriptor);
	}
}
