/*
 * A mutable holder for one mail, passed from EmailAppService.getSendEmailInfo to sendEmail.
 * getSendEmailInfo fills form, billId, channel number, msgTpl, file type, print template, sender
 * type, sender email and recipients. It leaves title, content, lang and attachment unset, and
 * sendEmail reads all four, so they have to be set in between. form and billId let sendEmail
 * reload the bill to resolve placeholders.
 */
package kd.bos.dms.common.model;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

/**
 * One mail about one bill: the template it comes from, its title and content, the channel it is
 * sent through, its sender and recipients, and its files.
 */
public class SendEmailInfo {
    private String form;
    private Object billId;
    /**
     * Never null when built by getSendEmailInfo, which puts an empty LocaleString in its place.
     */
    private ILocaleString msgTpl;
    /**
     * Holds raw template text with ${field} placeholders; sendEmail resolves it, as it does
     * content.
     */
    private String title;
    private String content;
    private String channelNumber;
    /**
     * The locale used to pick the text of locale-string fields when resolving placeholders.
     */
    private String lang;
    private List<Recipient> recipients;
    /**
     * Parallel name and content lists that sendEmail reads by the same index. It must not be null
     * when sending.
     */
    private MessageAttachment attachment;
    /**
     * Shown to the user only; sendEmail sends from the channel's fromaccount, not from this
     * address.
     */
    private String senderEmail;
    private SenderType senderType;
    private String fileType;
    private String printTplId;

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public ILocaleString getMsgTpl() {
        return msgTpl;
    }

    public void setMsgTpl(ILocaleString msgTpl) {
        this.msgTpl = msgTpl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<Recipient> recipients) {
        this.recipients = recipients;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public SenderType getSenderType() {
        return senderType;
    }

    public void setSenderType(SenderType senderType) {
        this.senderType = senderType;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPrintTplId() {
        return printTplId;
    }

    public void setPrintTplId(String printTplId) {
        this.printTplId = printTplId;
    }
}
