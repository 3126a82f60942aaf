// Stand-in for the platform: the print renderer; prints a bill as plain text: the template's name, then each field.
package kd.bos.print;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillPrinter {
    public static byte[] print(DynamicObject bill, String printTplId) {
        StringBuilder text = new StringBuilder(BusinessDataServiceHelper.loadSingle(printTplId, "print_template").getString("name")).append('\n');
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            text.append(property.getName()).append(": ").append(bill.get(property.getName())).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
