// Stand-in for the host platform's class: values of named host parameters.
package com.e1c.g5.treesql.parameters;

public interface IHostParameterContainer {

    /**
     * The value of the named parameter, possibly null; throws IllegalArgumentException when the
     * container has no such name.
     */
    Object getValue(String name);
}
