package kd.bos.dms.business.entityservice.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.BillPrinter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

public class PrintEntityService {
    /**
     * Prints the bill with the print template into one file named after the bill number: ".pdf"
     * when fileType contains pdf, else ".xls".
     */
    public MessageAttachment getPrintAttach(String form, Object billId, String fileType, String printTplId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, form);
        String name = bill.getString("billno") + (fileType.contains("pdf") ? ".pdf" : ".xls");
        return new MessageAttachment(new ArrayList<>(List.of(name)), new ArrayList<>(List.of(BillPrinter.print(bill, printTplId))));
    }
}
