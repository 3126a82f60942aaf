package kd.bos.dms.common.constant.email;

/**
 * Marks a plug-in that works with mail templates.
 */
public interface MsgTemplateConsts {
}
