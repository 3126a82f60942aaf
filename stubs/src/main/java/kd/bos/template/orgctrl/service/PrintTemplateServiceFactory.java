// Stand-in for the platform: gives the print template service.
package kd.bos.template.orgctrl.service;

public class PrintTemplateServiceFactory {
    public static IPrintTemplateService getService() {
        return new IPrintTemplateService();
    }
}
