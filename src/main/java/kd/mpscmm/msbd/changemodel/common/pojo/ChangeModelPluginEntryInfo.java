/*
 * Describes one plugin row of a change model: whether it is enabled, its type, its class name and
 * extra settings held as a JSON string.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.io.Serializable;

public class ChangeModelPluginEntryInfo implements Serializable {
    private static final long serialVersionUID = 8086472035148984601L;

	/** entryId 唯一标识 */
	private String entryId;
	/** pluginEnable 是否启用 */
	private Boolean pluginEnable;
	/** pluginType 插件类型 */
	private String pluginType;
    /** className 插件类名 */
    private String className;
    /** pluginJson 更多配置详情 */
    private String pluginJson;
    
	/**
	 * Assigns every field once; with no setters, a row's values are fixed at creation.
	 */
	public ChangeModelPluginEntryInfo(String entryId, Boolean pluginEnable, String pluginType, String className, String pluginJson) {
		this.entryId = entryId;
		this.pluginEnable = pluginEnable;
		this.pluginType = pluginType;
		this.className = className;
		this.pluginJson = pluginJson;
	}
}
