/* Stand-in for the AppMonitor model class (com.alibaba.mtl.appmonitor): one measure with its default and bounds. */
package com.alibaba.mtl.appmonitor.model;

public class Measure {
    public final String name;
    public final Double defaultValue;
    public final Double min;
    public final Double max;

    public Measure(String name) {
        this(name, null, null, null);
    }

    public Measure(String name, Double defaultValue, Double min, Double max) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }
}
