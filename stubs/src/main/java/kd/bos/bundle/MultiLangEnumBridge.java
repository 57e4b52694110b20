// Stand-in for the host platform: the multi-language text of an enum constant (the kd.bos.bundle flavour, the same
// bridge as kd.bos.service's).
package kd.bos.bundle;

public class MultiLangEnumBridge extends kd.bos.service.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
