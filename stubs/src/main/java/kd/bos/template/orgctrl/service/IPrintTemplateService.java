// Stand-in for the platform: lists a form's print templates, the rows of entity print_template.
package kd.bos.template.orgctrl.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;

public class IPrintTemplateService {
    public List<TemplateInfo> getTemplates(String form, boolean enabled, boolean withPublic) {
        return QueryServiceHelper.query("print_template", "id,name", new QFilter("form", "=", form).toArray()).stream()
                .map(row -> new TemplateInfo(row.getString("id"), row.getString("name"))).collect(Collectors.toList());
    }
}
