// Stand-in for the host platform's class: values of named host parameters.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * Values may be null (bound as SQL NULL).
 */
public final class HostParameterContainer implements IHostParameterContainer {

    private final Map<String, Object> values;

    public HostParameterContainer(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    /**
     * @param nameValuePairs a name, then its value, and so on
     */
    public static HostParameterContainer of(Object... nameValuePairs) {
        if (nameValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Names and values do not pair up");
        }
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            values.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return new HostParameterContainer(values);
    }

    @Override
    public Object getValue(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("No host parameter " + name);
        }
        return values.get(name);
    }
}
