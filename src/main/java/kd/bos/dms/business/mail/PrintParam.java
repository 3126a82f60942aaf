/*
 * A plain holder of what to print, with no logic of its own. MailHelper.preView prints only the
 * first id in pkIds with tplId from entityNumber, and names its file after pageId.
 */
package kd.bos.dms.business.mail;

import java.util.List;

/**
 * What to print: the bills' ids, their app and entity, the print template and the page asking.
 */
public class PrintParam {
    /**
     * Only index 0 is read when previewing, so an empty list makes preView fail with an index
     * error.
     */
    private List<Object> pkIds;
    private String appNumber;
    private String entityNumber;
    private String tplId;
    /**
     * Becomes the base name of the preview file in the temporary folder.
     */
    private String pageId;

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
