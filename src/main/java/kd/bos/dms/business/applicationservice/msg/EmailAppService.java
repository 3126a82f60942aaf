/*
 * Builds and sends mails about business bills. getDefaultTplId picks a template id.
 * getSendEmailInfo reads that template and the bill into a SendEmailInfo holding the channel, the
 * sender, the recipients and the print settings. The caller then sets the title, content, lang and
 * attachment, which sendEmail reads. getBillAttachmentInfo and fullMsgAttachmentFiles build the
 * attachment's parallel name and content lists. sendEmail reloads the bill, resolves the ${field}
 * placeholders through parseTplContent and delivers the message over the SMTP server of the
 * channel it looks up by number. Apart from the constant pattern, no state is kept between calls.
 */
package kd.bos.dms.business.applicationservice.msg;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dms.common.model.Recipient;
import kd.bos.dms.common.model.SendEmailInfo;
import kd.bos.dms.common.model.SenderType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;

/**
 * Mail templates, recipients and attachments of business bills, and the sending of their mails
 * through the email channels.
 */
public class EmailAppService {
    /**
     * Group 1 is the field name made of word characters only: "${billno}" yields "billno", while
     * "${bill-no}" does not match and is left in the text as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * The id of the user's default BillEmail template for the entity, or null when there is none.
     */
    public Long getDefaultTplId(String form, Long userId) {
        DynamicObjectCollection tpls = QueryServiceHelper.query("msg_template_email", "id",
                new QFilter("msgentity", "=", form).and("msgtype", "=", "BillEmail").and("isdefault", "=", true)
                        .and("creator", "=", userId).toArray());
        return tpls.isEmpty() ? null : tpls.get(0).getLong("id");
    }

    /**
     * The mail that the template gives for the bill; a recipient row of a lookup type with no party
     * takes the bill's first party of that type.
     */
    public SendEmailInfo getSendEmailInfo(String form, Object billId, Long tplId) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "msg_template_email");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, form);
        SendEmailInfo info = new SendEmailInfo();
        info.setForm(form);
        info.setBillId(billId);
        info.setChannelNumber(tpl.getString("msgchannel"));
        // A template with no msgtemplate value gets an empty LocaleString, so an info built here
        // never carries a null msgTpl.
        ILocaleString msgTpl = (ILocaleString) tpl.get("msgtemplate");
        info.setMsgTpl(msgTpl == null ? new LocaleString() : msgTpl);
        info.setFileType(tpl.getString("filetype"));
        info.setPrintTplId(tpl.getString("printtpl"));
        SenderType senderType = new SenderType();
        senderType.setType(tpl.getString("sendertype"));
        // With "senderfield" the template names a field of the bill that holds a user, and that
        // user's email becomes the sender address. Any other type takes the channel's fromaccount.
        // The address is null when the field is empty or the channel is not found.
        if ("senderfield".equals(senderType.getType())) {
            DynamicObject user = (DynamicObject) bill.get(tpl.getString("senderfield"));
            senderType.setUser(user);
            info.setSenderEmail(user == null ? null : user.getString("email"));
        } else {
            DynamicObject channel = getChannel(info.getChannelNumber());
            info.setSenderEmail(channel == null ? null : channel.getString("fromaccount"));
        }
        info.setSenderType(senderType);
        List<Recipient> recipients = new ArrayList<>();
        // Each recipiententry row becomes one Recipient, kept in row order; the sending mode is
        // stored as model and later picks To, Cc or Bcc.
        for (DynamicObject row : tpl.getDynamicObjectCollection("recipiententry")) {
            Recipient recipient = new Recipient();
            recipient.setModel(row.getString("sendingmode"));
            recipient.setType(row.getString("recipientype"));
            recipient.setRecipientId(row.getLong("relatederid"));
            recipient.setRecipientName(row.getString("relatedername"));
            recipient.setContacts(row.getString("recipientcontacts"));
            recipient.setEmail(row.getString("recipientemail"));
            String type = recipient.getType();
            // A row whose type names a lookup entity (not blank and not "customize") but whose
            // party id is 0 is filled from the bill. The first reference field whose entity type
            // equals the row's type supplies the id, name and email, while contacts and the
            // sending mode keep the template's values. For example, a bd_customer row with id 0
            // and a bill field pointing at customer Acme gets Acme's id, name and email. If no
            // field matches, the row stays as the template wrote it.
            if (StringUtils.isNotBlank(type) && !"customize".equals(type) && recipient.getRecipientId() == 0) {
                getRecipientByBdType(bill, type).stream().findFirst().ifPresent(party -> {
                    recipient.setRecipientId(party.getRecipientId());
                    recipient.setRecipientName(party.getRecipientName());
                    recipient.setEmail(party.getEmail());
                });
            }
            recipients.add(recipient);
        }
        info.setRecipients(recipients);
        return info;
    }

    /**
     * One recipient for each field of the bill that refers to a row of the entity type.
     */
    public List<Recipient> getRecipientByBdType(String form, Object billId, String type) {
        return getRecipientByBdType(BusinessDataServiceHelper.loadSingle(billId, form), type);
    }

    private List<Recipient> getRecipientByBdType(DynamicObject bill, String type) {
        List<Recipient> recipients = new ArrayList<>();
        // Properties are checked in the order getProperties returns them. Every one whose value is
        // a row of entity type `type` adds a recipient, so two fields pointing at the same type
        // give two entries, even for the same party. With no match the list is empty.
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            if (bill.get(property.getName()) instanceof DynamicObject party && type.equals(party.getDataEntityType().getName())) {
                Recipient recipient = new Recipient();
                recipient.setType(type);
                recipient.setRecipientId(party.getLong("id"));
                recipient.setRecipientName(party.getString("name"));
                recipient.setEmail(party.getString("email"));
                recipients.add(recipient);
            }
        }
        return recipients;
    }

    /**
     * The party's contacts as name and address.
     */
    public List<Tuple<String, String>> getContacts(String type, Long partyId) {
        // Loads the party by id from entity `type` and turns each row of its contacts collection
        // into a Tuple of name and email, in row order.
        return BusinessDataServiceHelper.loadSingle(partyId, type).getDynamicObjectCollection("contacts").stream()
                .map(contact -> new Tuple<>(contact.getString("name"), contact.getString("email"))).collect(Collectors.toList());
    }

    /**
     * Replaces each ${field} with the bill's value of that field: a reference gives its name, a
     * locale string its text in lang. Unknown fields stay as written.
     */
    public String parseTplContent(Object billId, String form, String lang, String text) {
        return parseTplContent(BusinessDataServiceHelper.loadSingle(billId, form), lang, text);
    }

    private String parseTplContent(DynamicObject bill, String lang, String text) {
        // A null text gives null rather than an empty string.
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder parsed = new StringBuilder();
        // appendReplacement copies the text between matches unchanged and appendTail copies what
        // follows the last one, so only the placeholders change.
        while (matcher.find()) {
            String field = matcher.group(1);
            Object value = bill.get(field);
            // A field the bill lacks keeps the whole match, e.g. "${nope}". A reference gives its
            // name, a locale string its text for lang, and any other value is used as is. A null
            // value becomes "" at the next line. So "Order ${billno}" with billno SO-100 gives
            // "Order SO-100".
            Object replacement = !bill.containsProperty(field) ? matcher.group()
                    : value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                    : value instanceof ILocaleString ? ((ILocaleString) value).get(lang) : value;
            // quoteReplacement keeps a "$" or "\" inside a value literal; without it
            // appendReplacement would read them as group references or escapes.
            matcher.appendReplacement(parsed, Matcher.quoteReplacement(Objects.toString(replacement, "")));
        }
        return matcher.appendTail(parsed).toString();
    }

    /**
     * The bill's own attachments, each with attPkId, name and url.
     */
    public List<Map<String, Object>> getBillAttachmentInfo(String form, Object billId) {
        // Selects the bos_attachment rows stored for this entity and bill id. The keys attPkId,
        // name and url are the ones fullMsgAttachmentFiles reads.
        return QueryServiceHelper.query("bos_attachment", "id,name,url",
                new QFilter("entity", "=", form).and("billid", "=", billId).toArray()).stream().map(row -> {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("attPkId", row.getString("id"));
            attachment.put("name", row.getString("name"));
            attachment.put("url", row.getString("url"));
            return attachment;
        }).collect(Collectors.toList());
    }

    /**
     * Adds each panel file's name and the content read from its url to the attachment.
     */
    public MessageAttachment fullMsgAttachmentFiles(List<Map<String, Object>> panelItems, MessageAttachment attachment) {
        // The url is read as a local file path through Path.of. The content is added before the
        // name, so when a read fails the UncheckedIOException leaves the files already added in
        // step, with no name added for the failing one.
        for (Map<String, Object> item : panelItems) {
            try {
                attachment.getContents().add(Files.readAllBytes(Path.of(String.valueOf(item.get("url")))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            attachment.getNames().add(String.valueOf(item.get("name")));
        }
        return attachment;
    }

    /**
     * Sends the mail through its channel's SMTP server as HTML, with title and content resolved
     * against the bill.
     */
    public OperationResult sendEmail(SendEmailInfo info) {
        OperationResult result = new OperationResult();
        DynamicObject channel = getChannel(info.getChannelNumber());
        // An unknown channel number returns early with a message naming the number, and success is
        // not set.
        if (channel == null) {
            result.setMessage(ResManager.loadKDString("邮件通道不存在：", "EmailAppService_0", "bos-dms-business") + info.getChannelNumber());
            return result;
        }
        String account = channel.getString("fromaccount");
        String password = channel.getString("password");
        Properties props = new Properties();
        props.put("mail.smtp.host", channel.getString("smtphost"));
        props.put("mail.smtp.port", channel.getString("smtpport"));
        props.put("mail.smtp.auth", String.valueOf(StringUtils.isNotBlank(password)));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            // The From address is the channel's account, with fromusername as its UTF-8 display
            // name.
            message.setFrom(new InternetAddress(account, channel.getString("fromusername"), "UTF-8"));
            for (Recipient recipient : info.getRecipients()) {
                // Mode "cc" maps to Cc and "bcc" to Bcc; any other mode, null included, maps to
                // To.
                Message.RecipientType type = "cc".equals(recipient.getModel()) ? Message.RecipientType.CC
                        : "bcc".equals(recipient.getModel()) ? Message.RecipientType.BCC : Message.RecipientType.TO;
                String contacts = StringUtils.isNotBlank(recipient.getContacts()) ? recipient.getContacts() : null;
                message.addRecipient(type, new InternetAddress(recipient.getEmail(), contacts, "UTF-8"));
            }
            // The bill is loaded once here and serves both title and content; the info holds the
            // raw placeholder text until this point.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(info.getBillId(), info.getForm());
            message.setSubject(parseTplContent(bill, info.getLang(), info.getTitle()), "UTF-8");
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            // The HTML body is the first part of the multipart, and attachments follow in list
            // order.
            body.setContent(parseTplContent(bill, info.getLang(), info.getContent()), "text/html;charset=UTF-8");
            multipart.addBodyPart(body);
            // The attachment must be set. Names and contents are read at the same index i and the
            // loop is bounded by the names list, so both lists must be the same length and in the
            // same order.
            MessageAttachment attachment = info.getAttachment();
            for (int i = 0; i < attachment.getNames().size(); i++) {
                MimeBodyPart file = new MimeBodyPart();
                // Each file is sent as application/octet-stream, whatever its name.
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getContents().get(i), "application/octet-stream")));
                file.setFileName(attachment.getNames().get(i));
                multipart.addBodyPart(file);
            }
            message.setContent(multipart);
            if (StringUtils.isNotBlank(password)) {
                Transport.send(message, account, password);
            } else {
                Transport.send(message);
            }
            // Success is set only after Transport.send returns without throwing.
            result.setSuccess(true);
            result.setMessage(ResManager.loadKDString("邮件发送成功。", "EmailAppService_1", "bos-dms-business"));
        } catch (MessagingException | IOException e) {
            // The IOException comes from encoding the display names. Runtime exceptions are not
            // caught here and propagate to the caller.
            result.setMessage(ResManager.loadKDString("邮件发送失败：", "EmailAppService_2", "bos-dms-business") + e.getMessage());
        }
        return result;
    }

    private DynamicObject getChannel(String number) {
        // The first row for the number is used, and null is returned when there is none; both
        // getSendEmailInfo and sendEmail rely on this null.
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_channel_email",
                "number,fromaccount,fromusername,smtphost,smtpport,password", new QFilter("number", "=", number).toArray());
        return channels.isEmpty() ? null : channels.get(0);
    }
}
