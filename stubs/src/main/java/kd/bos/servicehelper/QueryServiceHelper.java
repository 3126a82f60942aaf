// Stand-in for the platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity, Map.of());
        for (DynamicObject row : DataStore.rows(entity)) {
            // Unlike the platform, which takes a null filter array as no filter, this stub throws
            // on null.
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields.split(",")) {
                    values.put(field, row.get(field));
                }
                result.add(new DynamicObject(entity, values));
            }
        }
        return result;
    }
}
