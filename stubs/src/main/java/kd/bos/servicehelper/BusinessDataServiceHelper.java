// Stand-in for the platform: loads one row of the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object id, String entity) {
        QFilter byId = new QFilter("id", "=", id);
        return DataStore.rows(entity).stream().filter(byId::test).findFirst().orElse(null);
    }
}
