/* Stand-in for the AppMonitor model class (com.alibaba.mtl.appmonitor): the dimension names of a monitor point. */
package com.alibaba.mtl.appmonitor.model;

import java.util.ArrayList;
import java.util.List;

public class DimensionSet {
    private final List<String> names = new ArrayList<String>();

    public static DimensionSet create() {
        return new DimensionSet();
    }

    public DimensionSet addDimension(String name) {
        if (name != null && !names.contains(name)) {
            names.add(name);
        }
        return this;
    }

    public List<String> getDimensions() {
        return names;
    }
}
