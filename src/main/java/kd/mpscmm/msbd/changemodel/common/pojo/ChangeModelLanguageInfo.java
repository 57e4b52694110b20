/*
 * Pairs a language ID with its text value; ChangeModelInfo keeps lists of these for multilingual
 * names and condition descriptions.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelLanguageInfo implements Serializable {
    private static final long serialVersionUID = 8856456128147866401L;

	/**
	 * localEId 语言ID
	 */
	private String localEId;
	/** value 语言值 */
	private String value;
    
	public ChangeModelLanguageInfo(String localEId, String value) {
		this.localEId = localEId;
		this.value = value;
	}
}
