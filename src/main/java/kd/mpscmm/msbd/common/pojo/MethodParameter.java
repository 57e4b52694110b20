/*
 * Mutable bean with string name, type and val properties. The value is kept as text whatever the
 * declared type, so readers must convert it themselves.
 */
package kd.mpscmm.msbd.common.pojo;

/**
 * 自定义参数：名称、类型、值，序列化为 {"name":…,"type":…,"val":…}
 */
public class MethodParameter {

    private String name;

    private String type;

    private String val;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
