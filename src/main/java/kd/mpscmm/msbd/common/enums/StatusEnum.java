/*
 * Maps the three bill states to the single-letter codes A, B and C, each with a display name
 * loaded in the current language through its bridge.
 */
package kd.mpscmm.msbd.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据状态枚举类
 */
@SdkDeprecated
public enum StatusEnum {

    SAVE(new MultiLangEnumBridge("保存", "StatusEnum_1", "mpscmm-msbd-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "StatusEnum_2", "mpscmm-msbd-common"), "B"),
    AUDIT(new MultiLangEnumBridge("已审核", "StatusEnum_3", "mpscmm-msbd-common"), "C");

    private MultiLangEnumBridge bridge = null;

	private String value;

	StatusEnum(MultiLangEnumBridge bridge, String value){
		this.bridge = bridge;
		this.value = value;
	}

	public String getName(){
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the display name of the first status whose code equals the value, or null when none
	 * matches, including a null value.
	 */
	public static String getName(String value){
		String name = null;
		for(StatusEnum status: StatusEnum.values()){
			if(status.getValue().equals(value)){
				name = status.getName();
				break;
			}
		}
		return name;
	}
}
