// Stand-in for the platform: one entry of the application log.
package kd.bos.log.api;

public class AppLogInfo {
    private String status;
    private String bizAppID;
    private String bizObjID;
    private Long userID;
    private String clientIP;
    private String clientType;
    private String opName;
    private String opDescription;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return String.join(" ", bizAppID, bizObjID, opName, "status=" + status, "user=" + userID, clientIP, clientType, opDescription);
    }
}
