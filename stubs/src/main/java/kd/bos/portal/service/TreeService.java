// Stand-in for the host platform: the portal's cloud/app tree (see TreeServiceImpl).
package kd.bos.portal.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public interface TreeService {

    TreeNode buildTree(JSONArray nodes);

    void clickCurrentAppNode(IFormView view, String treeKey, TreeNode root, TreeNodeClickListener listener);
}
