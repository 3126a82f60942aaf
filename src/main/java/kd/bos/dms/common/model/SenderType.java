package kd.bos.dms.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * How a mail template finds its sender: "channel" takes the channel's account, "senderfield" the
 * user that a field of the bill names.
 */
public class SenderType {
    private String type;
    private DynamicObject user;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DynamicObject getUser() {
        return user;
    }

    public void setUser(DynamicObject user) {
        this.user = user;
    }
}
