// Stand-in for the host platform's class: the mode in which locks are taken.
package com.e1c.g5rt.appengine.core.lock.espi;

public enum LockMode {
    EXCLUSIVE
}
