// Stand-in for the host platform's interface: gives a service or setting per application.
package com.e1c.g5rt.appengine.core.runtime.espi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Gives the instance of a service (or setting) that serves the given application.
 */
@FunctionalInterface
public interface IAppServiceProvider<T> {

    T get(G5ApplicationId applicationId);
}
