/*
 * Stand-in for the AppMonitor client of the Alibaba monitoring service (com.alibaba.mtl.appmonitor).
 * It sends nothing: it keeps what is registered and committed in memory so that it can be read back.
 */
package com.alibaba.mtl.appmonitor;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMonitor {

    /** One registration: the measures and dimensions of a module's monitor point. */
    public static class Registration {
        public final MeasureSet measures;
        public final DimensionSet dimensions;

        Registration(MeasureSet measures, DimensionSet dimensions) {
            this.measures = measures;
            this.dimensions = dimensions;
        }
    }

    /** One commit: kind is "stat", "success" or "fail". */
    public static class Record {
        public final String kind;
        public final String module;
        public final String monitorPoint;
        public final Map<String, String> dimensions;
        public final Map<String, Double> measures;
        public final Double value;
        public final String arg;
        public final String errorCode;
        public final String errorMsg;

        Record(String kind, String module, String monitorPoint, Map<String, String> dimensions,
               Map<String, Double> measures, Double value, String arg, String errorCode, String errorMsg) {
            this.kind = kind;
            this.module = module;
            this.monitorPoint = monitorPoint;
            this.dimensions = dimensions;
            this.measures = measures;
            this.value = value;
            this.arg = arg;
            this.errorCode = errorCode;
            this.errorMsg = errorMsg;
        }
    }

    private static final Map<String, Registration> registrations = new HashMap<String, Registration>();
    private static final List<Record> records = new ArrayList<Record>();

    public static synchronized void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
        registrations.put(module + "/" + monitorPoint, new Registration(measures, dimensions));
    }

    public static synchronized Registration getRegistration(String module, String monitorPoint) {
        return registrations.get(module + "/" + monitorPoint);
    }

    /** The commits so far for a module's monitor point, oldest first. */
    public static synchronized List<Record> getRecords(String module, String monitorPoint) {
        List<Record> list = new ArrayList<Record>();
        for (Record r : records) {
            if (r.module.equals(module) && r.monitorPoint.equals(monitorPoint)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Forgets the commits so far; registrations stay. */
    public static synchronized void clear() {
        records.clear();
    }

    static synchronized void add(Record r) {
        records.add(r);
    }

    public static class Stat {
        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, MeasureValueSet measures) {
            add(new Record("stat", module, monitorPoint, dimensions == null ? null : dimensions.getMap(),
                    measures == null ? null : measures.getMap(), null, null, null, null));
        }

        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, double value) {
            add(new Record("stat", module, monitorPoint, dimensions == null ? null : dimensions.getMap(),
                    null, value, null, null, null));
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint, String arg) {
            add(new Record("success", module, monitorPoint, null, null, null, arg, null, null));
        }

        public static void commitFail(String module, String monitorPoint, String arg, String errorCode, String errorMsg) {
            add(new Record("fail", module, monitorPoint, null, null, null, arg, errorCode, errorMsg));
        }
    }
}
