// Stand-in for the host platform's class: an unchecked "the operation was interrupted" signal.
package com.e1c.g5rt.exceptions.common;

public class G5InterruptedException extends RuntimeException {

    public G5InterruptedException() {
        super("Interrupted");
    }
}
