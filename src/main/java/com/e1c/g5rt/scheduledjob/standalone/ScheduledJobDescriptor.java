/*
 * Holds one scheduled job's settings, run state and last-run outcome in final fields, and
 * instances are made only through the nested Builder. Each static create overload picks a Builder
 * constructor that fills the fields from a system job (p), a job template (h), an existing
 * descriptor or explicit arguments. Callers can then chain with* setters before calling build.
 * Inside the Builder every createdAt and scheduledFor value is truncated to whole seconds, while
 * startedAt keeps its full precision. asDescriptor turns the snapshot into an f value, with the
 * status mapped through ScheduledJobDtoMapper.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.o;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDtoMapper;
import com.google.common.base.Objects;

import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public final class ScheduledJobDescriptor
{
	/**
	 * Starts a new system job for an application. The status is SUSPENDED when systemJob.ab() is
	 * true and PENDING otherwise. The Builder constructor also sets scheduledFor to createdAt.
	 */
	public static Builder create(G5ApplicationId applicationId, p systemJob, Instant createdAt)
	{
		return new Builder(applicationId, systemJob, createdAt)
				.withStatus(systemJob.ab() ? ScheduledJobStatus.SUSPENDED : ScheduledJobStatus.PENDING);
	}
	
	public static Builder create(G5ApplicationId applicationId, h template, Instant createdAt)
	{
		// With no schedules in the template, the first run is createdAt plus template.A() in
		// milliseconds: 10:00:00 plus 30000 ms gives 10:00:30. Otherwise the time comes from b.a
		// over the template's schedules. Either way, withScheduledFor truncates the result to
		// seconds.
		Instant scheduledFor = template.E().isEmpty() ?
				createdAt.plusMillis(template.A().toMillis()) :
				b.a(createdAt, null, template.E(), false);
		
		// The Builder takes its createdAt from template.z(), not from the createdAt argument; here
		// that argument only feeds the scheduledFor computation above.
		return new Builder(applicationId, template)
				.withScheduledFor(scheduledFor);
	}
	
	/**
	 * Rebuilds a system job's settings from systemJob. The id, applicationId, scheduledFor,
	 * counters and status are kept from the existing descriptor passed as system.
	 */
	public static Builder create(ScheduledJobDescriptor system, p systemJob, Instant createdAt)
	{
		return new Builder(system, systemJob, createdAt);
	}
	
	/**
	 * Passes explicit settings straight to the primary Builder constructor, so every run-state
	 * field starts from that constructor's defaults.
	 */
	public static Builder create(G5ApplicationId applicationId, j id, Instant createdAt,
			a backgroundJobDescriptor,
			d repeatsOnFail,
			d repeatsOnSuccess,
			PublicationStrategyDto execStrategy,
			String description,
			Set<b> schedules,
			o executionConditionsOnMobileDevices)
	{
		return new Builder(applicationId, id, createdAt,
				backgroundJobDescriptor,
				repeatsOnFail,
				repeatsOnSuccess,
				execStrategy,
				description,
				schedules,
				executionConditionsOnMobileDevices);
	}
	
	/**
	 * Copies every field of template into a new Builder, so that chosen fields can be changed
	 * before build.
	 */
	public static Builder create(ScheduledJobDescriptor template)
	{
		return new Builder(template);
	}
	
	private final j id;
	@Nullable
	private final G5ApplicationId applicationId;
	
	private final Instant createdAt;
	@Nullable
	private final Instant scheduledFor;
	/**
	 * Null until a start time is set through withStartedAt or copied from another descriptor.
	 */
	private final Instant startedAt;
	
	private final a backgroundJobDescriptor;
	private final d repeatsOnFail;
	private final d repeatsOnSuccess;
	private final PublicationStrategyDto publicationStrategy;
	
	private final ScheduledJobStatus status;
	private final int failCounter;
	private final int successCounter;
	private final String description;
	private final Set<b> schedules;
	private final e resultsKeeping;
	/**
	 * True for descriptors built from a system job. On the system-rebuild path it decides whether
	 * the last error and duration carry over.
	 */
	private final boolean isSystem;
	@Nullable
	private final String lastExecutionError;
	@Nullable
	private final Duration lastExecutionDuration;
	
	@Nullable
	private final String onLastRepeatError;
	private final o startConditionsOnMobileDevices;
	
	private ScheduledJobDescriptor(j id,
			@Nullable G5ApplicationId applicationId,
			Instant createdAt,
			@Nullable Instant scheduledFor,
			@Nullable Instant startedAt,
			a backgroundJobDescriptor,
			d repeatsOnFail,
			d repeatsOnSuccess,
			PublicationStrategyDto execStrategy,
			ScheduledJobStatus status,
			int failCounter,
			int successCounter,
			String description,
			Set<b> schedules,
			e resultsKeeping,
			boolean isSystem,
			String lastExecutionError,
			@Nullable Duration lastExecutionDuration,
			@Nullable String onLastRepeatError,
			o executionConditionsOnMobileDevices)
	{
		this.id = id;
		this.applicationId = applicationId;
		this.createdAt = createdAt;
		this.scheduledFor = scheduledFor;
		this.startedAt = startedAt;
		this.backgroundJobDescriptor = backgroundJobDescriptor;
		this.repeatsOnFail = repeatsOnFail;
		this.repeatsOnSuccess = repeatsOnSuccess;
		this.publicationStrategy = execStrategy;
		this.status = status;
		this.failCounter = failCounter;
		this.description = description;
		// Copied into a new set so that later changes to the caller's set do not reach this
		// descriptor.
		this.schedules = new HashSet<b>(schedules);
		this.successCounter = successCounter;
		this.resultsKeeping = resultsKeeping;
		this.isSystem = isSystem;
		this.lastExecutionError = lastExecutionError;
		this.lastExecutionDuration = lastExecutionDuration;
		this.onLastRepeatError = onLastRepeatError;
		this.startConditionsOnMobileDevices = executionConditionsOnMobileDevices;
	}
	
	public d getRepeatsOnFail()
	{
		return repeatsOnFail;
	}
	
	public d getRepeatsOnSuccess()
	{
		return repeatsOnSuccess;
	}
	
	public a getBackgroundJobDescriptor()
	{
		return backgroundJobDescriptor;
	}
	
	public ScheduledJobStatus getStatus()
	{
		return status;
	}
	
	public j getId()
	{
		return id;
	}
	
	public int getFailCounter()
	{
		return failCounter;
	}
	
	public int getSuccessCounter()
	{
		return successCounter;
	}
	
	public Instant getCreatedAt()
	{
		return createdAt;
	}
	
	@Nullable
	public Instant getScheduledFor()
	{
		return scheduledFor;
	}
	
	@Nullable
	public G5ApplicationId getApplicationId()
	{
		return applicationId;
	}
	
	@Nullable
	public Instant getStartedAt()
	{
		return startedAt;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public Set<b> getSchedules()
	{
		return schedules;
	}
	
	public PublicationStrategyDto getPublicationStrategy()
	{
		return publicationStrategy;
	}
	
	public e getResultsKeeping()
	{
		return resultsKeeping;
	}
	
	public boolean isSystem()
	{
		return isSystem;
	}
	
	@Nullable
	public String getLastExecutionError()
	{
		return lastExecutionError;
	}
	
	@Nullable
	public String getOnLastRepeatError()
	{
		return onLastRepeatError;
	}
	
	@Nullable
	public Duration getLastExecutionDuration()
	{
		return lastExecutionDuration;
	}
	
	public o getStartConditionsOnMobileDevices()
	{
		return startConditionsOnMobileDevices;
	}
	
	/**
	 * Equality and the hash ignore applicationId, isSystem, lastExecutionError,
	 * lastExecutionDuration and onLastRepeatError, so two jobs differing only in their last run
	 * result compare equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ScheduledJobDescriptor that = (ScheduledJobDescriptor)o;
		return failCounter == that.failCounter
				&& successCounter == that.successCounter
				&& Objects.equal(id, that.id)
				&& Objects.equal(createdAt, that.createdAt)
				&& Objects.equal(scheduledFor, that.scheduledFor)
				&& Objects.equal(startedAt, that.startedAt)
				&& Objects.equal(backgroundJobDescriptor, that.backgroundJobDescriptor)
				&& Objects.equal(repeatsOnFail, that.repeatsOnFail)
				&& Objects.equal(repeatsOnSuccess, that.repeatsOnSuccess)
				&& publicationStrategy == that.publicationStrategy
				&& status == that.status
				&& Objects.equal(description, that.description)
				&& Objects.equal(schedules, that.schedules)
				&& Objects.equal(startConditionsOnMobileDevices, that.startConditionsOnMobileDevices)
				&& Objects.equal(resultsKeeping, that.resultsKeeping);
	}
	
	@Override
	public int hashCode()
	{
		// Hashes exactly the fields that equals compares. A field added to one must be added to
		// the other, or equal descriptors would hash differently.
		return Objects.hashCode(
				id,
				createdAt,
				scheduledFor,
				startedAt,
				backgroundJobDescriptor,
				repeatsOnFail,
				repeatsOnSuccess,
				publicationStrategy,
				status,
				failCounter,
				successCounter,
				description,
				schedules,
				resultsKeeping,
				startConditionsOnMobileDevices);
	}
	
	/**
	 * Builds the f value from this descriptor, with the status converted by ScheduledJobDtoMapper.
	 * applicationId, createdAt, backgroundJobDescriptor, publicationStrategy and onLastRepeatError
	 * are not passed on.
	 */
	public f asDescriptor()
	{
		return new f(
				id,
				ScheduledJobDtoMapper.statusToDto(status),
				failCounter,
				startedAt,
				scheduledFor,
				schedules,
				repeatsOnSuccess,
				repeatsOnFail,
				description,
				isSystem,
				lastExecutionError,
				lastExecutionDuration,
				successCounter,
				failCounter,
				resultsKeeping,
				startConditionsOnMobileDevices);
	}
	
	@Override
	public String toString()
	{
		// Prints failCounter under the label retry.
		return String.format("id=%s retry=%d, backgroundJobDescriptor=%s", id, failCounter, backgroundJobDescriptor);
	}
	
	/**
	 * Holds mutable state between a create overload and build. Fields marked final are fixed by
	 * the chosen constructor, and no setter can change them.
	 */
	public static class Builder
	{
		private final j id;
		
		private final Instant createdAt;
		private Instant scheduledFor;
		private Instant startedAt;
		
		private final a backgroundJobDescriptor;
		private final d repeatsOnFail;
		private final d repeatsOnSuccess;
		private final PublicationStrategyDto publicationStrategy;
		
		private ScheduledJobStatus status;
		private int failCounter;
		private int successCounter;
		private final String description;
		private final Set<b> schedules;
		@Nullable
		private G5ApplicationId applicationId;
		
		private e resultsKeeping;
		private boolean isSystem;
		@Nullable
		private String lastExecutionError;
		@Nullable
		private Duration lastExecutionDuration;
		
		@Nullable
		private String onLastRepeatError;
		
		private o startConditionsOnMobileDevices;
		
		private Builder(@Nullable G5ApplicationId applicationId, j id, Instant createdAt,
				a backgroundJobDescriptor,
				d repeatsOnFail,
				d repeatsOnSuccess,
				PublicationStrategyDto publicationStrategy,
				String description,
				Set<b> schedules,
				o startConditionsOnMobileDevices)
		{
			// Defaults for a fresh job: not scheduled or started, PENDING, zero counters, not a
			// system job, and keeping.a.ae for results keeping. onLastRepeatError and
			// lastExecutionDuration stay null.
			this.scheduledFor = null;
			this.startedAt = null;
			this.status = ScheduledJobStatus.PENDING;
			this.failCounter = 0;
			this.successCounter = 0;
			this.resultsKeeping = com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae;
			this.isSystem = false;
			this.lastExecutionError = null;
			this.id = id;
			// Truncated to whole seconds, so 12:00:05.750 becomes 12:00:05.
			this.createdAt = createdAt.truncatedTo(ChronoUnit.SECONDS);
			this.backgroundJobDescriptor = backgroundJobDescriptor;
			this.repeatsOnFail = repeatsOnFail;
			this.repeatsOnSuccess = repeatsOnSuccess;
			this.publicationStrategy = publicationStrategy;
			this.description = description;
			this.schedules = new HashSet<b>(schedules);
			this.applicationId = applicationId;
			this.startConditionsOnMobileDevices = startConditionsOnMobileDevices;
		}
		
		private Builder(ScheduledJobDescriptor system, p systemJob, Instant createdAt)
		{
			// All settings come from systemJob, with the publication strategy forced to DISCARD.
			// Only the id and applicationId come from the existing descriptor.
			this(system.applicationId,
					system.id,
					createdAt,
					new a(systemJob.j().I()),
					systemJob.q(),
					systemJob.B(),
					PublicationStrategyDto.DISCARD,
					systemJob.r(),
					systemJob.E(),
					systemJob.y());
			this.scheduledFor = system.scheduledFor == null ? null : system.scheduledFor.truncatedTo(ChronoUnit.SECONDS);
			this.resultsKeeping = com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.d.ah;
			this.isSystem = true;
			// The last error and duration carry over only when the existing descriptor was already
			// a system job; otherwise they reset to null.
			this.lastExecutionError = system.isSystem ? system.lastExecutionError : null;
			this.lastExecutionDuration = system.isSystem ? system.lastExecutionDuration : null;
			this.successCounter = system.successCounter;
			this.failCounter = system.failCounter;
			this.status = system.status;
		}
		
		private Builder(G5ApplicationId applicationId, p systemJob, Instant createdAt)
		{
			this(applicationId,
					systemJob.j(),
					createdAt,
					new a(systemJob.j().I()),
					systemJob.q(),
					systemJob.B(),
					PublicationStrategyDto.DISCARD,
					systemJob.r(),
					systemJob.E(),
					systemJob.y());
			// A new system job is due at its own creation time.
			this.scheduledFor = createdAt.truncatedTo(ChronoUnit.SECONDS);
			this.resultsKeeping = com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.d.ah;
			this.isSystem = true;
			this.lastExecutionError = null;
			this.lastExecutionDuration = null;
			this.failCounter = 0;
			this.successCounter = 0;
		}
		
		private Builder(ScheduledJobDescriptor template)
		{
			this(template.applicationId,
					template.id,
					template.createdAt,
					template.backgroundJobDescriptor,
					template.repeatsOnFail,
					template.repeatsOnSuccess,
					template.publicationStrategy,
					template.description,
					template.schedules,
					template.startConditionsOnMobileDevices);
			// Restores the run-state fields that the delegated constructor reset to defaults.
			// Truncating scheduledFor again leaves an already truncated value unchanged.
			this.resultsKeeping = template.resultsKeeping;
			this.scheduledFor = template.scheduledFor == null ? null : template.scheduledFor.truncatedTo(ChronoUnit.SECONDS);
			this.startedAt = template.startedAt;
			this.status = template.status;
			this.failCounter = template.failCounter;
			this.successCounter = template.successCounter;
			this.isSystem = template.isSystem;
			this.lastExecutionError = template.lastExecutionError;
			this.lastExecutionDuration = template.lastExecutionDuration;
			this.onLastRepeatError = template.onLastRepeatError;
		}
		
		private Builder(G5ApplicationId applicationId, h template)
		{
			this(applicationId,
					template.j(),
					template.z(),
					template.D(),
					template.q(),
					template.B(),
					template.C(),
					template.r(),
					template.E(),
					template.y());
			this.resultsKeeping = template.x();
			this.isSystem = false;
			// Starts from an empty error string and a zero duration, not null as on the system-job
			// paths.
			this.lastExecutionError = "";
			this.onLastRepeatError = template.F();
			this.lastExecutionDuration = Duration.ZERO;
		}
		
		public Builder withSuccessCounter(int successCounter)
		{
			this.successCounter = successCounter;
			return this;
		}
		
		public Builder withScheduledFor(@Nullable Instant scheduledFor)
		{
			// Null clears the time. Any other value is truncated to seconds, so 08:15:42.900 is
			// stored as 08:15:42.
			this.scheduledFor = scheduledFor == null ? null : scheduledFor.truncatedTo(ChronoUnit.SECONDS);
			
			return this;
		}
		
		public Builder setSystem(boolean isSystem)
		{
			this.isSystem = isSystem;
			return this;
		}
		
		public Builder withLastExecutionDuration(@Nullable Duration lastExecutionDuration)
		{
			this.lastExecutionDuration = lastExecutionDuration;
			return this;
		}
		
		public Builder withLastExecutionError(@Nullable String ex)
		{
			this.lastExecutionError = ex;
			return this;
		}
		
		public Builder withStartedAt(@Nullable Instant startedAt)
		{
			// Stored with full precision, unlike scheduledFor.
			this.startedAt = startedAt;
			return this;
		}
		
		public Builder withStatus(ScheduledJobStatus status)
		{
			this.status = status;
			return this;
		}
		
		public Builder withFailCounter(int failCounter)
		{
			this.failCounter = failCounter;
			return this;
		}
		
		public Builder withKeepStrategy(e resultStore)
		{
			this.resultsKeeping = resultStore;
			return this;
		}
		
		public Builder withApplicationId(G5ApplicationId applicationId)
		{
			this.applicationId = applicationId;
			return this;
		}
		
		public Builder withOnLastRepeatError(String onLastRepeatError)
		{
			this.onLastRepeatError = onLastRepeatError;
			return this;
		}
		
		/**
		 * Each call makes a new descriptor whose constructor copies the schedules set again, so
		 * one Builder can produce several descriptors with separate schedules sets.
		 */
		public ScheduledJobDescriptor build()
		{
			return new ScheduledJobDescriptor(id,
					applicationId,
					createdAt,
					scheduledFor,
					startedAt,
					backgroundJobDescriptor,
					repeatsOnFail,
					repeatsOnSuccess,
					publicationStrategy,
					status,
					failCounter,
					successCounter,
					description,
					schedules,
					resultsKeeping,
					isSystem,
					lastExecutionError,
					lastExecutionDuration,
					onLastRepeatError,
					startConditionsOnMobileDevices);
		}
	}
}
