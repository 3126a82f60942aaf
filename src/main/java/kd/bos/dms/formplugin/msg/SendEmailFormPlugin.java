/*
 * Composes and sends an email about one business bill from a form whose target entity and bill id
 * arrive as custom parameters. Before binding, it fills the sender and print-template combos and
 * applies a mail template, either the one cached on the page or the user's default, through
 * initTpl. initTpl presets the sender, the recipient rows, the title and content, and the
 * attachment choices. Toolbar and field clicks send, preview, pick templates or open modal
 * pickers, and each picker's result returns through closedCallBack, keyed by the action id it was
 * opened with. The page cache carries state between requests: the chosen template id, the last
 * clicked recipient row, the bill attachments as JSON, an in-progress send flag and the count of
 * successful sends.
 */
package kd.bos.dms.formplugin.msg;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dms.business.applicationservice.msg.EmailAppService;
import kd.bos.dms.business.entityservice.print.PrintEntityService;
import kd.bos.dms.business.mail.MailHelper;
import kd.bos.dms.business.mail.PrintParam;
import kd.bos.dms.common.constant.email.MsgTemplateConsts;
import kd.bos.dms.common.model.Recipient;
import kd.bos.dms.common.model.SendEmailInfo;
import kd.bos.dms.common.model.SenderType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.template.orgctrl.service.IPrintTemplateService;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

/**
 * Listens to the form itself, to cell clicks on the recipient grid and to uploads on the
 * attachment panel, all through this one instance.
 */
public class SendEmailFormPlugin extends AbstractFormPlugin implements MsgTemplateConsts, CellClickListener, UploadListener {
    private final static Log logger = LogFactory.getLog(SendEmailFormPlugin.class);
    private static final String BTN_SEND_EMAIL = "sendemail";
    private static final String BTN_VIEW_EMAIL = "viewemail";
    private static final String BTN_TPL_SELECT = "tplselect";
    private static final String BTN_TPL_MANAGE = "tplmanage";
    private static final String BTN_PRINT_VIEW = "printview";
    //接收人
    private static final String RELATEDER = "relateder";
    private static final String CHANNEL_TYPE = "category";
    private static final String FIELD_SENDER = "sender";
    /**
     * Page-cache key for the chosen mail template id, kept as a string; beforeBindData reads it,
     * so a template chosen in the picker is applied again when the view refreshes.
     */
    private static final String CACHE_TPLID = "tplId";
    /**
     * Cache key for the bill's own attachments, serialized as JSON, so the service is asked for
     * them only once per page.
     */
    private static final String CACHE_ATTACHMENTS_BILL = "billAttachments";

    /**
     * Cache key for the number of successful sends on this page; sendEmail refuses to send once it
     * reaches 3.
     */
    private static final String CACHE_SENDCNT = "sendCnt";

    /**
     * Cache key that is present only while a send is running; itemClick checks it to reject a
     * second send click.
     */
    private static final String CACHE_SENDING = "sending";
    /**
     * Cache key for the index of the recipient grid row last clicked; cellClick writes it, and
     * click and closedCallBack read it to know which row a picker belongs to.
     */
    private static final String CACHE_CURRENT_ROW = "currentRow";
    private static final String PRINT_TPL = "printtpl";

    private final static String FIELD_SEND_PDF = "issendpdf";
    private final static String FIELD_SEND_EXCEL = "issendexcel";
    private final static String FIELD_SEND_BILL = "issendbill";
    private final static String FIELD_ATTACHMENT = "attachment";

    private EmailAppService emailAppService = new EmailAppService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Title and content open the template editor, and the preview button and the two recipient
        // cells open dialogs; click handles all of them.
        addClickListeners("title", "content", BTN_PRINT_VIEW,"relatedername","recipientcontacts");
        addItemClickListeners("toolbar");
        // Row clicks are recorded so that later clicks on the relatedername or recipientcontacts
        // cell can be tied to a row.
        EntryGrid entryGrid = getControl("recipiententry");
        entryGrid.addCellClickListener(this);
        AttachmentPanel attachmentPanel = getControl(FIELD_ATTACHMENT);
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //发件人
        ComboEdit sender = this.getControl(FIELD_SENDER);
        // Only enabled email channels are offered; each item shows "fromusername（fromaccount）" and
        // stores the channel number, so a channel with user Sales and account A displays
        // "Sales（A）".
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_channel_email", "id,number,fromaccount,fromusername",
                new QFilter(CHANNEL_TYPE, "=", "email").and("enable", "=", true).toArray());
        List<ComboItem> comboItems = channels.stream().map(item -> new ComboItem(new LocaleString(String.format("%1$s（%2$s）",
                        item.getString("fromusername"), item.getString("fromaccount"))), item.getString("number")))
                .collect(Collectors.toList());
        sender.setComboItems(comboItems);

        //打印模板
        ComboEdit printEdit = this.getControl(PRINT_TPL);
        IPrintTemplateService service = PrintTemplateServiceFactory.getService();
        // Combo values are print template ids; getPrintParam and sendEmail later pass the selected
        // id on unchanged.
        List<TemplateInfo> templates = service.getTemplates(getFormNumber(), true, true);
        List<ComboItem> items = templates.stream().map(item -> new ComboItem(new LocaleString(item.getName()), item.getId())).collect(Collectors.toList());
        printEdit.setComboItems(items);

        //邮件模板
        Long tplId;
        // A cached id takes precedence over the user's default, so a template chosen through
        // tplselect survives the updateView that closedCallBack triggers.
        String tplIdStr = this.getPageCache().get(CACHE_TPLID);
        if (StringUtils.isNotEmpty(tplIdStr)) {
            tplId = Long.valueOf(tplIdStr);
        } else {
            tplId = emailAppService.getDefaultTplId(getFormNumber(), RequestContext.get().getCurrUserId());
        }
        // Null or 0 means no template applies, and the form keeps its empty defaults.
        if (tplId != null && tplId != 0) {
            this.getPageCache().put(CACHE_TPLID, tplId + "");
            //按模板初始化发件人、收件人、内容和附件
            initTpl(tplId);
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String itemKey = e.getItemKey();
        if (BTN_SEND_EMAIL.equals(itemKey)) {
            // While the flag is in the cache, another send click only shows a tip; the flag is
            // removed after sendEmail returns, whether it sent, stopped at a validation or threw.
            String sending = this.getPageCache().get(CACHE_SENDING);
            if (sending != null) {
                this.getView().showTipNotification(ResManager.loadKDString("邮箱发送中，请勿重复重复操作。",
                        "SendEmailFormPlugin_0", "bos-dms-formplugin"));
                return;
            }
            this.getPageCache().put(CACHE_SENDING, Boolean.TRUE.toString());
            try {
                sendEmail();
            } finally {
                this.getPageCache().remove(CACHE_SENDING);
            }
        } else if (BTN_VIEW_EMAIL.equals(itemKey)) {
            showEmailView();
        } else if (BTN_TPL_SELECT.equals(itemKey)) {
            // Single-select list of email templates, narrowed by getEmailQFilter; the chosen row
            // returns in closedCallBack under the tplselect action id.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("msg_template_email", false);
            showListForm.getListFilterParameter().getQFilters().add(getEmailQFilter());
            showListForm.setCloseCallBack(new CloseCallBack(this, BTN_TPL_SELECT));
            this.getView().showForm(showListForm);
        } else if (BTN_TPL_MANAGE.equals(itemKey)) {
            // The management list opens without a close callback and with the rights check turned
            // off; the entity and the channel are handed to the list as custom parameters.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("msg_template_email", false, 0, false);
            showListForm.setHasRight(false);
            showListForm.setShowTitle(true);
            showListForm.setAppId("dms");
            showListForm.getListFilterParameter().getQFilters().add(getEmailQFilter());
            showListForm.setCustomParam("msgentity", getFormNumber());
            showListForm.setCustomParam(CHANNEL_TYPE, "email");
            showListForm.setCaption(ResManager.loadKDString("邮件模板管理", "SendEmailFormPlugin_1", "bos-dms-formplugin"));
            this.getView().showForm(showListForm);
        }
    }


    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("title".equals(key) || "content".equals(key)) {
            // Both fields open the same editor; the clicked key is passed along so the editor
            // knows which part was targeted.
            showMsgTplEdit(key);
        } else if (BTN_PRINT_VIEW.equals(key)) {
            String fileType = (String) this.getModel().getValue("filetype");
            String printTpl = (String) this.getModel().getValue(PRINT_TPL);
            // A preview needs both an attachment file type and a print template.
            if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(printTpl)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择附件类型和套打模板。",
                        "SendEmailFormPlugin_2", "bos-dms-formplugin"));
                return;
            }
            String formNumber = this.getFormNumber();
            Map<String, String> labels = new HashMap<>(4);
            labels.put("formNumber", formNumber != null ? formNumber : "");
            labels.put("fileType", fileType);
            labels.put("printTplId", printTpl);
            try {
                // The preview runs inside an observation record labelled with form, file type and
                // template, with a 5000 ms cost threshold; try-with-resources closes the record
                // even if the preview throws.
                try (ObserveRecord record = ObserveReporter.startRecord("dms",
                        formNumber != null ? formNumber : "", "bos_dms_print_preview",
                        null, labels)) {
                    if (record != null) {
                        record.setCostThreshold(5000L);
                    }
                    logger.info("[bos_dms_print_preview] startRecord() invoked, formNumber={}, labels={}",
                            formNumber != null ? formNumber : "", labels);
                    PrintParam printParam = getPrintParam();
                    // Any filetype containing "pdf" previews as PDF and every other value as xls,
                    // so "xlsbill" gives an xls preview.
                    MailHelper.preView(getView(), printParam, fileType.contains("pdf") ? "pdf" : "xls");
                }
            } catch (Exception ex) {
                // Failures from the preview or the observation record appear as a tip instead of
                // propagating.
                getView().showTipNotification(ex.getMessage());
            }
        }
        // This part runs on every click, not only on recipient cells; it depends on the row cached
        // by cellClick and does nothing before a row has been clicked.
        int clickRow = -1;
        String rowStr = getPageCache().get(CACHE_CURRENT_ROW);
        if (StringUtils.isNotEmpty(rowStr)) {
            clickRow = Integer.parseInt(rowStr);
        }
        if (clickRow >= 0) {
            String recipientType = (String) this.getModel().getValue("recipientype", clickRow);
            // Rows with no type or of type customize have no lookup, so their values are typed in
            // by hand.
            if (StringUtils.isEmpty(recipientType) || "customize".equals(recipientType)) {
                return;
            }
            if ("relatedername".equals(key)) {
                // Candidates for the related party are looked up from the bill by recipient type
                // and shown in the picker; the choice returns in closedCallBack under the same
                // key.
                List<Recipient> recipientByBdType = emailAppService.getRecipientByBdType(getFormNumber(), getBillId(), recipientType);
                showRecipient(key, recipientByBdType);
            } else if ("recipientcontacts".equals(key)) {
                // For bos_user rows the contacts picker is not offered.
                if ("bos_user".equals(recipientType)) {
                    return;
                }
                Long relatederId = (Long) this.getModel().getValue("relatederid", clickRow);
                String relatederName = (String) this.getModel().getValue("relatedername", clickRow);

                // Looking up contacts needs a related party already chosen, so an id of 0 or an
                // empty name stops here.
                if (relatederId == 0  || StringUtils.isEmpty(relatederName)) {
                    return;
                }
                List<Tuple<String, String>> contacts = emailAppService.getContacts(recipientType, relatederId);
                showRecipient(key, contacts);
            }
        }
    }

    private PrintParam getPrintParam() {
        PrintParam printParam = new PrintParam();
        // Only the single bill being mailed is printed; the page id of this view is passed along
        // with the entity and the app.
        printParam.setPkIds(Collections.singletonList(getBillId()));
        printParam.setAppNumber(this.getView().getFormShowParameter().getAppId());
        printParam.setEntityNumber(this.getFormNumber());
        String printTpl = (String) this.getModel().getValue(PRINT_TPL);
        printParam.setTplId(printTpl);
        printParam.setPageId(getView().getPageId());
        return printParam;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Changing a row's recipient type invalidates the party and addresses chosen for the old
        // type, so all four are reset; the text fields get a single space rather than null.
        if ("recipientype".equals(name)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                String newValue = (String) changeData.getNewValue();
                String oldValue = (String) changeData.getOldValue();
                if(newValue== oldValue){return;}
                this.getModel().setValue("relatederid", 0L, rowIndex);
                this.getModel().setValue("relatedername", " ", rowIndex);
                this.getModel().setValue("recipientcontacts", " ", rowIndex);
                this.getModel().setValue("recipientemail", " ", rowIndex);
            }
        } else if (FIELD_SEND_PDF.equals(name) || FIELD_SEND_EXCEL.equals(name)) {
            // Only the first change is read, since these checkboxes sit on the header, not in a
            // grid.
            ChangeData changeData = e.getChangeSet()[0];
            boolean newValue = (Boolean) changeData.getNewValue();
            String fileType = FIELD_SEND_PDF.equals(name) ? "pdf" : "xls";
            String fileTypeValue = (String) this.getModel().getValue("filetype");
            // A null file type becomes empty so that replace and contains can run on it.
            fileTypeValue = fileTypeValue == null ? "" : fileTypeValue;
            // PDF and Excel exclude each other: ticking PDF on "xlsbill" removes "xls" to give
            // "bill", appends "pdf" to give "billpdf" and unticks Excel; that untick then only
            // removes an "xls" that is already gone.
            if (newValue) {
                if (FIELD_SEND_PDF.equals(name))
                    fileTypeValue = fileTypeValue.replace("xls", "");
                else if (FIELD_SEND_EXCEL.equals(name))
                    fileTypeValue = fileTypeValue.replace("pdf", "");
                if (!fileTypeValue.contains(fileType))
                    fileTypeValue += fileType;
                if (FIELD_SEND_PDF.equals(name))
                    this.getModel().setValue(FIELD_SEND_EXCEL, false);
                else if (FIELD_SEND_EXCEL.equals(name))
                    this.getModel().setValue(FIELD_SEND_PDF, false);
            } else {
                // Unticking removes only this checkbox's own token, so "billpdf" becomes "bill".
                fileTypeValue = fileTypeValue.replace(fileType, "");
            }
            this.getModel().setValue("filetype", fileTypeValue);

        } else if (FIELD_SEND_BILL.equals(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            boolean newValue = (Boolean) changeData.getNewValue();
            // Ticking the bill checkbox merges the bill's attachments into the panel, skipping
            // entries already there by attPkId; unticking removes each of them. If the bill has
            // none, nothing changes.
            List<Map<String, Object>> attachments = getBillAttachments();
            if (CollectionUtils.isEmpty(attachments)) {
                return;
            }
            AttachmentPanel attachmentPanel = this.getControl(FIELD_ATTACHMENT);
            attachmentPanel.addUploadListener(this);
            if (newValue) {
                //合并2边附件
                addAttachment(attachmentPanel,attachments);
            } else {
                //删除单据附件
                attachments.forEach(item -> {
                    attachmentPanel.remove(item);
                });
            }
            // Redraws the panel so the client shows the added or removed files.
            this.getView().updateView(FIELD_ATTACHMENT);
        }
    }

    @Override
    public void cellClick(CellClickEvent e) {
        // Only the row index is kept; the handlers for later field clicks and dialog closes read
        // it from the cache.
        this.getPageCache().put(CACHE_CURRENT_ROW,e.getRow()+"");
    }

    @Override
    public void cellDoubleClick(CellClickEvent e) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A dialog closed without a choice returns null and changes nothing.
        if (e.getReturnData() == null) {
            return;
        }
        if (BTN_TPL_SELECT.equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
            if (selectedRows != null && selectedRows.size() > 0) {
                // The first selected row's primary key becomes the template id; updateView runs
                // beforeBindData again, and that applies the template through initTpl.
                Long tplId = (Long) selectedRows.get(0).getPrimaryKeyValue();
                this.getPageCache().put(CACHE_TPLID, tplId + "");
                this.getView().updateView();
            }
        }else if(RELATEDER.equals(actionId)){
            // The row comes from the cache key named RELATEDER, and only the first comma-separated
            // part of the returned string is stored in that row.
            String rowStr = getPageCache().get(RELATEDER);
            int row = Integer.parseInt(rowStr);
            String returnData = (String) e.getReturnData();
            String[] split = returnData.split(",");
            this.getModel().setValue(RELATEDER, split[0],row);
        } else if ("msgtemplate".equals(actionId)) {
            // The editor returns per-language maps under emailTitle, emailContent and
            // emailDesenscontent, or under the plain keys title, content and desenscontent;
            // emailFlag records which form arrived so getMsgTemplate writes keys of the same form.
            String content = SerializationUtils.toJsonString(e.getReturnData());
            LocaleString emptyTemplate = new LocaleString();
            boolean emailFlag = false;
            JSONObject jsonObject = JSONObject.parseObject(content);
            JSONObject titleObj = new JSONObject();
            JSONObject contentObj = new JSONObject();
            JSONObject desensContentObj=new JSONObject();
            if (null != jsonObject) {
                if (jsonObject.containsKey("emailTitle") || jsonObject.containsKey("emailContent")) {
                    emailFlag = true;
                    contentObj = jsonObject.getJSONObject("emailContent");
                    titleObj = jsonObject.getJSONObject("emailTitle");
                    desensContentObj=jsonObject.getJSONObject("emailDesenscontent");

                } else {
                    contentObj = jsonObject.getJSONObject("content");
                    titleObj = jsonObject.getJSONObject("title");
                    desensContentObj=jsonObject.getJSONObject("desenscontent");
                }
            }
            // The three calls fold title, content and desensitized content into one locale string
            // whose value for each language is a JSON object, such as
            // {"emailTitle":…,"emailContent":…} when emailFlag is set.
            ILocaleString msgTemplate = getMsgTemplate(emptyTemplate, titleObj, emailFlag, "title");
            msgTemplate = getMsgTemplate(msgTemplate, contentObj, emailFlag, "content");
            //增加脱敏内容记录
            msgTemplate = getMsgTemplate(msgTemplate, desensContentObj, emailFlag, "desenscontent");
            this.getModel().setValue("msgtemplate", msgTemplate);
            // The visible title and content fields hold only the text for the current language.
            String lang = getLang();
            this.getModel().setValue("title", titleObj != null ? titleObj.getString(lang) : "");
            this.getModel().setValue("content", contentObj != null ? contentObj.getString(lang) : "");
        } else if("relatedername".equals(actionId)||"recipientcontacts".equals(actionId)){
            String rowStr = getPageCache().get(CACHE_CURRENT_ROW);
            int row = Integer.parseInt(rowStr);
            // The picker returns a serialized Recipient; relatedername also sets the party id and
            // name, and both keys update the contacts and email of the row cached by cellClick.
            Recipient recipient = JSONObject.parseObject((String) e.getReturnData(), Recipient.class);
            if("relatedername".equals(actionId)) {
                this.getModel().setValue("relatederid", recipient.getRecipientId(), row);
                this.getModel().setValue("relatedername", recipient.getRecipientName(), row);
            }
            this.getModel().setValue("recipientcontacts", recipient.getContacts(), row);
            this.getModel().setValue("recipientemail", recipient.getEmail(), row);
        }
    }

    private String getLang() {
        // A language set on the page as dmsLang wins; otherwise the name of the session language
        // is used.
        String dmsLang = this.getView().getPageCache().get("dmsLang");
        if (dmsLang == null) {
            dmsLang = Lang.get().name();
        }
        return dmsLang;
    }

    private void sendEmail() {
        // Only successful sends are counted, at the end of this method: with "2" cached a send is
        // allowed, success stores "3", and the next click is refused until the page is reopened.
        String sendCntStr = this.getPageCache().get(CACHE_SENDCNT);
        int sendCnt = 0;
        if (sendCntStr != null) {
            sendCnt = Integer.parseInt(sendCntStr);
            if (sendCnt >= 3) {
                this.getView().showTipNotification(ResManager.loadKDString("当前页面已达发送上限，如需继续发送请关闭当前页面重新打开。",
                        "SendEmailFormPlugin_3", "bos-dms-formplugin"));
                return;
            }
        }
        SendEmailInfo emailInfo = new SendEmailInfo();
        //业务基本信息
        String formNumber = this.getFormNumber();
        String appNumber = this.getView().getFormShowParameter().getAppId();
        emailInfo.setForm(formNumber);
        emailInfo.setBillId(getBillId());
        //邮件模板
        emailInfo.setMsgTpl((ILocaleString) this.getModel().getValue("msgtemplate"));
        String currentTitle = (String) this.getModel().getValue("title");
        String currentContent = (String) this.getModel().getValue("content");
        // A null title or content becomes empty, and an empty one then blocks the send with a tip.
        emailInfo.setTitle(currentTitle != null ? currentTitle : "");
        emailInfo.setContent(currentContent != null ? currentContent : "");
        if (StringUtils.isEmpty(emailInfo.getTitle())) {
            this.getView().showTipNotification(ResManager.loadKDString("邮件主题不能为空。",
                    "SendEmailFormPlugin_12", "bos-dms-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(emailInfo.getContent())) {
            this.getView().showTipNotification(ResManager.loadKDString("邮件正文不能为空。",
                    "SendEmailFormPlugin_13", "bos-dms-formplugin"));
            return;
        }
        //发件人
        String channelNumber = (String) this.getModel().getValue(FIELD_SENDER);
        emailInfo.setChannelNumber(channelNumber);
        //语言
        emailInfo.setLang(this.getLang());
        //收件人
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("recipiententry");
        // Each grid row becomes a Recipient carrying only sending mode, contacts and email; the
        // row's type and party id are not passed on.
        List<Recipient> recipients = entryEntity.stream().map(item -> {
            Recipient recipient = new Recipient();
            recipient.setModel(item.getString("sendingmode"));
            recipient.setContacts(item.getString("recipientcontacts"));
            recipient.setEmail(item.getString("recipientemail"));
            return recipient;
        }).collect(Collectors.toList());
        emailInfo.setRecipients(recipients);
        // The first row with a missing or malformed address stops the whole send, and the tip
        // names the bad address.
        for (Recipient recipient : recipients) {
            if (StringUtils.isEmpty(recipient.getEmail())) {
                this.getView().showTipNotification(ResManager.loadKDString("未设置收件人邮箱",
                        "SendEmailFormPlugin_11", "bos-dms-formplugin"));
                return;
            } else if (!recipient.getEmail().matches("^[\\w.+-]+@[\\w.-]+\\.[a-zA-Z]{2,}$")) {
                this.getView().showTipNotification(ResManager.loadKDString("邮箱格式不正确。",
                        "SendEmailFormPlugin_4", "bos-dms-formplugin") + recipient.getEmail());
                return;
            }
        }
        //附件
        MessageAttachment messageAttachment = new MessageAttachment(new ArrayList<>(), new ArrayList<>());
        String fileType = (String) this.getModel().getValue("filetype");
        String printTpl = (String) this.getModel().getValue(PRINT_TPL);
        // A printed attachment is built only when the file type contains xls or pdf, and then a
        // print template is required; a type holding only "bill" skips printing.
        if (StringUtils.isNotEmpty(fileType) && (fileType.contains("xls") || fileType.contains("pdf"))) {
            if (StringUtils.isEmpty(printTpl)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择套打模板。",
                        "SendEmailFormPlugin_5", "bos-dms-formplugin"));
                return;
            } else {
                try {
                    PrintEntityService printEntityService = new PrintEntityService();
                    messageAttachment = printEntityService.getPrintAttach(formNumber, getBillId(), fileType, printTpl);
                } catch (Exception ex) {
                    getView().showTipNotification(ex.getMessage());
                    return;
                }
            }
        }

        Boolean isSendBill = (Boolean) this.getModel().getValue(FIELD_SEND_BILL);
        // The bill's files are not added here; they are already in the panel, merged by
        // propertyChanged or initTpl, and this check only refuses a send that asks for bill files
        // when the bill has none.
        if (isSendBill) {
            List<Map<String, Object>> billAttachments = getBillAttachments();
            if (CollectionUtils.isEmpty(billAttachments)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据附件为空，请确认后再发送。",
                        "SendEmailFormPlugin_6", "bos-dms-formplugin"));

                return;
            }
        }
        List<Map<String, Object>> attachmentDatas = ((AttachmentPanel) this.getControl(FIELD_ATTACHMENT)).getAttachmentData();
        // Whatever the panel now holds, uploaded or merged, is added to the printed attachment, if
        // any, to form the final attachment set.
        messageAttachment = emailAppService.fullMsgAttachmentFiles(attachmentDatas, messageAttachment);
        emailInfo.setAttachment(messageAttachment);
        OperationResult operationResult = emailAppService.sendEmail(emailInfo);
        //日志记录
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setStatus(operationResult.isSuccess() ? "1" : "0");
        appLogInfo.setBizAppID(appNumber);
        appLogInfo.setBizObjID(formNumber);
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setOpName(ResManager.loadKDString("发送邮件", "SendEmailFormPlugin_7", "bos-dms-formplugin"));
        appLogInfo.setOpDescription(operationResult.getMessage());
        logService.addLog(appLogInfo);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(operationResult.getMessage());
            // The counter is raised only after a successful send, so failed attempts do not use up
            // the page's three sends.
            this.getPageCache().put(CACHE_SENDCNT, String.valueOf(++sendCnt));
        } else {
            this.getView().showTipNotification(operationResult.getMessage());
        }
    }

    private void showRecipient(String key, List dataList) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("dms_emailrecipient");
        // The list goes to the dialog as JSON under the same key that becomes the callback action
        // id, so closedCallBack knows which cell to fill.
        showParameter.setCustomParam(key, JSONObject.toJSONString(dataList));
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showMsgTplEdit(String key) {
        //邮件模板
        ILocaleString msgtemplate = (ILocaleString) this.getModel().getValue("msgtemplate");
        // The stored template is a locale string whose value for each language is a JSON object;
        // below it is split into four locale strings for the editor, keyed by language.
        String msgtemplateValue = SerializationUtils.toJsonString(msgtemplate);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wf_emailcontent_email");
        parameter.setCaption(ResManager.loadKDString("模板内容", "SendEmailFormPlugin_8", "bos-dms-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", getFormNumber());
        parameter.setCustomParam("FROM", "task");
        parameter.setCustomParam("channel", "");
        JSONObject jbObject = new JSONObject();
        LocaleString title = new LocaleString();
        LocaleString content = new LocaleString();
        //增加脱敏内容相关记录
        LocaleString isDesensFlag = new LocaleString();
        LocaleString desensContent = new LocaleString();

        JSONObject mObject = JSONObject.parseObject(msgtemplateValue);
        for (Map.Entry<String, Object> entry : mObject.entrySet()) {
            Object value = entry.getValue();
            // Each language's value is parsed as a JSON object, and languages that do not parse to
            // an object are skipped.
            JSONObject con = JSONObject.parseObject(value.toString());
            if (null != con) {
                String emailContent = con.getString("emailContent");
                // Content and title prefer the email-prefixed keys and use the plain keys when
                // those are empty.
                String contentStr = StringUtils.isNotEmpty(emailContent) ? emailContent : con.getString("content");
                String titleStr = StringUtils.isNotEmpty(con.getString("emailTitle")) ? con.getString("emailTitle") : con.getString("title");
                String isDesens = StringUtils.isNotEmpty(con.getString("emailIsdesens")) ? con.getString("emailIsdesens") : con.getString("isdesens");
                String desensCont= StringUtils.isNotEmpty(con.getString("emailDesenscontent")) ? con.getString("emailDesenscontent") : con.getString("desenscontent");

                content.setItem(entry.getKey(), contentStr);
                title.setItem(entry.getKey(), titleStr);
                isDesensFlag.setItem(entry.getKey(), isDesens);
                desensContent.setItem(entry.getKey(), desensCont);
            }
        }
        jbObject.put("emailTitle", title);
        jbObject.put("emailContent", content);
        jbObject.put("emailIsdesens", isDesensFlag);
        jbObject.put("emailDesenscontent", desensContent);
        // The editor gets the four parts as one JSON value, plus the clicked field key and the
        // language to edit; its result comes back under the msgtemplate action id.
        parameter.setCustomParam("value", String.valueOf(jbObject));
        parameter.setCustomParam("dmsKey", key);
        parameter.setCustomParam("dmsLang", getLang());
        parameter.setCloseCallBack(new CloseCallBack(this, "msgtemplate"));
        this.getView().showForm(parameter);
    }

    private void showEmailView() {
        String currentTitle = (String) this.getModel().getValue("title");
        String currentContent = (String) this.getModel().getValue("content");
        String parsedTitle = currentTitle;
        String parsedContent = currentContent;
        // Placeholders in title and content are resolved against the bill; a null result keeps the
        // raw text, and a parsing exception is logged while the raw text is still shown.
        try {
            String resolved = emailAppService.parseTplContent(getBillId(), getFormNumber(), getLang(), currentTitle);
            if (resolved != null) {
                parsedTitle = resolved;
            }
            resolved = emailAppService.parseTplContent(getBillId(), getFormNumber(), getLang(), currentContent);
            if (resolved != null) {
                parsedContent = resolved;
            }
        } catch (Exception e) {
            logger.error("解析邮件占位符失败, formNumber={}, billId={}", getFormNumber(), getBillId(), e);
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("dms_emailview");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("title", parsedTitle != null ? parsedTitle : "");
        formShowParameter.setCustomParam("content", parsedContent != null ? parsedContent : "");
        this.getView().showForm(formShowParameter);
    }

    /**
     * For each language with non-blank text, loads that language's existing JSON from msgTemplate,
     * or starts a new object, and stores the text under key or, with emailFlag, under "email" plus
     * key capitalized ("content" becomes "emailContent"). It changes and returns the same
     * instance, so successive calls accumulate parts, and blank values leave a language untouched.
     */
    private ILocaleString getMsgTemplate(ILocaleString msgTemplate, JSONObject obj, boolean emailFlag, String key) {

        if (null != obj) {
            Iterator<Map.Entry<String, Object>> iterator = obj.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entry.getValue())) {
                    JSONObject jsonObj = new JSONObject();
                    String langValue = msgTemplate.getItem(entry.getKey());
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(langValue)) {
                        jsonObj = JSONObject.parseObject(langValue);
                    }
                    if (emailFlag) {
                        jsonObj.put("email" + Character.toUpperCase(key.charAt(0)) + key.substring(1), entry.getValue());
                    } else {
                        jsonObj.put(key, entry.getValue());
                    }
                    msgTemplate.setItem(entry.getKey(), jsonObj.toString());
                }
            }
        }
        return msgTemplate;
    }

    private String getFormNumber() {
        // The target entity comes from the entityId custom parameter, and "sm_salorder" is used
        // when that parameter is absent.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        if (entityId == null) {
            entityId = "sm_salorder";
        }
        return entityId;
    }

    private Object getBillId() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
        // The id parameter may be a single value or a list; for a list only its first element is
        // used.
        if (customParam instanceof List) {
            return ((List<?>) customParam).get(0);
        }
        return customParam;
    }

    private QFilter getEmailQFilter() {
        String formNumber = this.getFormNumber();
        // Unlike the sender combo, this lists every email-category channel, enabled or not, and
        // templates are then limited to this entity and the BillEmail message type.
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_channel_email", "id,number",
                new QFilter(CHANNEL_TYPE, "=", "email").toArray());
        List<String> channelNums = channels.stream().map(channel -> channel.getString("number")).collect(Collectors.toList());
        return new QFilter("msgchannel", "in", channelNums).and("msgentity", "=", formNumber)
                .and("msgtype", "=", "BillEmail");
    }

    private void initTpl(Long tplId) {
        String formNumber = getFormNumber();
        Object billId = getBillId();
        Map<String, String> labels = new HashMap<>(4);
        labels.put("formNumber", formNumber != null ? formNumber : "");
        labels.put("tplId", tplId != null ? String.valueOf(tplId) : "");
        // Applying the template is wrapped in an observation record with a 2000 ms threshold,
        // closed by try-with-resources.
        try (ObserveRecord record = ObserveReporter.startRecord("dms",
                formNumber != null ? formNumber : "", "bos_dms_tpl_switch",
                null, labels)) {
            if (record != null) {
                record.setCostThreshold(2000L);
            }
            logger.info("[bos_dms_tpl_switch] startRecord() invoked, formNumber={}, labels={}",
                    formNumber != null ? formNumber : "", labels);
            SendEmailInfo sendEmailInfo = emailAppService.getSendEmailInfo(formNumber, billId, tplId);
            // A missing sender address only raises a tip; the rest of the template is still
            // applied. For the senderfield type the tip names the user's username, or is blank if
            // there is no user.
            if (StringUtils.isEmpty(sendEmailInfo.getSenderEmail())) {
                SenderType senderType = sendEmailInfo.getSenderType();
                if ("senderfield".equals(senderType.getType())) {
                    String username = senderType.getUser() == null ? "" : senderType.getUser().getString("username");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请%1s在个人头像-设置-账号信息-邮件配置中设置发件人信息。", "SendEmailFormPlugin_9", "bos-dms-formplugin"), username));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请设置发件人。", "SendEmailFormPlugin_10", "bos-dms-formplugin"));
                }
            }
            this.getModel().setValue(FIELD_SENDER, sendEmailInfo.getChannelNumber());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("recipiententry");
            // Existing recipient rows are dropped and rebuilt from the template; updateEntryCache
            // then hands the directly edited collection back to the model.
            entryEntity.clear();
            for (Recipient recipient : sendEmailInfo.getRecipients()) {
                DynamicObject dynamicObject = entryEntity.addNew();
                dynamicObject.set("sendingmode", recipient.getModel());
                dynamicObject.set("recipientype", recipient.getType());
                dynamicObject.set("relatederid", recipient.getRecipientId());
                dynamicObject.set("relatedername", recipient.getRecipientName());
                dynamicObject.set("recipientcontacts", recipient.getContacts());
                dynamicObject.set("recipientemail", recipient.getEmail());
            }
            this.getModel().updateEntryCache(entryEntity);
            //邮件模板
            ILocaleString msgTpl = sendEmailInfo.getMsgTpl();
            // The template value for the current language is JSON that prefers the plain title and
            // content keys over the email-prefixed ones; if it is empty for this language, title,
            // content and msgtemplate are left as they were.
            String localeValue = msgTpl.get(this.getLang());
            if (StringUtils.isNotEmpty(localeValue)) {
                Map<String, Object> map = SerializationUtils.fromJsonString(localeValue, Map.class);
                String title = (String) (map.containsKey("title") ? map.get("title") : map.get("emailTitle"));
                String content = (String) (map.containsKey("content") ? map.get("content") : map.get("emailContent"));
                this.getModel().setValue("title", title);
                this.getModel().setValue("content", content);
                this.getModel().setValue("msgtemplate", msgTpl);
            }
            String fileType = sendEmailInfo.getFileType();
            // Each token in the file type ticks its checkbox, and "bill" also merges the bill's
            // attachments into the panel right away.
            if (StringUtils.isNotEmpty(fileType)) {
                if (fileType.contains("pdf"))
                    this.getModel().setValue(FIELD_SEND_PDF, true);
                if (fileType.contains("xls"))
                    this.getModel().setValue(FIELD_SEND_EXCEL, true);
                if (fileType.contains("bill")) {
                    this.getModel().setValue(FIELD_SEND_BILL, true);
                    List<Map<String, Object>> attachments = getBillAttachments();
                    AttachmentPanel attachmentPanel = this.getControl(FIELD_ATTACHMENT);
                    addAttachment(attachmentPanel,attachments);
                }
            }
            // The file type from the service is written after the checkbox updates, so it is the
            // value that stays.
            this.getModel().setValue("filetype", fileType);
            this.getModel().setValue(PRINT_TPL, sendEmailInfo.getPrintTplId());
        }
    }

    private List<Map<String, Object>> getBillAttachments() {
        // The list is cached as JSON before it is returned, so callers such as addAttachment may
        // change the returned list without altering the cached copy.
        String attachmentsStr = this.getPageCache().get(CACHE_ATTACHMENTS_BILL);
        List<Map<String, Object>> attachments;
        if (attachmentsStr == null) {
            attachments = emailAppService.getBillAttachmentInfo(getFormNumber(), getBillId());
            this.getPageCache().put(CACHE_ATTACHMENTS_BILL, JSONObject.toJSONString(attachments));
        } else {
            attachments = JSONObject.parseObject(attachmentsStr, new TypeReference<List<Map<String, Object>>>() {
            });
        }
        return attachments;
    }

    private void addAttachment(AttachmentPanel attachmentPanel,List<Map<String, Object>> attachments) {
        // Entries whose attPkId is already in the panel are removed from the given list before
        // upload: with the panel holding 1 and the bill giving 1 and 2, only 2 is uploaded, and an
        // empty remainder uploads nothing.
        if(CollectionUtils.isEmpty(attachments)){return;}
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if(CollectionUtils.isNotEmpty(attachmentData)){
            Set<Object> attPkIds = attachmentData.stream().map(item -> item.get("attPkId")).collect(Collectors.toSet());
            attachments.removeIf(item->attPkIds.contains(item.get("attPkId")));
        }
        if(CollectionUtils.isNotEmpty(attachments))
            attachmentPanel.upload(attachments);
    }
}
