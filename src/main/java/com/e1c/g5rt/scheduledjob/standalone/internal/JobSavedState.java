/*
 * Records a job's saved outcome for Jackson: storage kind, descriptor, success flag, an optional
 * result and an optional error kind. The five JSON field names sit in constants shared by the
 * creator constructor and the getters. getErrorMessage and getLastExecutionDuration are left out
 * of JSON and derived from result, both null when no result is stored. descriptor is the only
 * field that can change, through updateApplicationId, and equals and hashCode cover all five
 * values.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobError;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import org.threeten.bp.Duration;

final class JobSavedState {
	private static final String STORAGE_FIELD = "storage";
	private static final String DESCRIPTOR_FIELD = "descriptor";
	private static final String IS_SUCCESS_FIELD = "isSuccess";
	private static final String RESULT_FIELD = "result";
	private static final String ERROR_KIND_FIELD = "errorKind";
	private final boolean isSuccess;
	private final FailedStorage storage;

	@Nullable
	private final k result;
	@Nullable
	private final BackgroundJobError.Kind errorKind;
	/**
	 * Not final, because updateApplicationId swaps it for a rebuilt descriptor.
	 */
	private ScheduledJobDescriptor descriptor;


	@JsonCreator
	public JobSavedState(
		@JsonProperty(STORAGE_FIELD) FailedStorage storage,
		@JsonProperty(DESCRIPTOR_FIELD) ScheduledJobDescriptor descriptor,
		@JsonProperty(IS_SUCCESS_FIELD) boolean isSuccess,
		@JsonProperty(RESULT_FIELD) @Nullable k result,
		@JsonProperty(ERROR_KIND_FIELD) @Nullable BackgroundJobError.Kind errorKind) {
		this.result = result;
		this.descriptor = descriptor;
		this.storage = storage;
		this.isSuccess = isSuccess;
		this.errorKind = errorKind;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JobSavedState state = (JobSavedState) o;
		// descriptor must be non-null here. result and errorKind may be null and are compared with
		// Guava's null-safe equal.
		return getDescriptor().equals(state.getDescriptor())
			&& isSuccess() == state.isSuccess()
			&& getStorage() == state.getStorage()
			&& Objects.equal(errorKind, state.errorKind)
			&& Objects.equal(result, state.result);
	}

	@Override
	public int hashCode() {
		// Includes descriptor, so the hash changes after updateApplicationId, which must therefore
		// come before the object is put in a hash-based collection.
		return Objects.hashCode(isSuccess, descriptor, storage, result, errorKind);
	}

	@Nullable
	@JsonProperty(ERROR_KIND_FIELD)
	public BackgroundJobError.Kind getErrorKind() {
		return errorKind;
	}

	@JsonProperty(IS_SUCCESS_FIELD)
	public boolean isSuccess() {
		return isSuccess;
	}

	@Nullable
	@JsonProperty(RESULT_FIELD)
	public k getResult() {
		return result;
	}

	@JsonProperty(DESCRIPTOR_FIELD)
	public ScheduledJobDescriptor getDescriptor() {
		return descriptor;
	}

	@JsonProperty(STORAGE_FIELD)
	public FailedStorage getStorage() {
		return storage;
	}

	@Nullable
	@JsonIgnore
	public String getErrorMessage() {
		// Null when no result is stored, otherwise the result's O() value.
		return result == null ? null : result.O();
	}

	@Nullable
	@JsonIgnore
	public Duration getLastExecutionDuration() {
		return result == null ? null : result.Q();
	}

	public void updateApplicationId(G5ApplicationId id) {
		// Rebuilds only when the id differs, and an equal id keeps the same descriptor instance.
		if (!id.equals(descriptor.getApplicationId())) {
			descriptor = ScheduledJobDescriptor.create(descriptor)
				.withApplicationId(id)
				.build();
		}
	}
}
