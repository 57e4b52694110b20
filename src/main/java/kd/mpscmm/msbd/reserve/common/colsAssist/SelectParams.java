/*
 * Serializable holder for the JSON field tree that FormUtil passes to the field tree selection
 * page.
 */
package kd.mpscmm.msbd.reserve.common.colsAssist;

import java.io.Serializable;

/**
 * 字段选择页面的参数：可选字段树（JSON）
 */
public class SelectParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jsonTree;

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }
}
