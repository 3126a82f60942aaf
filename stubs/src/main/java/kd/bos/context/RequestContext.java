// Stand-in for the platform: the current request's user, login IP and client, read from the data file's "context" object.
package kd.bos.context;

import kd.bos.servicehelper.DataStore;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public Long getCurrUserId() {
        return DataStore.context.getLong("currUserId");
    }

    public String getLoginIP() {
        return DataStore.context.getString("loginIP");
    }

    public String getClient() {
        return DataStore.context.getString("client");
    }
}
