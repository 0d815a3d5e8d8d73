/*
 * Holds one immutable metric and turns it into the map entry the server expects. A metric is made
 * by newEvent with either an int id or a string code, then the Builder's setters, then build. The
 * builder copies its values into the event, so one builder can build several independent events.
 * toMap is package-private and is read by MetricsCenter.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * One metric: an id (system metrics are negative) or a code, with a value, a level and an object.
 */
public final class MetricEvent {
    /**
     * A boxed Integer, so null can mean the event was made from a code. The two factories set
     * exactly one of metricId and metricCode.
     */
    private final Integer metricId;
    private final String metricCode;
    private final int value;
    private final int level;
    private final int objectId;

    private MetricEvent(Builder builder) {
        metricId = builder.metricId;
        metricCode = builder.metricCode;
        value = builder.value;
        level = builder.level;
        objectId = builder.objectId;
    }

    @NonNull
    public static Builder newEvent(int metricId) {
        return new Builder(metricId, null);
    }

    @NonNull
    public static Builder newEvent(@NonNull String metricCode) {
        return new Builder(null, metricCode);
    }

    /**
     * The entry of the POST "metrics" list: metricId or metricCode, value, level, objectId.
     */
    @NonNull
    MRGSMap toMap() {
        // The id wins when present. For example, newEvent(-5).build().toMap() gives {metricId:-5,
        // value:1, level:0, objectId:0}, and a code-made event carries metricCode instead.
        MRGSMap map = metricId != null ? new MRGSMap("metricId", metricId) : new MRGSMap("metricCode", metricCode);
        map.put("value", value);
        map.put("level", level);
        map.put("objectId", objectId);
        return map;
    }

    public static final class Builder {
        private final Integer metricId;
        private final String metricCode;
        /**
         * A metric built without setValue counts 1; level and objectId default to 0.
         */
        private int value = 1;
        private int level = 0;
        private int objectId = 0;

        private Builder(Integer metricId, String metricCode) {
            this.metricId = metricId;
            this.metricCode = metricCode;
        }

        @NonNull
        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        @NonNull
        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        @NonNull
        public Builder setObjectId(int objectId) {
            this.objectId = objectId;
            return this;
        }

        @NonNull
        public MetricEvent build() {
            return new MetricEvent(this);
        }
    }
}
