// Stand-in for the platform: starts the timing of a block.
package kd.bos.government.observe;

import java.util.Map;

public class ObserveReporter {
    public static ObserveRecord startRecord(String app, String form, String name, String traceId, Map<String, String> labels) {
        return new ObserveRecord(name, labels);
    }
}
