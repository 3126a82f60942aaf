package kd.bos.dms.business.mail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.print.BillPrinter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MailHelper {
    /**
     * Prints the first bill of printParam with its print template, writes the file, named after the
     * page, to the temporary folder as "pdf" or "xls" and opens it in the view.
     */
    public static void preView(FormView view, PrintParam printParam, String fileType) throws IOException {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(printParam.getPkIds().get(0), printParam.getEntityNumber());
        Path file = Path.of(System.getProperty("java.io.tmpdir"), printParam.getPageId() + "." + fileType);
        Files.write(file, BillPrinter.print(bill, printParam.getTplId()));
        view.openUrl(file.toUri().toString());
    }
}
