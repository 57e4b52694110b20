/*
 * Builds the show parameters for the modal field tree selection page, passing the tree JSON in and
 * the chosen fields back through a close callback.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;

/**
 * 页面工具
 */
public class FormUtil {

    /** 字段树选择页面 */
    public static final String COLS_TREE_FORM = "msmod_colstree_select";

    /** 字段树参数名：字段树 JSON */
    public static final String PARAM_JSON_TREE = "jsonTree";

    private FormUtil() {
    }

    /**
     * 准备字段树选择页面（模态），选中的字段通过回调返回
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(COLS_TREE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree JSON travels as a custom parameter named jsonTree, so the page reads it by that
        // name.
        parameter.setCustomParam(PARAM_JSON_TREE, params.getJsonTree());
        // The callback's closed event carries the selection, which ColsTreeUtil.parseReturnData
        // turns into an array.
        parameter.setCloseCallBack(closeCallBack);
        // Only builds the parameter; the caller still shows the form.
        return parameter;
    }
}
