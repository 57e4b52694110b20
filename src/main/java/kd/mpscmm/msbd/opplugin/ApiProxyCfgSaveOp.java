/*
 * Checks and fills in proxy configs before they are saved. For each entity it rejects a number
 * held by a different stored config, moves status A to C, sets the scenes plugin to the BOTP
 * service class when the scene is BOTP and none is set, and allows at most 10 match entries.
 * checkMainNunmber then checks the target assignment rows: at most one master-quantity field,
 * which must lie within a configured entry of the target bill, and split rows need a
 * master-quantity field. checkLegalEntry compares every row with target bill metadata, keeping
 * entries and fields on the master-quantity field's path or above it. Any failure throws
 * KDBizException and stops the save.
 */
package kd.mpscmm.msbd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.enums.AssignMethodItemsEnum;
import kd.mpscmm.msbd.enums.TargetEntryParamTypeEnum;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCBotpApiServiceImpl;

public class ApiProxyCfgSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Regex for a literal dot, used to split keys such as "entry.subentry.qty".
     */
    private static final String DELIMITER = "\\.";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        try (TraceSpan span = Tracer.create("ApiProxyCfgSaveOp", "beginOperationTransaction")) {

            super.beginOperationTransaction(e);
            DynamicObject[] entities = e.getDataEntities();
            // The numbers of all entities go into one query, so stored configs are loaded once per
            // batch.
            List<String> importNumlist = Arrays.stream(entities).map(obj -> obj.getString("number")).collect(Collectors.toList());
            //获取已经存在的单据相关的 ApiProxyCfg
            DynamicObject[] dbCfgNumList =
                    BusinessDataServiceHelper.load(
                            "msbd_tree_apiproxycfg",
                            "id,number",
                            (new QFilter("number", "in", importNumlist)).toArray());
            // Holds the pks of stored configs with a matching number; only its emptiness is used
            // below.
            List<Object> existNumList = Arrays.stream(dbCfgNumList).map(dynamicObject -> dynamicObject.getPkValue())
                    .collect(Collectors.toList());
            for (DynamicObject entity : entities) {
                String num = entity.getString("number");
                Long pkValue = (Long) entity.getPkValue();
                // A duplicate exists when some stored config with this number has a different pk.
                // Only stored configs with this entity's own number are considered.
                if (!existNumList.isEmpty() && Arrays.stream(dbCfgNumList).anyMatch(db -> db.getString("number").equals(num)
                        && !db.getPkValue().equals(pkValue))) {
                    String errorMessage = ResManager.loadKDString("“编码” 值 “%s” 已存在，请输入其他值。",
                            "ApiProxyCfgEditPlugin_1",
                            "mpscmm-msbd-scmcapi",
                            num);
                    throw new KDBizException(errorMessage);
                }

                String status = entity.getString("status");
                // Only status A is changed to C; any other status is saved as given.
                if ("A".equals(status)) {
                    entity.set("status", "C");
                }

                String bizScenes = entity.getString("bizscenes");
                String scensPlugin = entity.getString("scenesplugin");
                // Filled only when the plugin is empty and the scene is BOTP, so a plugin set by
                // the user is kept.
                if (StringUtils.isEmpty(scensPlugin) && "BOTP".equals(bizScenes)) {
                    String canonicalName = SCMCBotpApiServiceImpl.class.getCanonicalName();
                    entity.set("scenesplugin", canonicalName);
                }

                DynamicObjectCollection matchFieldCollection = entity.getDynamicObjectCollection("matchentry");
                // Ten match entries pass and eleven are rejected.
                if (matchFieldCollection.size() > 10) {
                    String errorMessage = ResManager.loadKDString("匹配源单最多支持配置10个源单据字段，请减少字段后重试。",
                            "ApiProxyCfgOPPlugin_7",
                            "mpscmm-msbd-scmcapi");
                    throw new KDBizException(errorMessage);
                }

                // Runs after the checks above, so for one entity a duplicate number or too many
                // match entries is reported first.
                checkMainNunmber(entity);
            }

        }
    }

    /**
     * Walks the assignment rows once, collecting target-bill entry keys, the master-quantity key
     * and the positions of master-quantity and split rows, then checks them in order: count,
     * placement, metadata, split dependency.
     */
    private void checkMainNunmber(DynamicObject entity) {

        DynamicObjectCollection tarFiledCollection = entity.getDynamicObjectCollection("assignentry");
        DynamicObject tarbill = entity.getDynamicObject("targetbill");
        List<Integer> mainNumberIndexList = new ArrayList<>(8);
        List<Integer> coverIndexList = new ArrayList<>(8);
        MainEntityType tarEntityType = null;
        Map<String, EntityType> tarEntityTypeAllEntities = new HashMap<>();
        if (tarbill != null) {
            tarEntityType = MetadataServiceHelper.getDataEntityType(tarbill.getString("number"));
            //所有分录
            tarEntityTypeAllEntities = tarEntityType.getAllEntities();
        }
        // count is the 1-based position of the row among all assignment rows, entry rows included;
        // the index lists are only checked for size or emptiness.
        int count = 0;
        String mainNumberKey = "";
        Set<String> entrysKeySet = new HashSet<>();
        for (DynamicObject tarFiled : tarFiledCollection) {
            //目标单字段key
            String fullKey = tarFiled.getString("tarbillassignfieldkey");
            //目标单字段参数类型
            String paramType = tarFiled.getString("tarparamtype");
            count++;
            if (TargetEntryParamTypeEnum.ENTRIES.getType().equals(paramType)) {
                //分录字段,只收集目标单中存在的分录
                String[] entryKeys = fullKey.split(DELIMITER);
                // Keeps only entry rows whose last key segment is an entity of the target bill, so
                // "entry.subentry" is checked as "subentry"; with no target bill the map is empty
                // and every entry row is dropped.
                if (!tarEntityTypeAllEntities.containsKey(entryKeys[entryKeys.length - 1])) continue;
                entrysKeySet.add(fullKey);
            } else {
                String assginMethod = tarFiled.getString("assignmethod");
                if (AssignMethodItemsEnum.MASTER_QTY.getValue().equals(assginMethod)) {
                    // With several master-quantity rows the last key wins here, but that case is
                    // rejected right after the loop.
                    mainNumberKey = fullKey;
                    mainNumberIndexList.add(count);
                }
                if (AssignMethodItemsEnum.PRESENT.getValue().equals(assginMethod)) {
                    coverIndexList.add(count);
                }
            }
        }


        if (mainNumberIndexList.size() > 1) {
            String errorMessage = ResManager.loadKDString("目标单赋值中“数量主字段”仅能有一个。",
                    "ApiProxyCfgOPPlugin_0",
                    "mpscmm-msbd-scmcapi");
            throw new KDBizException(errorMessage);
        }

        // mainNumberKey stays "" when no row is a master-quantity row, and then these placement
        // checks are skipped.
        if (StringUtils.isNotBlank(mainNumberKey)) {
            if (entrysKeySet.isEmpty()) {
                String errorMessage = ResManager.loadKDString("目标单赋值中“数量主字段”必须处于分录或子分录中。",
                        "ApiProxyCfgOPPlugin_1",
                        "mpscmm-msbd-scmcapi");
                throw new KDBizException(errorMessage);

            }
            boolean hasEntryKey = false;
            for (String entryKey : entrysKeySet) {
                // Substring test: "entry.qty" contains the entry key "entry" and passes.
                if (mainNumberKey.contains(entryKey)) {
                    hasEntryKey = true;
                    break;
                }
            }
            if (!hasEntryKey) {
                String errorMessage = ResManager.loadKDString("目标单赋值中“数量主字段”必须处于分录或子分录中。",
                        "ApiProxyCfgOPPlugin_1",
                        "mpscmm-msbd-scmcapi");
                throw new KDBizException(errorMessage);
            }

            // A non-empty result holds one or more messages, and they are all thrown together.
            String errorMessage = checkLegalEntry(mainNumberKey, entity);
            if (StringUtils.isNotEmpty(errorMessage)) {
                throw new KDBizException(errorMessage);
            }

        }

        // Split rows (PRESENT), which the message calls proportional split, are only allowed
        // alongside a master-quantity field.
        if (mainNumberIndexList.isEmpty() && !coverIndexList.isEmpty()) {

            String errorMessage = ResManager.loadKDString("目标单赋值配置了“按比例拆分”字段，请同步配置“数量主字段”。",
                    "ApiProxyCfgOPPlugin_6",
                    "mpscmm-msbd-scmcapi");
            throw new KDBizException(errorMessage);
        }

    }


    /**
     * Returns "" when there is no target bill or every row passes; otherwise one newline-ended
     * message per failing row, except that a master-quantity field missing from the metadata
     * returns at once with only that message.
     */
    private String checkLegalEntry(String mainNumberKey, DynamicObject entity) {

        StringBuilder errorMessageBuilder = new StringBuilder();
        DynamicObject tarbill = entity.getDynamicObject("targetbill");
        if (tarbill != null) {
            MainEntityType tarEntityType = MetadataServiceHelper.getDataEntityType(tarbill.getString("number"));
            IDataEntityProperty mainNumProperty = RowDataModel.findProperty(tarEntityType, mainNumberKey);
            if (mainNumProperty == null) {
                errorMessageBuilder.append(ResManager.loadKDString("目标单未找到“数量主字段”“{0}”。",
                        "ApiProxyCfgOPPlugin_5",
                        "mpscmm-msbd-scmcapi", mainNumberKey));
                return errorMessageBuilder.toString();
            }
            boolean isSubEntry = mainNumProperty.getParent() instanceof SubEntryType;
            // Strips ".fieldName" to get the entry path. Example: "entry.subentry.qty" gives
            // preffixKey "entry.subentry" and preffixKeyEntry "entry"; "entry.qty" gives "entry"
            // for both.
            String preffixKey = StringUtils.substringBeforeLast(mainNumberKey, "." + mainNumProperty.getName());
            String preffixKeyEntry = preffixKey.split(DELIMITER)[0];
            DynamicObjectCollection tarFiledCollection = entity.getDynamicObjectCollection("assignentry");
            for (DynamicObject tarFiled : tarFiledCollection) {
                String fullKey = tarFiled.getString("tarbillassignfieldkey");
                String paramType = tarFiled.getString("tarparamtype");
                if (TargetEntryParamTypeEnum.ENTRIES.getType().equals(paramType)) {
                    //分录须为数量主字段所在分录或其父分录
                    if (preffixKey.equals(fullKey) || preffixKeyEntry.equals(fullKey)) continue;
                    errorMessageBuilder = errorMessageBuilder.append(ResManager.loadKDString("目标单赋值中所选分录“{0}”须与“数量主字段”的分录“{1}”相同或为它的父分录。",
                            "ApiProxyCfgOPPlugin_3",
                            "mpscmm-msbd-scmcapi", fullKey, preffixKey)).append("\n");
                } else {
                    IDataEntityProperty checkProperty = RowDataModel.findProperty(tarEntityType, fullKey);
                    if (checkProperty == null) {
                        errorMessageBuilder = errorMessageBuilder.append(ResManager.loadKDString("目标单未找到字段{0}。",
                                "ApiProxyCfgOPPlugin_4",
                                "mpscmm-msbd-scmcapi", fullKey)).append("\n");
                        continue;
                    }
                    IDataEntityType parent = checkProperty.getParent();
                    // Header fields always pass, since they lie above every entry.
                    if (parent instanceof MainEntityType){
                        continue;
                    }
                    boolean pass;
                    if (parent instanceof SubEntryType){
                         // A sub-entry field passes only when the master-quantity field is itself
                         // in a sub-entry and the key starts with the same sub-entry path; with
                         // master "entry.qty", "entry.subentry.price" fails.
                         pass = isSubEntry && fullKey.startsWith(preffixKey);
                    }else {
                         // The exact-class check lets only plain EntryType fields through here,
                         // and the key must start with the master-quantity field's top-level
                         // entry; with master "entry.subentry.qty", "entry.price" passes.
                         pass = EntryType.class.equals(parent.getClass()) && fullKey.startsWith(preffixKeyEntry);
                    }
                    if (!pass) {
                        errorMessageBuilder = errorMessageBuilder.append(ResManager.loadKDString("目标单赋值中所选字段“{0}”必须与“数量主字段”“{1}”处于同一层级或上级层级中。",
                                "ApiProxyCfgOPPlugin_2",
                                "mpscmm-msbd-scmcapi", fullKey, mainNumberKey)).append("\n");
                    }

                }
            }
        }
        return errorMessageBuilder.toString();
    }
}
