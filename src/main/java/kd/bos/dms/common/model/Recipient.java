package kd.bos.dms.common.model;

/**
 * One recipient of a mail: its sending mode (to, cc or bcc) as model, the party's type, id and
 * name, and the contact name and address the mail goes to.
 */
public class Recipient {
    private String model;
    private String type;
    private Long recipientId;
    private String recipientName;
    private String contacts;
    private String email;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
