/*
 * Builds localized messages for the algorithm model; notConfigProp inserts the given field key
 * into the text saying it is not mapped.
 */
package kd.mpscmm.msbd.algorithm.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 算法模型的提示信息
 */
public class ModelLang {

	public static String notConfigProp(String prop) {
		return String.format(ResManager.loadKDString("字段%s没有配置到算法模型映射中。", "ModelLang_0", "mpscmm-msbd-algorithm"), prop);
	}
}
