/*
 * Adds nothing to the platform bridge; its constructor passes all three arguments unchanged to the
 * parent.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 枚举多语言桥：与平台的多语言桥相同，按资源标识取当前语言的文本
 */
public class MultiLangEnumBridge extends kd.bos.bundle.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
