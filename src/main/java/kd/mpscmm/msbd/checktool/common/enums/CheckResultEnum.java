/*
 * Wraps the three check outcome codes (success, fail, warning) as enum constants; getType returns
 * the matching string constant shared with the check item constants.
 */
package kd.mpscmm.msbd.checktool.common.enums;

import kd.mpscmm.msbd.checktool.common.consts.ConfigCheckItemConstants;

public enum CheckResultEnum {

    /**
     * 通过
     */
    SUCCESS(ConfigCheckItemConstants.SUCCESS),
    /**
     * 未通过
     */
    FAIL(ConfigCheckItemConstants.FAIL),

    /**
     * 警告
     */
    WARNING(ConfigCheckItemConstants.WARNING);

    private String type;

    CheckResultEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
