// Stand-in for the host platform's class: the id of a background job, an application and a key.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Objects;

public final class BackgroundJobId {

    private final G5ApplicationId applicationId;
    private final String key;

    public BackgroundJobId(G5ApplicationId applicationId, String key) {
        this.applicationId = applicationId;
        this.key = key;
    }

    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackgroundJobId)) {
            return false;
        }
        BackgroundJobId that = (BackgroundJobId) o;
        return Objects.equals(applicationId, that.applicationId) && Objects.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, key);
    }

    @Override
    public String toString() {
        return applicationId + "/" + key;
    }
}
