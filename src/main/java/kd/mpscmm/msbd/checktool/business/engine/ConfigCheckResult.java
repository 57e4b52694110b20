/*
 * Holds the outcome for one checked object: its display name, a result level and an optional error
 * message.
 */
package kd.mpscmm.msbd.checktool.business.engine;

import java.io.Serializable;

import kd.mpscmm.msbd.checktool.common.enums.CheckResultEnum;

public class ConfigCheckResult implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    String objName;
    /**
     * Starts as FAIL, so a result whose level is never set is recorded by afterItemCheck as a
     * failure.
     */
    CheckResultEnum checkResult = CheckResultEnum.FAIL;
    String errMsg;

    public ConfigCheckResult(String objName) {
        this.objName = objName;
    }
    public ConfigCheckResult() {
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public CheckResultEnum getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResultEnum checkResult) {
        this.checkResult = checkResult;
    }

    /**
     * Takes the enum constant name; Enum.valueOf throws on an unknown name or on null.
     */
    public void setCheckResult(String checkResult) {
        this.checkResult = CheckResultEnum.valueOf(checkResult);
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
