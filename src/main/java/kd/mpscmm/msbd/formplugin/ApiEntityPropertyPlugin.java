/*
 * Lets a user pick fields of a business entity for an API parameter. The screen has a tree of the
 * entity, its referenced entities and its entries, a grid (entryentity) listing the clicked node's
 * fields and, in batch mode, a second grid (entryselect) that collects picks across nodes.
 * afterBindData caches the caller's custom parameters and builds the root and its first level;
 * queryTreeNodeChildren expands deeper nodes and treeNodeClick fills the field grid, both by
 * walking the node id back to an entity type with getCurrProperty. Node ids have the form
 * path@tags, such as bill.customer@REF@REF, and those tags drive the depth limits, the parent-type
 * columns and the parent checks run on OK. State between events lives in the page cache, including
 * the current node and the last grid selection, and OK returns a map holding the caller's $type
 * and $row plus the selected rows under $data.
 */
package kd.mpscmm.msbd.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.Triple;
import kd.mpscmm.msbd.enums.ParamTypeEnum;
import kd.mpscmm.msbd.utils.DynamicPropertyUtil;

/**
 * @Description api属性加签加验时对业务对象属性的选择
 */
public class ApiEntityPropertyPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeQueryListener,
        RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(ApiEntityPropertyPlugin.class);

    /**
     * Project key passed to every ResManager lookup of this plugin's localized texts.
     */
    private static final String MSBD_MSCPA_FORMPLUGIN = "mpscmm-msbd-scmcapi";

    /**
     * Grid column holding the type tag from getPropertyType; the selection grid mirrors it as
     * sdata_type.
     */
    private static final String DATA_TYPE = "data_type";
    /** 调用方传来的参数类型 */
    static final String PARAM_TYPE = "$type";
    /** 当前操作方式，query-查询 */
    public static final String OPERATION = "$operation";
    /**
     * Key under which the returned map carries the list of selected field maps.
     */
    private static final String PARAM_DATA = "$data";
    private static final String NUMBER = "number";
    /**
     * Dotted path of a field below the root entity, such as customer.number; used by search, to
     * de-duplicate the result and to check that parent fields were picked.
     */
    private static final String FULL_NUMBER = "full_number";

    /**
     * Control keys: the tree, the field grid of the clicked node, the grid of picks collected in
     * batch mode, the search box and the two buttons.
     */
    private static final String KEY_TREE = "treeviewap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_ENTRY_SELECT = "entryselect";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_BTN_OK = "btn_ok";
    private static final String KEY_BTN_CANCEL = "btn_cancel";
    public static final String ML_STRING = "ml_string";
    public static final String A_ML_STRING = "@" + ML_STRING;
    public static final String REF = "REF";
    public static final String A_REF = "@" + REF;
    /**
     * Page cache key of the batch flag; afterBindData defaults it to true when the caller passes
     * nothing.
     */
    private static final String IS_BATCH = "$isBatch";
    public static final String ENTITY_ID = "entityId";
    public static final String NAME = "name";

    public static final String ENTRIES = "Entries";

    public static final String REQUIRED = "required";

    public static final String PARENT_DATA_TYPE = "parent_data_type";

    public static final String A_ENTRIES = "@" + ENTRIES;

    /**
     * $row is taken from the caller and put back unchanged into the returned map; $ShowProperty
     * holds a ShowProperty name that selects which nodes and rows appear.
     */
    public static final String $_ROW = "$row";
    public static final String $_SHOW_PROPERTY = "$ShowProperty";
    public static final String VALUE = "value";
    /**
     * 是否按引用属性限制可选字段
     */
    public static final String ENABLE_REF = "enable_ref";
    /**
     * Grid column with the property's class simple name, or the marker $combofield_titleProp$ for
     * combo title rows.
     */
    public static final String DATA_SCHEMA = "data_schema";

    /**
     * Marks a row that stands for an enclosing entry or multi-select base data itself rather than
     * for one of its fields.
     */
    public static final String IS_PARENT = "is_parent";

    /**
     * 上级属性未选择 key
     */
    public static final String NOT_SELECT = "not_select";

    /**
     * JSON array of the field-grid rows that were checked at the last row click; comparing it with
     * the current selection tells a single toggle from a bulk change, and null means no history
     * for the current node.
     */
    public static final String SELECT_ROWS_HIS = "SelectRowsHis";

    /**
     * Optional entry key from the caller; among entry nodes only that entry, or the entry that
     * holds that sub-entry and that sub-entry alone, is offered.
     */
    public static final String APPOINT_ENTRY_KEY = "AppointEntryKey";

    /**
     * 树节点引用层级上限
     */
    public static final String MAX_A_REF_MINUS_2 = "@REF";
    public static final String MAX_A_REF_MINUS_1 = "@REF@REF";
    /**
     * An id ending with MAX_A_REF or MAX_ENTRIES_A_REF still appears but gets no expand
     * placeholder; the PLUS_1 forms are one reference deeper and such nodes are not added at all.
     */
    public static final String MAX_A_REF = "@REF@REF@REF";
    public static final String MAX_A_REF_PLUS_1 = "@REF@REF@REF@REF";
    public static final String MAX_ENTRIES_A_REF = "@Entries@REF@REF";
    public static final String MAX_ENTRIES_A_REF_PLUS_1 = "@Entries@REF@REF@REF";

    public static final String PARENT_ALL_TYPE = "parent_all_type";

    /**
     * Unless the caller passes true, LinkEntryProp properties are left out of the tree.
     */
    public static final String ISLINKENTRY = "islinkentry";


    /**
     * 注册插件事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Hooks tree expand and click, button and grid clicks, grid row clicks that drive batch
        // tracking, the search box and hyperlinks to this plugin.
        super.registerListener(e);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_ENTRY_ENTITY);
        EntryGrid entry = getView().getControl(KEY_ENTRY_ENTITY);
        entry.addRowClickListener(this);

        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        entry.addHyperClickListener(this);
    }

    /**
     * 获取传参，初始化树控件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        // The parameters come from the opening form; entityId is required and every other value
        // gets a default below.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entityId = DataUtil.s(params.get(ENTITY_ID));
        // Without an entity id there is nothing to build, so the tree stays empty and no cache
        // entries are written.
        if (entityId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("缺少业务对象实体ID，无法获取业务对象属性。", "MsbdApiEntityPropertyPlugin_0",
                    MSBD_MSCPA_FORMPLUGIN, new Object[0]));
            return;
        }
        // 参数存入缓存
        getPageCache().put(IS_BATCH, DataUtil.s(params.getOrDefault(IS_BATCH, Boolean.TRUE)));
        // Later tree, grid and button events read these values back from the page cache rather
        // than from the show parameters.
        getPageCache().put(PARAM_TYPE, DataUtil.s(params.get(PARAM_TYPE)));
        /* 指定分录key（只查询指定分录字段） */
        getPageCache().put(APPOINT_ENTRY_KEY,DataUtil.s(params.get(APPOINT_ENTRY_KEY)));
        getPageCache().put($_ROW,DataUtil.s(params.get($_ROW)));
        // Display mode defaults to PROPERTY, reference limiting to true and link-entry properties
        // to false.
        getPageCache().put($_SHOW_PROPERTY,DataUtil.s(params.getOrDefault($_SHOW_PROPERTY,ShowProperty.PROPERTY.name())));
        getPageCache().put(ENABLE_REF,DataUtil.s(params.getOrDefault(ENABLE_REF,Boolean.TRUE)));
        getPageCache().put(ISLINKENTRY,DataUtil.s(params.getOrDefault(ISLINKENTRY,Boolean.FALSE)));
        getPageCache().put(OPERATION, DataUtil.s(params.get(OPERATION)));
        // initTree has to run after the cache is filled, because getChildNodes and
        // showNodeProperty read the display mode, operation and entry key from it.
        getPageCache().put(ENTITY_ID,entityId);

        initTree(entityId);
        // isMul reads the batch flag cached above to set up the grid and the picks panel.
        this.isMul();
    }

    /**
     * 展开节点时加载下级节点
     * @param evt
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        try {
            TreeView treeView = this.getView().getControl(KEY_TREE);
            // The text before the first '@' is the dotted path, e.g. bill.customer from
            // bill.customer@REF@REF, and its first segment is the root entity id.
            String currNodeId = evt.getNodeId().toString();
            String currId = currNodeId.substring(0, currNodeId.indexOf('@'));

            DynamicObjectType entityType;
            DynamicProperty currProp = null,parentProp = null;
            int index = currNodeId.indexOf('.');
            // A dotted path is walked from the root entity to find the type to list, the property
            // the node stands for and the property one level above it; a root id is listed
            // straight from its metadata.
            if (index > 0) {
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple =
                        this.getCurrProperty(nums, main, 1,null);
                entityType = triple.getA();
                currProp = triple.getB();
                parentProp = triple.getC();
            } else {
                entityType = EntityMetadataCache.getDataEntityType(currId);
            }
            List<TreeNode> childNodes = getChildNodes(currNodeId, currId, entityType, parentProp, currProp);
            treeView.addNodes(childNodes);
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Builds the children of one tree node from entityType's properties. Only reference and entry
     * properties that pass the reference set, the display mode, the entry key and the depth limits
     * are kept, and expandable ones get an empty child list so that their own children are loaded
     * later through queryTreeNodeChildren.
     */
    private List<TreeNode> getChildNodes(String currNodeId, String currId, DynamicObjectType entityType, DynamicProperty parentProp, DynamicProperty currProp) {
        List<TreeNode> childNodes = new ArrayList<>();
        String show = getPageCache().get($_SHOW_PROPERTY);
        // True when the node being expanded is a reference below the root, e.g.
        // bill.customer@REF@REF; the root bill@REF has no dot and gives false. Below such a node
        // only further references become children.
        boolean parentIsRef = currNodeId.contains(".") && currNodeId.endsWith(A_REF);
        // For a base data node this limits children to the names of its reference type's
        // properties; with enable_ref off, or when currProp is null or not a reference, the first
        // element is false and nothing is filtered by it.
        Triple<Boolean, Set<String>, Boolean> refPropPair = this.getRefProp(currProp, null);


        String appointEntryKey = getPageCache().get(APPOINT_ENTRY_KEY);
        String entryKey = "";
        String subEntryKey = "";
        // 如果有指定entryKey
        if (StringUtils.isNotEmpty(appointEntryKey)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getPageCache().get(ENTITY_ID));
            IDataEntityProperty entityTypeProperty = mainEntityType.findProperty(appointEntryKey);
            if (entityTypeProperty != null) {
                IDataEntityType parent = entityTypeProperty.getParent();
                if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
                    subEntryKey = appointEntryKey;
                    entryKey = parent.getName();
                } else if (parent instanceof MainEntityType) {
                    entryKey = appointEntryKey;
                }
            }
        }

        // 遍历属性，生成树
        for (IDataEntityProperty property : entityType.getProperties()) {
            // 标准引用关系 仅查询部分属性
            if (refPropPair.getA() && !refPropPair.getB().contains(property.getName())) {
                continue;
            }
            // 排除不支持的属性与弹性域
            if (DynamicPropertyUtil.notIncludeProperty(property)||property instanceof FlexProp) {
                continue;
            }
            // 子单据分录公式属性不显示
            if(property instanceof LinkEntryProp && !getPageCache().get(ISLINKENTRY).equalsIgnoreCase(Boolean.TRUE.toString())){
                continue;
            }

            // 多选基础资料子节点不循环 且当父类是多选基础资料时没有子节点
            if (currProp instanceof MulBasedataProp) {
                // Under a multi-select base data node, nested multi-select and entry properties
                // are not offered, so the tree does not descend from one collection into another.
                if (property instanceof MulBasedataProp || property instanceof EntryProp) {
                    continue;
                }
            }
            // When the node's parent property is multi-select base data, no children are listed at
            // all.
            if (parentProp instanceof MulBasedataProp) {
                continue;
            }

            // type is the tag from getPropertyType, REF for base data and bill references; plain
            // fields never become nodes because the filter below lets only REF and entry tags
            // through, and they are shown in the grid instead.
            String type = getPropertyType(property);
            // 父节点的父节点是引用 且父节点不是引用 则跳过
            if (parentIsRef) {
                // Below a non-root reference only further references become nodes.
                if (!REF.equals(type)){
                    continue;
                }
            } else {
                // 父节点非引用 且自身也非引用 则跳过
                if (!REF.equals(type) && !ENTRIES.equals(type)) {
                    continue;
                }
            }

            // 如果显示属性并且不是引用跳过
            if (ShowProperty.PROPERTY.name().equals(show)) {
                // PROPERTY mode turns only references into nodes, ENTRIES mode drops references,
                // and REF mode drops entries.
                if (!REF.equals(type)) {
                    continue;
                }
            }
            // 显示分录 并且是属性类型的跳过
            if (ShowProperty.ENTRIES.name().equals(show)) {
                if (REF.equals(type)) {
                    continue;
                }
            }
            // 显示引用 并且是分录类型的跳过
            if (ShowProperty.REF.name().equals(show)) {
                if (ENTRIES.equals(type)) {
                    continue;
                }
            }
            // 仅显示非多选基础资料
            if (ShowProperty.NOT_MB_PROPERTY.name().equals(show)) {
                // NOT_MB_PROPERTY hides multi-select base data nodes.
                if (property instanceof MulBasedataProp) {
                    continue;
                }
            }
            // 查询操作不显示非数据库字段
            if (notDbField(property)) {
                continue;
            }
            // The node type is the property's class simple name, which the tree keeps alongside
            // the id.
            TreeNode childNode = new TreeNode();
            childNode.setParentid(currNodeId);
            childNode.setType(property.getClass().getSimpleName());

            String text = getPropertyName(property).getLocaleValue();
            // The child id extends the parent path with the property name and repeats the parent's
            // tag chain before its own tag is added: bill@REF plus customer gives
            // bill.customer@REF, and the REF branch then makes it bill.customer@REF@REF.
            String id = currId + "." + property.getName() + currNodeId.substring(currNodeId.indexOf('@'));
            if (REF.equals(type)) {
                id += A_REF;
                // 树形层级过多 不再展开
                if (id.endsWith(MAX_A_REF_PLUS_1) || id.endsWith(MAX_ENTRIES_A_REF_PLUS_1)) {
                    // An id whose chain ends with four @REF tags (the root's plus three
                    // references), or with @Entries and three @REF tags, is past the depth limit
                    // and is dropped.
                    continue;
                }
                // 如果下级是引用 且下级开放引用字段 则有子节点
                Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp((DynamicProperty) property, entityType);
                // Ids at the last allowed depth stay leaves; others become expandable only when
                // getRefProp marks the property a reference whose type itself holds base data
                // properties, so bill references, and all references while enable_ref is off, stay
                // leaves.
                if (!id.endsWith(MAX_A_REF) && !id.endsWith(MAX_ENTRIES_A_REF)) {
                    if (refProp.getA() && refProp.getC()) {
                        childNode.setChildren(new ArrayList<>());
                    }
                }
            } else if (ML_STRING.equals(type)) {
                // Multilingual text ids get the @ml_string tag.
                id += A_ML_STRING;
            } else if (ENTRIES.equals(type)) {
                IDataEntityType parent = property.getParent();
                //子单据查询字段选择分录时，有分录情况如下：
                //1. 实体上的分录
                //2.子单据关联上级字段开启后，子单据上的上级分录
                //3.子单据关联上级字段开启后，上级的分录
                //场景1:如果有二级分录，如果跳转的分录字段是一级分录的  注意其分录key,只显示对应的分录,隐藏其他的分录
                //                场景2：关联字段所在的分录节点只显示所在分录字段，隐藏其他的分录。
                //                场景3：其他
                if ((parent instanceof EntryType && parent.getParent() instanceof MainEntityType && (StringUtils.isNotBlank(subEntryKey) && !subEntryKey.equals(property.getName()) || appointEntryKey != null && appointEntryKey.equals(parent.getName()))) ||
                        (parent instanceof MainEntityType && StringUtils.isNotBlank(entryKey) && !entryKey.equals(property.getName()))) {
                    // Hidden entries: with a sub-entry key, every other sub-entry of a top-level
                    // entry; with an appointed key equal to a top-level entry's name, all
                    // sub-entries of that entry; with an entry key, every other top-level entry.
                    // Example: key entry1 naming a top-level entry shows entry1 but none of its
                    // sub-entries; key sub1 inside entry1 shows entry1 and, below it, only sub1.
                    continue;
                }
                // Entry nodes are expandable by default; the branches below set the label suffix
                // and may make the node a leaf.
                childNode.setChildren(new ArrayList<>());

                if (property instanceof MulBasedataProp) {
                    text = String.format(ResManager.loadKDString("%s [ 多选基础资料 ]", "MsbdApiEntityPropertyPlugin_1",
                            MSBD_MSCPA_FORMPLUGIN, new Object[0]), text);
                    // 如果是分录的话看里面是否是引用属性
                    Triple<Boolean, Set<String>, Boolean> refProp = this.getRefProp((DynamicProperty) property, entityType);
                    // 是引用属性，并且有属性字段的情况下才显示子节点
                    if (refProp.getA() && refProp.getC()) {
                    } else {
                        // Multi-select base data stays expandable only when its fbasedataid
                        // reference type holds base data properties of its own; otherwise it
                        // becomes a leaf.
                        childNode.setChildren(null);
                    }
                } else if (property instanceof FlexProp) {
                    text = String.format(ResManager.loadKDString("%s [ 弹性域 ]", "MsbdApiEntityPropertyPlugin_2",
                            MSBD_MSCPA_FORMPLUGIN, new Object[0]), text);
                    childNode.setChildren(null);
                } else {
                    text = String.format(ResManager.loadKDString("%s [ 分录 ]", "MsbdApiEntityPropertyPlugin_3",
                            MSBD_MSCPA_FORMPLUGIN, new Object[0]), text);
                }
                // Entry-like nodes get the @Entries tag, so every node below them carries it in
                // its chain.
                id += A_ENTRIES;
            }
            // Every child of a multi-select base data node is a leaf, whatever its type.
            if (currProp instanceof MulBasedataProp) {
                childNode.setChildren(null);
            }
            childNode.setId(id);
            childNode.setText(text);
            childNodes.add(childNode);
        }
        return childNodes;
    }

    /**
     * Outside the query operation every property counts as stored. In query mode a property that
     * has no alias and is marked db-ignored is reported as not stored, so both the tree and the
     * grid skip it.
     */
    private boolean notDbField(IDataEntityProperty property) {
        // 当前获取树是查询操作
        String operation = getPageCache().get(OPERATION);
        // 不是操作不是查询 返回false
        if (!"query".equals(operation)) {
            return false;
        }
        // 既没有别名 且是暂存字段 则返回
        boolean notDbField = StringUtils.isBlank(property.getAlias())&&property.isDbIgnore();
        // 查询字段不显示暂存字段
        return notDbField;
    }


    /**
     * 解析实体属性
     *
     * @param nums       属性路径
     * @param entityType 当前实体类型
     * @param index      当前解析位置
     * @param parent 上级属性
     * @return 实体类型、当前属性、上级属性
     */
    private Triple<DynamicObjectType, DynamicProperty, DynamicProperty> getCurrProperty(String[] nums, DynamicObjectType entityType, int index, DynamicProperty parent) {
        // A one-segment path is the root entity itself, with no current property.
        if (nums.length == 1) {
            return new Triple<>(entityType, null, parent);
        }
        // index points at the segment being resolved; nums[0] is the root entity id, so callers
        // start at 1.
        String num = nums[index];
        DynamicProperty property = entityType.getProperty(num);
        // 获取弹性域实体
        if (property instanceof FlexProp) {
            // A flex field ends the walk at its flex data type, even if segments remain after it.
            FlexProp prop = (FlexProp) property;
            DynamicObjectType objectType = prop.getFlexDataType();
            return new Triple<>(objectType, property, parent);
        }
        // 获取基础资料实体
        if (property instanceof BasedataProp) {
            // 如果是引用
            BasedataProp prop = (BasedataProp) property;
            // Base data switches to the referenced entity's metadata and recurses with this
            // property as parent until the last segment, so the third element returned is the
            // property one level above the last one.
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            } else {
                return getCurrProperty(nums, objectType, index, prop);
            }
            // 获取多语言字段的所有语言
        } else if (property instanceof MuliLangTextProp) {
            // A multilingual field must be the last segment; anything below it is rejected with
            // Data_Invalid.
            index++;
            if (index != nums.length) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("多语言字段 %1$s 不是末级。", "MsbdApiEntityPropertyPlugin_4", MSBD_MSCPA_FORMPLUGIN,
                                new Object[0]));
            }
            MuliLangTextProp prop = (MuliLangTextProp) property;
            // The returned type is MainEntityType.Empty with its property list replaced by one
            // TextProp per language key of the field's display name, each named and labelled by
            // that key.
            MainEntityType type = MainEntityType.Empty;
            type.getProperties().clear();
            for (Map.Entry<String, String> entry : prop.getDisplayName().entrySet()) {
                TextProp textProp = new TextProp();
                textProp.setName(entry.getKey());
                textProp.setDisplayName(new LocaleString(entry.getKey()));
                type.getProperties().add(textProp);
            }
            return new Triple<>(type, property, parent);
        } else if (property instanceof EntryProp) {
            EntryProp prop = (EntryProp) property;
            // An entry continues the walk with its row type.
            DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
            index++;
            if (index == nums.length) {
                return new Triple<>(type, property, parent);
            } else {
                return getCurrProperty(nums, type, index, prop);
            }
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) property;
            // Multi-select base data continues like base data, through its base entity.
            String entityId = prop.getBaseEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            } else {
                return getCurrProperty(nums, objectType, index, prop);
            }
        } else if (property instanceof RefBillProp) {
            RefBillProp prop = (RefBillProp) property;
            // A bill reference continues with the referenced bill entity's metadata.
            String entityId = prop.getBillEntityId();
            DynamicObjectType objectType = EntityMetadataCache.getDataEntityType(entityId);
            index++;
            if (index == nums.length) {
                return new Triple<>(objectType, property, parent);
            } else {
                return getCurrProperty(nums, objectType, index, prop);
            }
        } else {
            // Any other property type cannot hold children, so the path is rejected with the
            // failing segment.
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("解析属性 %s 失败", "MsbdApiEntityPropertyPlugin_5", MSBD_MSCPA_FORMPLUGIN,
                            new Object[0]), num);
        }
    }

    /**
     * 单击节点，加载指定的子节点属性。
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String currNodeId = evt.getNodeId().toString();

            // 重复点击同一节点时不处理
            if(null != getPageCache().get("currNodeId")) {
                if(getPageCache().get("currNodeId").equals(currNodeId)){
                    return;
                }
            }

            int index = currNodeId.indexOf('.');
            // Clearing the history lets the next row click on the new node start fresh;
            // entryRowSelect below may set it again.
            this.getPageCache().put(SELECT_ROWS_HIS,null);
            if (index > 0) {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                String[] nums = currId.split("\\.");
                MainEntityType main = EntityMetadataCache.getDataEntityType(nums[0]);
                Triple<DynamicObjectType, DynamicProperty, DynamicProperty> triple =
                        this.getCurrProperty(nums, main, 1,null);
                DynamicObjectType entityType = triple.getA();
                // parentNum is the path without the root entity id, e.g. customer from
                // bill.customer, and becomes the prefix of every row's full_number.
                this.showNodeProperty(currId.substring(currId.indexOf('.')+1), entityType, currNodeId,
                        evt.getParentNodeId().toString(),triple.getB(),triple.getC());
            } else {
                String currId = currNodeId.substring(0, currNodeId.indexOf('@'));
                MainEntityType main = EntityMetadataCache.getDataEntityType(currId);
                // The root is shown with the bare @REF as node id and an empty parent id, which
                // showNodeProperty reads as a non-reference with no grandparent.
                this.showNodeProperty(null, main, A_REF, "", null,null);
            }

            // 切换节点时恢复该节点已选择的行
            if (!currNodeId.equals(getPageCache().get("currNodeId"))) {
                // Re-checks the rows picked earlier on this node, found by their node#row ids in
                // the selection grid.
                entryRowSelect(currNodeId);
            }

            // Cached only after the grid is filled, so the repeat-click guard and the selection
            // tracking refer to this node.
            getPageCache().put("currNodeId", currNodeId);
        } catch (Exception e) {
            log.error(e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 加载单据实体主节点及其下一级节点，更深的子节点从树节点的queryTreeNodeChildren事件加载。
     *
     * @param entityId 实体标识
     */
    private void initTree(String entityId) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = this.getView().getControl(KEY_TREE);
        // The tree is single-select: one node at a time fills the grid.
        treeView.deleteAllNodes();
        treeView.setMulti(false);

        String nodeId = entityId + A_REF;
        // The root is cached as current before it is shown, so clicking it again right away is
        // ignored by treeNodeClick.
        this.getPageCache().put("currNodeId", nodeId);
        TreeNode root = new TreeNode(null, nodeId, main.getDisplayName().getLocaleValue(), true);
        root.setExpend(true);
        root.setType(REF);
        // The empty child list marks the root expandable; its first level is added directly below
        // instead of through queryTreeNodeChildren.
        root.setChildren(new ArrayList<>());
        treeView.addNode(root);

        treeView.setRootVisible(true);
        treeView.expand(nodeId);
        treeView.focusNode(root);
        List<TreeNode> childNodes = getChildNodes(nodeId, entityId, main, null, null);
        treeView.addNodes(childNodes);

        // The grid starts out with the root entity's fields, shown the same way treeNodeClick
        // shows the root.
        this.showNodeProperty(null, main, A_REF, "", null,null);
    }

    /**
     * 显示指定的属性
     *
     * @param parentNum          上级属性路径
     * @param type               实体类型
     * @param parentNodeId       父节点id
     * @param parentParentNodeId 父节点的父节点id
     */
    private void showNodeProperty(String parentNum, DynamicObjectType type, String parentNodeId, String parentParentNodeId,
                                  DynamicProperty currProp, DynamicProperty parentProp) {

        // 清空属性与已选择数据
        DynamicObjectCollection collection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
        // The field grid is rebuilt on every call; picks made so far live in the selection grid,
        // not here.
        collection.clear();

        // 是否是引用节点，引用节点仅显示编码、名称、主键
        boolean isParentRef  = !parentNodeId.equals(A_REF) && parentNodeId.endsWith(A_REF);

        // 获取父节点父节点类型，父节点类型
        String parentDataType = getParentDataType(parentParentNodeId, parentNodeId);

        // 如果是弹性域属性 则只添加number,name id三个属性
        if (currProp instanceof FlexProp) {
            // A flex field lists only the synthetic id, number and name rows built by initProp and
            // skips the usual property loop.
            initProp("id", parentNum, currProp, collection, parentDataType);
            initProp(NUMBER, parentNum, currProp, collection, parentDataType);
            initProp(NAME, parentNum, currProp, collection, parentDataType);
            this.getView().updateView(KEY_ENTRY_ENTITY);
            return;
        }

        // With enable_ref on and a base data node, only the reference type's own property names
        // become rows.
        Triple<Boolean, Set<String>, Boolean> refProp =
                this.getRefProp(currProp, type);
        String show = getPageCache().get($_SHOW_PROPERTY);

        // 分录父节点
        boolean isParentNode = false;
        // 显示分录 才显示分录父节点
        if (show.contains(ShowProperty.ENTRIES.name())) {
            // 如果点击是分录类型
            if (currProp instanceof EntryProp) {
                // The show test uses contains, so ENTRIES, REAL_ENTRIES and REF_ENTRIES all put a
                // leading row for the clicked entry or multi-select base data itself first in the
                // grid, with parentNum as its full_number.
                EntryProp entryProp = (EntryProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(),
                        getPropertyName(entryProp), getPropertyType(entryProp),
                        getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                        entryProp.isEntryMustInput(), parentParentNodeId);
                isParentNode = true;
                // 如果点击是其他属性 比如多选基础资料
            } else if (currProp instanceof MulBasedataProp) {
                MulBasedataProp entryProp = (MulBasedataProp) currProp;
                initParentProperty(collection.addNew(), parentNum, entryProp.getName(),
                        getPropertyName(entryProp), getPropertyType(entryProp),
                        getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                        entryProp.isMustInput(), parentParentNodeId);
                isParentNode = true;
                // 如果不是分录 但是父节点是分录  则这个是对应分录的非主属性  则需要展示父节点
            } else if (parentParentNodeId != null && parentParentNodeId.endsWith(A_ENTRIES)) {
                // A field node whose grandparent id ends with @Entries sits inside an entry; the
                // enclosing entry is found through the row type's parent and added as the leading
                // row, with the last path segment and the last @-tag trimmed, e.g. entry.customer
                // to entry and bill.entry@REF@Entries to bill.entry@REF.
                IDataEntityType parent = currProp.getParent();
                if (parent instanceof EntryType) {
                    EntryProp entryProp = (EntryProp) parent.getParent().getProperties().get(parent.getName());
                    initParentProperty(collection.addNew(), parentNum.substring(0,parentNum.lastIndexOf('.')), entryProp.getName(),
                            getPropertyName(entryProp), getPropertyType(entryProp),
                            getDefaultValue(entryProp), entryProp.getClass().getSimpleName(),
                            entryProp.isEntryMustInput(), parentParentNodeId.substring(0,parentParentNodeId.lastIndexOf('@')));
                    isParentNode = true;
                }
            }
        }

        // 基础资料的编码、名称、主键属性
        List<String> propertySet = new ArrayList<>(3);
        // Under a reference node only these names survive the loop: the type's number property,
        // its name property and its primary key.
        if (type instanceof BasedataEntityType) {
            propertySet.add(((BasedataEntityType) type).getNumberProperty());
            propertySet.add(((BasedataEntityType) type).getNameProperty());
            propertySet.add(type.getPrimaryKey().getName());
        }

        // The caller's parameter type switches on the matchentry and respentryentity rules below.
        String entryType = getPageCache().get(PARAM_TYPE);
        for (IDataEntityProperty property : type.getProperties()) {
            // 不是引用关系 仅查询部分属性
            if (refProp.getA() && !refProp.getB().contains(property.getName())) {
                continue;
            }
            // 排除不支持的属性
            if(DynamicPropertyUtil.notIncludeProperty(property)){
                continue;
            }
            // 关联单据仅显示 id 与 billno
            if (currProp instanceof RefBillProp) {
                // A bill reference lists only id and billno.
                if (!property.getName().equals("id") && !property.getName().equals("billno")) {
                    continue;
                }
            }
            // 数据类型
            String dataType = getPropertyType(property);
            // References are never grid rows; they are reached through their own tree nodes.
            if (REF.equals(dataType)) {
                continue;
            }
            // 父节点是引用，子节点也是引用，则不显示
            if (REF.equals(dataType) && isParentRef) {
                continue;
            }
            // 父节点是引用且有上级节点时跳过分录
            if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@") && isParentRef && ENTRIES.equals(dataType)) {
                continue;
            }
            // 如果只显示属性或者只显示非多选属性，并且不是属性跳过
            if (ShowProperty.ONLY_PROPERTY.name().equals(show) || ShowProperty.NOT_MB_PROPERTY.name()
                    .equals(show) || ShowProperty.REAL_ENTRIES.name().equals(show)) {
                // ONLY_PROPERTY, NOT_MB_PROPERTY and REAL_ENTRIES list plain fields only, without
                // entries.
                if (REF.equals(dataType) || ENTRIES.equals(dataType)) {
                    continue;
                }
            }

            // 如果显示属性 则跳过分录与弹性域
            if (ShowProperty.PROPERTY.name().equals(show)) {
                // PROPERTY mode also leaves flex fields out of the grid.
                if (ENTRIES.equals(dataType) || DataType.FLEX.type().equals(dataType)) {
                    continue;
                }
            }
            // 显示分录 并且是引用或分录类型的跳过
            if (ShowProperty.ENTRIES.name().equals(show)) {
                if (REF.equals(dataType) || ENTRIES.equals(dataType)) {
                    continue;
                }
            }
            // 显示引用 并且是分录类型的跳过
            if (ShowProperty.REF.name().equals(show)) {
                if (ENTRIES.equals(dataType)) {
                    continue;
                }
            }
            // 显示引用字段分录 并且是分录类型的跳过
            if (ShowProperty.REF_ENTRIES.name().equals(show)) {
                if (ENTRIES.equals(dataType)) {
                    continue;
                }
            }
            // 查询操作不显示非数据库字段
            if (notDbField(property)) {
                continue;
            }
            String propertyKey = property.getName();
            // 引用节点下仅保留编码、名称、主键属性
            if (!propertySet.contains(propertyKey) && isParentRef) {
                continue;
            }
            // matchentry 仅保留分录、长整型、字符串类型
            if ("matchentry".equals(entryType)) {
                // matchentry keeps only entry, long and string typed rows.
                String[] supportedTypes = {DataType.ENTRIES.type(), DataType.LONG.type(), DataType.STRING.type()};
                if (!Arrays.asList(supportedTypes).contains(dataType)) {
                    continue;

                }
            }
            DynamicObject row = collection.addNew();
            row.set(NUMBER, property.getName());
            // full_number joins parentNum and the property name, e.g. customer.number; at the root
            // it is the name alone.
            row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + property.getName());
            // The label is the node's label, a dot, the field's label and its option list when it
            // has one, per language; see getPropertyName2.
            row.set(NAME, getPropertyName2(currProp, property));
            if (ML_STRING.equals(dataType)) {
                // Multilingual text is reported with the plain string parameter type.
                row.set(DATA_TYPE, ParamTypeEnum.STRING.getType());
            } else {
                row.set(DATA_TYPE, dataType);
            }
            boolean required = false;
            // required comes from the field's must-input flag, and for entries from their entry
            // must-input flag.
            if (property instanceof FieldProp) {
                required = ((FieldProp) property).isMustInput();
            } else if (property instanceof EntryProp) {
                required = ((EntryProp) property).isEntryMustInput();
            } else if (property instanceof BasedataProp) {
                required = ((BasedataProp) property).isMustInput();
            } else if (property instanceof MulBasedataProp) {
                required = ((MulBasedataProp) property).isMustInput();
            }
            row.set(REQUIRED, required);
            row.set(PARENT_DATA_TYPE, parentDataType);
            row.set(VALUE, getDefaultValue(property));
            row.set(DATA_SCHEMA, property.getClass().getSimpleName());
            row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
            // In respentryentity mode each single-choice combo that is neither multi-choice nor
            // item class type gets an extra _title row, whose name is a per-language message built
            // from the field path and its option list, e.g. customer.status with [A:Saved,
            // B:Submitted].
            if(!(property instanceof MulComboProp) && property instanceof ComboProp && !(property instanceof ItemClassTypeProp) && "respentryentity".equals(this.getPageCache().get(PARAM_TYPE))){
                DynamicObject row2 = collection.addNew();
                row2.set(NUMBER, property.getName() + "_title");
                row2.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + property.getName() + "_title");
                LocaleString ls = new LocaleString();
                LocaleString comboStr = this.getComboItem(property);
                comboStr.forEach((k,v) -> {
                    // preStr is the field label, prefixed with the node's label and a dot when
                    // there is a node property.
                    String preStr = currProp == null ? getPropertyName(property).getItem(k) : getPropertyName(currProp).getItem(k) + "." + getPropertyName(property).getItem(k);
                    LocaleString titleLs = ResManager.getLocaleString("“{0}”的标题“{1}”未配置对应标题值，请检查配置。", "MsbdApiEntityPropertyPlugin_14", MSBD_MSCPA_FORMPLUGIN);
                    // The message uses {0} and {1} placeholders, which are replaced with the
                    // property path and the option list.
                    String str = (titleLs.getItem(k) != null ? titleLs.getItem(k) : titleLs.toString())
                            .replace("{0}", String.valueOf(preStr)).replace("{1}", String.valueOf(v));
                    ls.setItem(k,str);
                });
                this.handleMulLang(ls,(OrmLocaleValue) row2.getLocaleString(NAME));
                row2.set(DATA_TYPE, dataType);
                row2.set(REQUIRED, required);
                row2.set(PARENT_DATA_TYPE, parentDataType);
                ComboProp prop = (ComboProp) property;
                // The title row's sample value is the first option's label, or 00 when the combo
                // has no options, serialized as JSON.
                String value = "00";
                if(prop.getComboItems().size()>0){
                    value = prop.getComboItems().get(0).getName().getLocaleValue();
                }
                row2.set(VALUE, JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat));
                row2.set(DATA_SCHEMA, "$combofield_titleProp$");
                row2.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
            }
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    private Object getParentAllType(String parentNodeId) {
        return parentNodeId.substring(parentNodeId.indexOf('@') + 4);
    }

    /**
     * Fills the leading row that stands for an entry or multi-select base data: its full_number is
     * the node path itself, its parent data type is the fixed XXX@Entries so checkPropSelect reads
     * its node tag as Entries, and is_parent is set.
     */
    private void initParentProperty(DynamicObject row, String parentNum, String name,
                                    LocaleString propertyName, String propertyType, Object defaultValue, String classSimpleName,
                                    boolean isMustInput, String parentNodeId) {
        row.set(NUMBER, name);
        row.set(FULL_NUMBER, parentNum);
        this.handleMulLang(propertyName, (OrmLocaleValue) row.getLocaleString(NAME));
        row.set(DATA_TYPE, propertyType);
        row.set(PARENT_DATA_TYPE, "XXX" + A_ENTRIES);
        row.set(VALUE, defaultValue);
        row.set(DATA_SCHEMA, classSimpleName);
        row.set(IS_PARENT, true);
        row.set(REQUIRED, isMustInput);
        row.set(PARENT_ALL_TYPE, getParentAllType(parentNodeId));
    }

    /**
     * Replaces every language value of the row's locale field with those of src; a null on either
     * side leaves the target untouched.
     */
    private void handleMulLang(LocaleString src, OrmLocaleValue tar) {
        if(src == null || tar == null){
            return;
        }
        tar.clear();
        tar.putAll(src);
    }

    /**
     * Adds one of the three synthetic rows of a flex field: id is typed long with LongProp schema,
     * number is a string with TextProp schema and anything else is the name with MuliLangTextProp
     * schema; the sample value is the type's default wrapped in double quotes.
     */
    private void initProp(String propNum, String parentNum, DynamicProperty currProp,
                          DynamicObjectCollection collection, String parentDataType) {
        DynamicObject row = collection.addNew();
        row.set(NUMBER, propNum);
        row.set(FULL_NUMBER, (StringUtils.isEmpty(parentNum) ? "" : parentNum + ".") + propNum);
        OrmLocaleValue nameLs = (OrmLocaleValue) row.getLocaleString(NAME);
        if("id".equals(propNum)){
            this.handleMulLang(MulLangUtil.getLocaleStringBySingle("id"),nameLs);
        }else if(NUMBER.equals(propNum)){
            this.handleMulLang(ResManager.getLocaleString("编码", "MsbdApiEntityPropertyPlugin_6", MSBD_MSCPA_FORMPLUGIN),nameLs);
        }else{
            this.handleMulLang(ResManager.getLocaleString("名称", "MsbdApiEntityPropertyPlugin_7", MSBD_MSCPA_FORMPLUGIN),nameLs);
        }
        row.set(NAME, nameLs);
        row.set(DATA_TYPE, "id".equals(propNum) ? DataType.LONG.type() : DataType.STRING.type());
        row.set(REQUIRED, false);
        row.set(PARENT_DATA_TYPE, parentDataType);
        row.set(VALUE,
                "\"" + ("id".equals(propNum) ? DataType.LONG.defaultValue() : DataType.STRING.defaultValue()) +
                        "\"");
        row.set(DATA_SCHEMA,
                "id".equals(propNum) ? LongProp.class.getSimpleName() :
                        (NUMBER.equals(propNum) ? TextProp.class.getSimpleName() : MuliLangTextProp.class
                                .getSimpleName()));
    }

    /**
     * get parent data type
     *
     * @param parentParentNodeId 父节点的父节点id
     * @param parentNodeId       父节点id
     * @return String
     */
    private String getParentDataType(String parentParentNodeId, String parentNodeId) {
        // Builds grandparentTag@nodeTag from the last @-tag of each id. Example: grandparent
        // bill@REF and node bill.customer@REF@REF give REF@REF; the root call, with an empty
        // grandparent and @REF, gives @REF.
        String parentParentDataType = "@";
        if (StringUtils.isNotEmpty(parentParentNodeId) && parentParentNodeId.contains("@")) {
            parentParentDataType = parentParentNodeId.substring(parentParentNodeId.lastIndexOf('@') + 1) + "@";
        }
        return parentParentDataType + (parentNodeId.contains("@") ?
                parentNodeId.substring(parentNodeId.lastIndexOf('@') + 1) : "");
    }

    /**
     * get all ref property
     *
     * @param rootProp root prop
     * @param type     type
     * @return 是否引用、引用属性名集合、是否含有下级引用
     */
    private Triple<Boolean, Set<String>, Boolean> getRefProp(DynamicProperty rootProp,
                                                             DynamicObjectType type) {
        // With enable_ref off the first element is false and the other two are null, so callers
        // have to test the first before reading the set. Base data yields true, the names of its
        // complex type's properties and whether any of them is base data; multi-select base data
        // is answered through its fbasedataid property; any other property, including null, yields
        // false, an empty set and false.
        boolean enableRef = DataUtil.x(getPageCache().get(ENABLE_REF));
        if(!enableRef){
            return new Triple<>(false,null,null);
        }
        Set<String> refSet = new HashSet<>();
        boolean isRef = false;
        // 是否含有引用字段
        boolean childHasRef = false;

        if (rootProp instanceof BasedataProp) {
            isRef = true;
            BasedataProp prop = (BasedataProp) rootProp;
            DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();
            for (IDataEntityProperty property : complexPropertyType.getProperties()) {
                // 含有基础资料属性
                if (property instanceof BasedataProp) {
                    childHasRef = true;
                }
                refSet.add(property.getName());
            }
        } else if (rootProp instanceof MulBasedataProp) {
            MulBasedataProp prop = (MulBasedataProp) rootProp;
            DynamicObjectType itemPropertyType = prop.getDynamicCollectionItemPropertyType();
            DynamicProperty property = itemPropertyType.getProperty("fbasedataid");
            // 多选基础资料按其 fbasedataid 属性处理
            return getRefProp(property, type);
        }
        return new Triple<>(isRef, refSet, childHasRef);
    }

    /**
     * 获取属性默认值
     *
     * @param property property
     * @return java.lang.Object
     */
    private Object getDefaultValue(IDataEntityProperty property) {
        // The chosen value is serialized with fastjson at the end, so string values such as the
        // multi-choice placeholder 000 come back quoted.
        Object value = null;
        // 多选值给非空默认值
        if (property instanceof MulComboProp) {
            value = "000";
        }
        // 单选选项
        else if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            // A single-choice combo uses its default, else its first option's value, else 00.
            value = prop.getDefValue();
            if (value == null) {
                // 取选项第一个
                if(prop.getComboItems().size()>0){
                    value = prop.getComboItems().get(0).getValue();
                }else{
                    value = "00";
                }
            }
        } else if (property instanceof LongProp) {
            // Long fields of the bos_user base data type get the integer sample instead of the
            // long one.
            if (property.getParent() instanceof BasedataEntityType) {
                BasedataEntityType parent = (BasedataEntityType) property.getParent();
                if ("bos_user".equals(parent.getName())) {
                    value = DataType.INTEGER.defaultValue();
                } else {
                    value = DataType.LONG.defaultValue();
                }
            } else {
                value = DataType.LONG.defaultValue();
            }
        }
        // 文本类型
        else if (property instanceof TextProp) {
            value = DataType.STRING.defaultValue();
        }
        // 用户类型
        else if (property instanceof UserProp) {
            // User fields default to the current user's id as a string.
            value = String.valueOf(RequestContext.get().getCurrUserId());
        }
        // 日期类型
        else if (property instanceof DateProp) {
            value = DataType.DATE.defaultValue();
        }
        // 日期时间类型
        else if (property instanceof DateTimeProp) {
            value = DataType.DATE_TIME.defaultValue();
        }
        // 布尔型
        else if (property instanceof BooleanProp) {
            // A boolean field takes its own default value.
            value = ((BooleanProp) property).getDefValue();
        }
        // 大整形
        else if (property instanceof BigIntProp) {
            value = DataType.LONG.defaultValue();
        }
        // 整形
        else if (property instanceof IntegerProp || property instanceof TimeProp) {
            value = DataType.INTEGER.defaultValue();
        }
        // 小数
        else if (property instanceof DecimalProp) {
            value = DataType.DECIMAL.defaultValue();
        }
        // 弹性域
        else if (property instanceof FlexProp) {
            value = DataType.FLEX.defaultValue();
        }
        // 分录/多选基础资料
        else if (property instanceof EntryProp || property instanceof MulBasedataProp) {
            value = DataType.ENTRIES.defaultValue();
        }
        // 基础资料
        else if (property instanceof BasedataProp) {
            value = "0";
        }
        else if (property instanceof VarcharProp) {
            // Varchar fields take the value that the property's genPKValue generates.
            value = ((VarcharProp) property).genPKValue();
        }
        // 行政区划及其他类型
        else if (property instanceof AdminDivisionProp) {
            value = DataType.STRING.defaultValue();
        } else {
            value = DataType.STRING.defaultValue();
        }
        return JSON.toJSONString(value, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * 获取父节点|属性 名称
     *
     * @param parentProp
     * @param currProp
     * @return LocaleString
     */
    public LocaleString getPropertyName2(IDataEntityProperty parentProp, IDataEntityProperty currProp) {
        // Per language of the field's label: without a parent property just that label; otherwise
        // parentLabel.fieldLabel followed by a space and the option list from getComboItem,
        // trimmed, e.g. Customer.Status [A:Saved, B:Submitted]. A language with no option text
        // adds nothing, and the trailing space is trimmed away.
        LocaleString comboStr = this.getComboItem(currProp);
        LocaleString curr = getPropertyName(currProp);
        LocaleString ls = new LocaleString();
        curr.forEach((k,v) -> {
            String item = comboStr.getItem(k);
            if(item == null){
                item = "";
            }
            ls.setItem(k,parentProp == null ? curr.getItem(k) : (getPropertyName(parentProp).getItem(k) +"."+curr.getItem(k) +" " +item).trim());
        });
        return ls;
    }

    /**
     * 获取枚举项
     *
     * @param currProp
     * @return LocaleString
     */
    private LocaleString getComboItem(IDataEntityProperty currProp) {
        // Bill status and combo fields yield, for each language of the first item's name, a list
        // of key:name pairs in List.toString form, e.g. [A:Saved, B:Submitted]; any other field,
        // or one with no items, yields a LocaleString built from an empty string.
        if(currProp instanceof BillStatusProp){
            BillStatusProp billStatusProp = (BillStatusProp)currProp;
            List<BillStatusProp.StatusItemPro> items = billStatusProp.getStatusItems();
            if(CollectionUtil.isNotEmpty(items)){
                LocaleString itemLs = new LocaleString();
                BillStatusProp.StatusItemPro pro = items.get(0);
                pro.getStatusName().forEach((k, v) -> itemLs.setItem(k, items.stream().map(it -> it.getStatusKey()+":"+it.getStatusName().getItem(k)).collect(Collectors.toList()).toString()));
                return itemLs;
            }

        }else if(currProp instanceof ComboProp){
            ComboProp comboProp = (ComboProp)currProp;
            List<ValueMapItem> items = comboProp.getComboItems();
            if(CollectionUtil.isNotEmpty(items)){
                LocaleString itemLs = new LocaleString();
                ValueMapItem pro = items.get(0);
                pro.getName().forEach((k, v) -> itemLs.setItem(k, items.stream().map(it -> it.getValue()+":"+it.getName().getItem(k)).collect(Collectors.toList()).toString()));
                return itemLs;
            }

        }
        return new LocaleString("");
    }

    /**
     * 获取属性名称
     *
     * @param property property
     * @return LocaleString
     */
    private LocaleString getPropertyName(IDataEntityProperty property) {
        // Falls back to the property name as a single-language string when no display name is set.
        return property.getDisplayName() == null ? MulLangUtil.getLocaleStringBySingle(property.getName()) : property.getDisplayName();
    }

    /**
     * get property type
     *
     * @param property property
     * @return java.lang.String
     */
    private String getPropertyType(IDataEntityProperty property) {
        // Order matters: flex and entry come first, then any property whose Java type is
        // ILocaleString becomes ml_string before the base data test, base data and bill references
        // become REF, and multi-select base data is tagged like an entry. The remaining checks go
        // by property class or Java type, and whatever is left is mapped by ParamTypeEnum from the
        // Java type.
        Class<?> clazz = property.getPropertyType();
        // 弹性域类型过来的也需要做校验
        if (property instanceof FlexProp) {
            return DataType.FLEX.type();
        }
        // 分录类型
        if (property instanceof EntryProp) {
            return DataType.ENTRIES.type();
        }
        // 多语言字段
        if (clazz.equals(ILocaleString.class)) {
            return ML_STRING;
        }
        // 基础资料
        if (property instanceof BasedataProp) {
            return REF;
        }
        if (property instanceof RefBillProp) {
            return REF;
        }
        // 多选基础资料，当做分录处理
        if (property instanceof MulBasedataProp) {
            return DataType.ENTRIES.type();
        }
        // 日期类型
        if (property instanceof DateProp) {
            return DataType.DATE.type();
        }
        // 日期时间类型
        if (property instanceof DateTimeProp) {
            return DataType.DATE_TIME.type();
        }
        // 整形
        if (clazz.equals(Integer.class)) {
            return DataType.INTEGER.type();
        }
        // 大整形
        if (property instanceof BigIntProp) {
            return DataType.LONG.type();
        }
        // 整形
        if (property instanceof IntegerProp) {
            return DataType.INTEGER.type();
        }
        // 小数
        if (property instanceof DecimalProp) {
            return DataType.DECIMAL.type();
        }
        return ParamTypeEnum.getParamTypeByPropertyType(clazz).getType();
    }

    /**
     * 查询事件，过滤符合条件的数据
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        // The grid is refreshed before it is read, so the search runs over the rows currently
        // shown.
        this.getView().updateView(KEY_ENTRY_ENTITY);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        String text = searchEnterEvent.getText();
        // Empty text or an empty grid does nothing.
        if (entryEntity.isEmpty() || StringUtil.isEmpty(text)) {
            return;
        }
        List<Integer> indexs = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject o = entryEntity.get(i);
            String fullNumber = o.getString(FULL_NUMBER);
            String name = o.getString(NAME);
            // String.contains makes the match case-sensitive and matches anywhere in full_number
            // or name.
            if (fullNumber.contains(text) || name.contains(text)) {
                indexs.add(i);
            }
        }
        if (indexs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "MsbdApiEntityPropertyPlugin_8",
                    MSBD_MSCPA_FORMPLUGIN, new Object[0]));
            return;
        }
        int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
        // Every match is tinted and the focus moves to the number cell of the first match.
        grid.setRowBackcolor("#eff3fd", rows);
        grid.focusCell(rows[0], NUMBER);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_BTN_OK: {
                // Batch mode returns the selection grid after the parent check; single mode
                // returns exactly one checked row of the field grid.
                boolean isBatch = DataUtil.x(getPageCache().get(IS_BATCH));
                if (isBatch) {
                    DynamicObjectCollection entrySelects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
                    if (entrySelects.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("请至少选择一行。",
                                "MsbdApiEntityPropertyPlugin_9", MSBD_MSCPA_FORMPLUGIN, new Object[0]));
                    }
                    // Selection grid columns carry an s prefix, such as sfull_number, which
                    // checkPropSelect and toMap add to each key.
                    checkPropSelect("s", entrySelects);
                    break;
                }
                EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
                int[] rows = entry.getSelectRows();
                if (rows.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行。",
                            "MsbdApiEntityPropertyPlugin_10", MSBD_MSCPA_FORMPLUGIN, new Object[0]));
                    return;
                }
                // The single row is wrapped in a collection so both modes share
                // getBatchSelectedRowData, here with no prefix.
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(this.getModel().getEntryEntity(KEY_ENTRY_ENTITY).get(rows[0]));
                getView().returnDataToParent(getBatchSelectedRowData("", collection));
                getView().close();
                break;
            }
            case KEY_BTN_CANCEL: {
                this.getView().close();
                break;
            }
        }
    }

    /**
     * 通用批量获取选择属性数据
     *
     * @param prefix       字段前缀
     * @param entrySelects 已选择数据
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> getBatchSelectedRowData(String prefix, DynamicObjectCollection entrySelects) {
        List<Map<String, Object>> list = new ArrayList<>(entrySelects.size());
        for (DynamicObject entrySelect : entrySelects) {
            list.add(toMap(prefix, entrySelect));
        }
        Map<String, Object> map = new HashMap<>(3);
        map.put(PARAM_TYPE, getPageCache().get(PARAM_TYPE));
        map.put($_ROW, getPageCache().get($_ROW));
        // Collecting into a TreeSet keyed on full_number sorts the rows with ComparatorUtil's
        // string comparator and keeps one map per full_number that comparator treats as equal, so
        // a field picked twice is returned once.
        List<Map<String, Object>> collect =
                list.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(
                        () -> new TreeSet<>(Comparator
                                .comparing((Map<String, Object> o) -> DataUtil.s(o.get(FULL_NUMBER)),
                                        ComparatorUtil.getStringComparator()))), ArrayList::new));
        map.put(PARAM_DATA, collect);
        return map;
    }


    /**
     * 校验当前选择的数据中上级属性是否选择
     *
     * @param prefix       字段前缀
     * @param entrySelects 已选择数据
     */
    private void checkPropSelect(String prefix, DynamicObjectCollection entrySelects) {
        // Each pick is compared with the path of the field it sits under; parent paths that were
        // not picked themselves are collected in sorted order.
        String fullNumName = prefix + FULL_NUMBER;
        Set<String> fullNumSet =
                entrySelects.stream().map(it -> it.getString(fullNumName)).collect(Collectors.toSet());
        Set<String> notSelectSet = new TreeSet<>(ComparatorUtil.getStringComparator());
        for (DynamicObject map : entrySelects) {
            // 字段全路径：fiamcompany.fname.enUS
            String fullNumber = map.getString(fullNumName);
            String[] nums = fullNumber.split("\\.");
            // 分割父节点数据类型
            Pair<String, String> dataType = ApiEntityPropertyPlugin.getParentDataType(map.getString(prefix + PARENT_DATA_TYPE));
            // 父节点父节点数据类型，父节点数据类型
            String ppDataType = dataType.getKey();
            String parentDataType = dataType.getValue();
            // 父节点完整类型
            String parentAllType = map.getString(prefix + PARENT_ALL_TYPE);
            /* 如果是一级属性或者是引用子属性，直接跳过校验 */
            boolean firstLevel = isFirstLevel(ppDataType, parentDataType, nums, parentAllType);

            if (firstLevel) {
                continue;
            }
            // Example: entry.qty picked under node bill.entry@REF@Entries has parent type
            // REF@Entries and parent_all_type @Entries, is not first level, drops one segment and
            // so requires entry, the entry's own leading row, to be picked too.
            int dotCount = ApiEntityPropertyPlugin.getDotCount(ppDataType, parentDataType, parentAllType);
            String upNum = String.join(".", Arrays.copyOfRange(nums, 0, nums.length - dotCount));
            if (!fullNumSet.contains(upNum)) {
                notSelectSet.add(upNum);
            }
        }
        // 提示上级属性未选择，是否继续
        if (notSelectSet.isEmpty()) {
            // With nothing missing the data is returned at once; otherwise the user is asked, and
            // confirmCallBack returns the same data unless the answer is No.
            getView().returnDataToParent(getBatchSelectedRowData(prefix, entrySelects));
            getView().close();
            return;
        }
        getView().showConfirm(String.format(ResManager.loadKDString("上级属性 %s  未选择，是否继续？",
                        "MsbdApiEntityPropertyPlugin_11", MSBD_MSCPA_FORMPLUGIN, new Object[0]), notSelectSet),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(NOT_SELECT));
    }

    /**
     * 确认回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the missing-parent question is handled here; answering No leaves the form open so
        // the selection can be changed.
        if (NOT_SELECT.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.No) {
                return;
            }
            DynamicObjectCollection entrySelects =
                    this.getModel().getEntryEntity(KEY_ENTRY_SELECT);
            getView().returnDataToParent(getBatchSelectedRowData("s", entrySelects));
            getView().close();
        }
    }

    /**
     * 批量获取指定已选择属性数据
     *
     * @param prefix    字段前缀
     * @param rowEntity 行数据
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String, Object> toMap(String prefix, DynamicObject rowEntity) {
        // Copies the ten row columns into keys without the prefix, so single and batch results
        // have the same shape.
        Map<String, Object> map = new HashMap<>(10);
        map.put(NUMBER, rowEntity.get(prefix + NUMBER));
        map.put(FULL_NUMBER, rowEntity.get(prefix + FULL_NUMBER));
        map.put(NAME, rowEntity.get(prefix + NAME));
        map.put(DATA_TYPE, rowEntity.get(prefix + DATA_TYPE));
        map.put(REQUIRED, rowEntity.get(prefix + REQUIRED));
        map.put(PARENT_DATA_TYPE, rowEntity.get(prefix + PARENT_DATA_TYPE));
        map.put(VALUE, rowEntity.get(prefix + VALUE));
        map.put(DATA_SCHEMA, rowEntity.get(prefix + DATA_SCHEMA));
        map.put(IS_PARENT, rowEntity.get(prefix + IS_PARENT));
        map.put(PARENT_ALL_TYPE, rowEntity.get(prefix + PARENT_ALL_TYPE));
        return map;
    }



    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Display modes named by the $ShowProperty parameter. Tree and grid compare the cached name
     * exactly, and showNodeProperty also matches any name containing ENTRIES when it adds the
     * leading entry row.
     */
    public enum ShowProperty {
        /** 属性，只显示引用字段 */
        PROPERTY,
        /** 不显示多选基础资料 */
        NOT_MB_PROPERTY,
        /** 仅属性 */
        ONLY_PROPERTY,
        /** 仅引用 */
        REF,
        /** 仅分录 */
        ENTRIES,
        /** 真实分录 子项 + 多选*/
        REAL_ENTRIES,
        REF_ENTRIES, ;
    }


    /**
     * In batch mode each row click syncs the selection grid with the field grid's checked rows and
     * updates the picked-count label.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        boolean isBatch = DataUtil.x(this.getPageCache().get(IS_BATCH));
        if (isBatch) {
            this.addSelectFields();
            DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            Label label = this.getView().getControl("labelcount");
            label.setText(String.format(ResManager.loadKDString("已选（%s）",
                    "MsbdApiEntityPropertyPlugin_13", MSBD_MSCPA_FORMPLUGIN, new Object[0]), selects.size()));
        }
    }

    /**
     * A change of more than one row since the stored history is handled in bulk: growth rebuilds
     * this node's picks from the whole selection, and shrinkage removes all of this node's picks
     * and clears the history. A change of one row or less toggles a single pick. Without history,
     * more than one checked row is bulk and exactly one is a single add. Example: history [0,2]
     * and now [0,1,2,3] differ by two, so the picks are rebuilt.
     */
    private void addSelectFields() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String rowsHis = (String) getPageCache().get(SELECT_ROWS_HIS);
        if (null != rowsHis) {
            JSONArray selectRowsHis = JSON.parseArray(rowsHis);
            if (selectRows.length - selectRowsHis.size() > 1) {
                this.alreadySelectFieldBatch();
                getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(selectRows));
            }else if(selectRows.length - selectRowsHis.size() < -1){
                this.batchDeleteSelectEntryRows();
                getPageCache().put(SELECT_ROWS_HIS, null);
            } else {
                alreadySelectField();
            }
        } else {
            if (selectRows.length > 1) {
                this.alreadySelectFieldBatch();
                getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(selectRows));
            } else if (selectRows.length == 1) {
                alreadySelectField();
            }
        }
        getModel().updateCache();
    }


    /**
     * entryRowIsCheck reports whether a row was added and which one was dropped. A drop deletes
     * the pick whose selectfieldid is currentNode#row, using its seq minus one as the row index;
     * an add copies the focused row of the field grid.
     */
    private void alreadySelectField() {
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
        Map<String, Object> checkMap = entryRowIsCheck(KEY_ENTRY_ENTITY);
        if (!(boolean)checkMap.get("isCheck")) {
            int rowIndexDel = (Integer) checkMap.get("rowIndex");
            String currNodeId = getPageCache().get("currNodeId");
            DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            for (DynamicObject select : selects) {
                if (select.getString("selectfieldid").equals(currNodeId + "#" + rowIndexDel)) {
                    getModel().deleteEntryRow(KEY_ENTRY_SELECT, (select.getInt("seq") - 1));
                    this.getView().updateView(KEY_ENTRY_SELECT);
                    break;
                }
            }
        } else {
            this.createNewSelectEntryRow(rowIndex, null);
        }
    }

    /**
     * Deletes every pick whose selectfieldid, up to the #, equals the current node, then adds one
     * pick per checked row, so this node's picks mirror the grid.
     */
    private void alreadySelectFieldBatch() {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        String currNodeId = getPageCache().get("currNodeId");
        if (selects.size() > 0) {
            List<Integer> delRowList = new ArrayList<>();
            for (DynamicObject select : selects) {
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"),"#");
                if (currNodeId.equals(currNodeId_S)) {
                    delRowList.add(select.getInt("seq") - 1);
                }
            }
            getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowList.stream().mapToInt(Integer::valueOf).toArray());
        }
        this.batchCreateNewSelectEntryRows();
    }

    private void batchCreateNewSelectEntryRows() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        String currNodeId = getPageCache().get("currNodeId");
        for (int i : selectRows) {
            this.createNewSelectEntryRow(i, currNodeId);
        }
    }

    /**
     * Copies one field-grid row into a new selection row under the s-prefixed column names and
     * tags it node#row, so that it can later be restored or removed per node; a given parentNodeId
     * overrides the cached current node.
     */
    private void createNewSelectEntryRow(int rowIndex, String parentNodeId) {
        StringBuilder name = new StringBuilder();
        String currNodeId = null != parentNodeId? parentNodeId : getPageCache().get("currNodeId");
        name.append(getModel().getValue(FULL_NUMBER, rowIndex).toString());
        String number = getModel().getValue(NUMBER, rowIndex).toString();
        // add  select field row.
        int index = getModel().createNewEntryRow(KEY_ENTRY_SELECT);
        getModel().setValue("selectfieldid", currNodeId + "#" + rowIndex, index);
        getModel().setValue("sfull_number", name.toString(), index);
        getModel().setValue("snumber", number, index);
        getModel().setValue("sname", getModel().getValue(NAME, rowIndex), index);
        getModel().setValue("sdata_type", getModel().getValue(DATA_TYPE, rowIndex), index);
        getModel().setValue("srequired", getModel().getValue(REQUIRED, rowIndex), index);
        getModel().setValue("sparent_data_type",
                getModel().getValue(PARENT_DATA_TYPE, rowIndex), index);
        getModel().setValue("svalue", getModel().getValue(VALUE, rowIndex), index);
        getModel().setValue("sdata_schema", getModel().getValue(DATA_SCHEMA, rowIndex),
                index);
        getModel().setValue("sis_parent", getModel().getValue(IS_PARENT, rowIndex), index);
        getModel().setValue("sparent_all_type",getModel().getValue(PARENT_ALL_TYPE, rowIndex),index);
        /*分录节点下选择非首行时，自动选择首行的分录属性*/
        if (rowIndex != 0 && currNodeId.contains("@Entries")) {
            DynamicObjectCollection selectEntitys = getModel().getEntryEntity(KEY_ENTRY_SELECT);
            String billentry = getModel().getValue(FULL_NUMBER, 0).toString();
            for (DynamicObject selectObj : selectEntitys) {
                String fullnumber = selectObj.getString("sfull_number");
                if (fullnumber.equals(billentry)) {
                    return;
                }
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
            int focusRowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY_ENTITY);
            int[] selectrows = entryGrid.getSelectRows();
            int[] newSelectRows = Arrays.copyOf(selectrows, selectrows.length + 1);
            newSelectRows[selectrows.length] = 0;
            entryGrid.selectRows(newSelectRows, focusRowIndex);
            getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(newSelectRows));

            int entryIndex = getModel().createNewEntryRow(KEY_ENTRY_SELECT);
            getModel().setValue("selectfieldid", currNodeId + "#" + 0, entryIndex);
            getModel().setValue("sfull_number", billentry, entryIndex);
            getModel().setValue("snumber", getModel().getValue(NUMBER, 0), entryIndex);
            getModel().setValue("sname", getModel().getValue(NAME, 0), entryIndex);
            getModel().setValue("sdata_type", getModel().getValue(DATA_TYPE, 0), entryIndex);
            getModel().setValue("srequired", getModel().getValue(REQUIRED, 0), entryIndex);
            getModel().setValue("sparent_data_type", getModel().getValue(PARENT_DATA_TYPE, 0),entryIndex);
            getModel().setValue("svalue", getModel().getValue(VALUE, 0), entryIndex);
            getModel().setValue("sdata_schema", getModel().getValue(DATA_SCHEMA, 0), entryIndex);
            getModel().setValue("sis_parent", getModel().getValue(IS_PARENT, 0), entryIndex);
            getModel().setValue("sparent_all_type", getModel().getValue(PARENT_ALL_TYPE, 0), entryIndex);
        }
    }


    /**
     * The first call for a node stores the selection and reports an add with row -1. Later calls
     * report an add when more rows are checked than in the history, name the first history row
     * that is no longer checked, and store the new selection.
     */
    private Map<String, Object> entryRowIsCheck(String entrykey) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(entrykey);
        int[] selectRows = entryGrid.getSelectRows();
        Map<String, Object> result = new HashMap<>(2);
        int rowIndex = -1;
        boolean isCheck = true;

        if (getPageCache().get(SELECT_ROWS_HIS) == null) {
            getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(selectRows));
        } else {
            JSONArray selectRowsHis = JSON.parseArray(getPageCache().get(SELECT_ROWS_HIS));
            /*选中的行数大于已选择行数时，为添加*/
            isCheck = selectRowsHis.size() < selectRows.length;
            rowIndex = compareWithHis(selectRows, selectRowsHis);
            getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(selectRows));
        }
        result.put("isCheck", isCheck);
        result.put("rowIndex", rowIndex);
        return result;
    }

    /**
     * Returns the first history row missing from the current selection, or -1. Example: history
     * [1,3,4] and now [1,4] give 3.
     */
    private int compareWithHis(int[] selectRows, JSONArray selectRowsHis) {
        int reRow = -1;
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        for (Object index : selectRowsHis) {
            if (!selectRowsList.contains(index)) {
                reRow = (int) index;
                break;
            }
        }
        return reRow;
    }


    /**
     * Re-checks the grid rows recorded as node#row for this node, focuses the first of them and
     * stores them as the new history.
     */
    private void entryRowSelect(String currNodeId) {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        if (selects.size() > 0) {
            List<Integer> selectRows = new ArrayList<>();
            for (DynamicObject select : selects) {
                String currNodeId_S = StringUtils.substringBefore(select.getString("selectfieldid"),"#");
                if (currNodeId_S.equals(currNodeId)) {
                    selectRows.add(Integer.valueOf(StringUtils.substringAfter(select.getString("selectfieldid"),"#")));
                }
            }
            if (selectRows.size() > 0) {
                int[] selectRowsArr = selectRows.stream().mapToInt(Integer::valueOf).toArray();
                EntryGrid grid = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
                grid.selectRows(selectRowsArr, selectRowsArr[0]);
                getPageCache().put(SELECT_ROWS_HIS,JSON.toJSONString(selectRowsArr));
            }
        }
    }

    /**
     * True when some pick carries exactly this node#row id; false when there are no picks.
     */
    private boolean isAlreadySelect(String selectfieldid) {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        if (selects.size() > 0) {
            for (DynamicObject select : selects) {
                if (selectfieldid.equals(select.getString("selectfieldid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 删除已选择数据中属于当前节点的行 */
    private void batchDeleteSelectEntryRows() {
        DynamicObjectCollection selects = getModel().getEntryEntity(KEY_ENTRY_SELECT);
        List<Integer> delRowsIndexList = new ArrayList<>();
        String currNodeId = getPageCache().get("currNodeId");
        //获取已选择数据中当前节点下的数据
        for (DynamicObject select : selects) {
            // A pick is removed when its whole selectfieldid contains the current node id, and its
            // seq minus one gives the row index to delete.
            if (select.getString("selectfieldid").contains(currNodeId)) {
                delRowsIndexList.add(select.getInt("seq") - 1);
            }
        }
        //删除已选择数据中当前节点下的数据
        getModel().deleteEntryRows(KEY_ENTRY_SELECT, delRowsIndexList.stream().mapToInt(Integer::valueOf).toArray());
        this.getView().updateView(KEY_ENTRY_SELECT);
    }

    /**
     * Outside batch mode the picked-fields panel alreadyselectflex is hidden; the field grid gets
     * an ismul flag equal to the batch setting through its control metadata.
     */
    private void isMul(){
        boolean isBatch = DataUtil.x(this.getPageCache().get(IS_BATCH));
        if(!isBatch){
            this.getView().setVisible(false,"alreadyselectflex");
        }
        Map<String, Object> ismul = new HashMap<>();
        ismul.put("ismul", isBatch);
        this.getView().updateControlMetadata(KEY_ENTRY_ENTITY, ismul);
    }

    public static Pair<String, String> getParentDataType(String parentDataType) {
        String[] dataType = parentDataType.split("@");
        return new Pair<>(dataType[0], dataType[1]);
    }

    /**
     * 判断是否为一级属性或引用的直接子属性，此类属性无需校验上级是否选择
     */
    public static boolean isFirstLevel(String ppDataType, String parentDataType, String[] nums, String parentAllType) {
        if (nums.length == 1) {
            return true;
        }
        // A tag chain made only of REF tags, e.g. @REF@REF, means the field sits under references
        // alone and needs no parent pick.
        List<String> list = Arrays.stream(parentAllType.split("@")).filter(StringUtil::isNotEmpty).distinct().collect(Collectors.toList());
        if (list.size() == 1 && REF.equals(list.get(0))) {
            return true;
        }
        // Under a reference or multilingual node, a two-segment path, or a three-segment one whose
        // grandparent is also a reference or multilingual, counts as first level.
        if (REF.equals(parentDataType) || ML_STRING.equals(parentDataType)) {
            if (nums.length == 2) {
                return true;
            }
            if (nums.length == 3 && (REF.equals(ppDataType) || ML_STRING.equals(ppDataType))) {
                return true;
            }
        }
        return false;
    }

    public static int getDotCount(String ppDataType, String parentDataType, String parentAllType) {
        int dotCount;
        if (ML_STRING.equals(parentDataType)) {
            if (REF.equals(ppDataType)) {
                // 除去两个一级属性 @REF@ml_string
                dotCount = 3;
            } else {
                dotCount = 2;
            }
        } else if (REF.equals(ppDataType) && REF.equals(parentDataType)) {
            dotCount = StringUtil.countMatches(parentAllType, '@');
            if (parentAllType.startsWith("@Entries@Entries")) {
                dotCount -= 1;
            }
        } else if (REF.equals(parentDataType)) {
            dotCount = 2;
        } else {
            dotCount = 1;
        }
        return dotCount;
    }


}
