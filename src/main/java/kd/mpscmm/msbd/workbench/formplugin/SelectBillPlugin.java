/*
 * Dialog form that lets the user pick one menu entry for a workbench card and returns that choice
 * to the form that opened it. When new data is created, it fills the app tree with the apps the
 * user has permission for and focuses the current app node. Clicking a non-root node in that tree
 * clears the second tree and refills it with that app's permitted menus, keeping only menus whose
 * forms are bill-type. The OK button reads the focused node of both trees and validates them. It
 * then looks up the app number and form id in the metadata cache, returns the four values under
 * the public CACHE_SEL_* keys and closes the dialog. The menu service is built in initialize over
 * the page cache, so later handlers depend on initialize having run first.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.service.TreeService;
import kd.bos.portal.service.impl.TreeServiceImpl;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.service.PortalMenuService;
import kd.mpscmm.msbd.workbench.util.PortalUsableFuncUtil;

/**
 * 工作台选择单据 动态表单
 */
public class SelectBillPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	private static Log logger = LogFactory.getLog(SelectBillPlugin.class);

	private static final String TREE_CLOUDAPPMENU = "tree_cloudappmenu";
	private static final String TREE_MENU1 = "tree_menu1";
	private static final String BTN_OK = "btnok";
	private static final String BTN_CANCEL = "btncancel";

	/** 返回选择的应用id （个性化工作台区域） */
	public static final String CACHE_SEL_APPID = "cache_sel_appId";
	/** 返回选择的应用编号（个性化工作台区域） */
	public static final String CACHE_SEL_APPNUM = "cache_sel_appNum";
	/** 返回选择的表单编号（个性化工作台区域） */
	public static final String CACHE_SEL_FORMNUM = "cache_sel_formnum";
	/** 返回选择的菜单id（个性化工作台区域） */
	public static final String CACHE_SEL_MENUID = "cache_sel_menuid";

	private PortalMenuService menuService;
	private TreeService treeService;

	@Override
	public void initialize() {

		this.menuService = new PortalMenuService(this.getPageCache());
		this.treeService = new TreeServiceImpl();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK, BTN_CANCEL);
		// Both trees share this class's treeNodeClick, which acts only on the app tree; clicks in
		// tree_menu1 just move its focus node, and the OK button reads that node later.
		TreeView treeCloudAppMenu = getView().getControl(TREE_CLOUDAPPMENU);
		treeCloudAppMenu.addTreeNodeClickListener(this);
		TreeView treeMenu = getView().getControl(TREE_MENU1);
		treeMenu.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initCloudAppTree();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = "";
		Object source = evt.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}
		// Only BTN_OK is handled. Cancel, and any source that is not a Control (key stays ""),
		// fall through with no action here.
		switch (key) {
		case BTN_OK:
			Map<String, String> returnData = new HashMap<String, String>();
			TreeView tvCloudAppMenu = getControl("tree_cloudappmenu");
			// getFocusNode can be null when nothing is focused in a tree, so validateInfo must run
			// before either map is read.
			Map<String, Object> appNodeInfo = tvCloudAppMenu.getTreeState().getFocusNode();
			TreeView tvMenu1 = getControl("tree_menu1");
			Map<String, Object> menu1Info = tvMenu1.getTreeState().getFocusNode();

			if (!this.validateInfo(appNodeInfo, menu1Info)) {
				return;
			}
			String menuId = null;
			String appId = (String) appNodeInfo.get("id");

			menuId = (String) menu1Info.get("id");

			// The app number is needed to fetch the menu info; formNum is the form id bound to the
			// chosen leaf menu.
			String appNum = AppMetadataCache.getAppNumberById(appId);
			AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);
			String formNum = menuInfo.getFormId();
			returnData.put(CACHE_SEL_APPID, appId);
			returnData.put(CACHE_SEL_APPNUM, appNum);
			returnData.put(CACHE_SEL_FORMNUM, formNum);
			returnData.put(CACHE_SEL_MENUID, menuId);

			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		}

	}

	/**
	 * Checks in this order and shows exactly one error on failure: no app node focused; no menu
	 * node focused, with a different message for a cloud root (empty parentid) than for an app
	 * node; and a focused menu that has children. Only a focused leaf menu returns true.
	 */
	private boolean validateInfo(Map<String, Object> appNodeInfo, Map<String, Object> menu1Info) {
		if (appNodeInfo == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择菜单节点。",
					"SelectBillPlugin_0", "mpscmm-msbd-workbench", new Object[0]));
			return false;
		}
		// 必须有功能树结构才可以添加卡片信息
		if (menu1Info == null) {
			String parentId = (String) appNodeInfo.get("parentid");
			if (StringUtils.isEmpty(parentId)) {// 只有云节点没有应用节点
				this.getView()
						.showErrorNotification(ResManager.loadKDString("不能添加云节点， 请选择菜单节点。",
								"SelectBillPlugin_1", "mpscmm-msbd-workbench", new Object[0]));
				return false;
			}
			this.getView().showErrorNotification(ResManager.loadKDString("不能添加应用节点， 请选择菜单节点。",
					"SelectBillPlugin_2", "mpscmm-msbd-workbench", new Object[0]));
			return false;
		}

		// 选择明细菜单项
		Boolean isParent = (Boolean) menu1Info.get("isParent");
		// A menu with children is a folder rather than a form, so it cannot become a card.
		if (isParent) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择明细菜单项。",
					"SelectBillPlugin_3", "mpscmm-msbd-workbench", new Object[0]));
			return false;
		}

		return true;
	}

	private void initCloudAppTree() {

		PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, getView());
		JSONArray resultApps = portalUtil.getUserHasPerApp();
		// A null or empty app list leaves both trees empty and shows only a tip.
		if (resultApps == null || resultApps.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有获取到应用。", "SelectBillPlugin_4", "mpscmm-msbd-workbench", new Object[0]));
			return;
		}

		// 构建树形对象
		TreeNode rootNode = this.treeService.buildTree(resultApps);
		// 构建树形菜单树
		TreeView tree = this.getView().getControl(TREE_CLOUDAPPMENU);
		// The built root node is not shown itself; its children become the top-level nodes of the
		// tree.
		tree.addNodes(rootNode.getChildren());

		// 点击当前应用菜单
		this.treeService.clickCurrentAppNode(this.getView(), TREE_CLOUDAPPMENU, rootNode, this);

	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		TreeView srcTreeView = (TreeView) e.getSource();
		Map<String, Object> focusNodeMap = srcTreeView.getTreeState().getFocusNode();
		String treeKey = srcTreeView.getKey();
		String nodeId = (String) focusNodeMap.get("id");

		if (TREE_CLOUDAPPMENU.equals(treeKey)) {
			// The menu tree is cleared on every app-tree click, including clicks on cloud nodes,
			// so menus from a previously focused app never remain.
			this.clearMenu1TreeView();

			String parentId = (String) focusNodeMap.get("parentid");

			// An empty parentid marks a cloud node, which has no menus of its own, so the menu
			// tree stays empty.
			boolean isNode = StringUtils.isEmpty(parentId);
			if (isNode) {
				return;
			}

			this.initMenuTree(nodeId);
		}
	}

	private void clearMenu1TreeView() {
		// 清空菜单1
		TreeView menu1Tv = this.getControl(TREE_MENU1);
		menu1Tv.deleteAllNodes();
	}

	private void initMenuTree(String appId) {

		TreeView menuTree = this.getControl(TREE_MENU1);
		List<TreeNode> menuNodeList = getMenuNodeList(appId);
		menuTree.addNodes(menuNodeList);
	}

	private List<TreeNode> getMenuNodeList(final String appID) {
		Long userId = RequestContext.get().getCurrUserId();
		// Menus are filtered by the permissions of the current user.
		List<AppMenuInfo> menus = this.menuService.getHasPermMenuByAppId(userId, appID, false);
		if (menus == null) {
			return null;
		}

		// Grouping by parent id lets the recursion find a node's children with one map lookup.
		// Entries for perm_superusercard, and entries with no parent, are dropped. Top-level menus
		// have the app id as their parent, which is why the recursion starts from appID.
		Map<String, List<AppMenuInfo>> menuMap = menus.stream()
				.filter(menu -> !"perm_superusercard".equals(menu.getFormId()) && menu.getParentId() != null)
				.collect(Collectors.groupingBy(AppMenuInfo::getParentId));

		return this.getCurAndSubMenus(appID, appID, menuMap);

	}

	/**
	 * Builds nodes depth-first. A menu with a form is kept only if billCardTypeValid accepts it. A
	 * menu without a form is kept only if at least one descendant survives, so empty folders
	 * disappear. Example: folder F with child A (bill form) and child B (a form that fails the
	 * check) yields F containing only A; if both fail, F is dropped too.
	 */
	private List<TreeNode> getCurAndSubMenus(String appID, String menuParentId,
			Map<String, List<AppMenuInfo>> menuMap) {

		List<AppMenuInfo> menuInfos = menuMap.get(menuParentId);
		if (CollectionUtils.isEmpty(menuInfos)) {
			return new ArrayList<>();
		}

		List<TreeNode> treeNodes = new ArrayList<>(menuInfos.size());
		for (AppMenuInfo menu : menuInfos) {
			String parentId = menu.getParentId();
			String menuId = menu.getId();
			String text = menu.getName().getLocaleValue();
			String formId = menu.getFormId();

			if (StringUtils.isNotEmpty(formId)) {
				if (!this.billCardTypeValid(formId)) {
					continue;
				}
			}

			List<TreeNode> subTreeNode = getCurAndSubMenus(appID, menuId, menuMap);
			TreeNode treeNode = new TreeNode(parentId, menuId, text, formId);

			if (!CollectionUtils.isEmpty(subTreeNode)) {
				treeNode.addChildren(subTreeNode);
			} else if (StringUtils.isEmpty(formId)) {
				continue;
			}
			// Direct children of the app get an empty parentid so they appear as roots in
			// tree_menu1.
			if (appID.equals(parentId)) {
				treeNode.setParentid("");
			}
			treeNodes.add(treeNode);
		}

		return treeNodes;
	}

	/**
	 * A form passes only if its entity type is a BillEntityType and its model type is base, bill
	 * or list. Any exception from a metadata lookup is logged and counted as invalid, so one
	 * broken form does not stop the tree from being built.
	 */
	private boolean billCardTypeValid(String formId) {
		try {
			// 判断实体类型
			MainEntityType met = EntityMetadataCache
					.getDataEntityType(FormMetadataCache.getFormConfig(formId).getEntityTypeId());
			if (!(met instanceof BillEntityType)) {
				return false;
			}
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		String modelType;
		try {
			modelType = FormMetadataCache.getFormConfig(formId).getModelType();
		} catch (Exception e) {
			logger.error(e);
			return false;
		}
		return "base".equals(modelType) || "bill".equals(modelType) || "list".equals(modelType);
	}

}
