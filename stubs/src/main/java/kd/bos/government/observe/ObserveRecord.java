// Stand-in for the platform: times a block and reports it when it takes longer than its threshold.
package kd.bos.government.observe;

import java.util.Map;

public class ObserveRecord implements AutoCloseable {
    private final String name;
    private final Map<String, String> labels;
    private final long start = System.currentTimeMillis();
    private long costThreshold = Long.MAX_VALUE;

    ObserveRecord(String name, Map<String, String> labels) {
        this.name = name;
        this.labels = labels;
    }

    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start;
        if (cost > costThreshold) {
            System.err.println("SLOW " + name + " " + labels + " took " + cost + " ms");
        }
    }
}
