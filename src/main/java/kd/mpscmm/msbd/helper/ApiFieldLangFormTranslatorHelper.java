/*
 * Turns a dotted field key into readable column names in the request language and writes them into
 * an entry of a form model. create fixes the language from the current request, and
 * entryFieldTranslate walks every entry row. For each row, bindColNames reads the row's field key,
 * translates it with getEntityKeyWithLang and stores the result in the display column.
 */
package kd.mpscmm.msbd.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;

/**
 * 根据字段key自动绑定字段名称工具类
 */
public class ApiFieldLangFormTranslatorHelper {
    private final IDataModel model;
    /**
     * 语言标识
     */
    private final String langName;


    private ApiFieldLangFormTranslatorHelper(IDataModel model, String langName) {
        this.model = model;
        this.langName = langName;
    }

    public static ApiFieldLangFormTranslatorHelper create(IDataModel model) {
        // The language's enum name, such as zh_CN, is the value getEntityKeyWithLang compares and
        // passes to getDisplayName.
        return new ApiFieldLangFormTranslatorHelper(model, RequestContext.get().getLang().name());
    }

    /**
     * @param fieldKey 字段key
     */
    public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey) {
        // Each segment is translated separately and the results are rejoined with dots. For
        // customer.number, if the bill has no number property and customer is a base data field,
        // number is looked up on customer's base entity.
        String[] splitKey = fieldKey.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < splitKey.length; i++) {
            String curSplitKey = splitKey[i];
            String name = curSplitKey;
            if (builder.length() != 0) {
                builder.append(".");
            }
            IDataEntityProperty property = dt.findProperty(curSplitKey);
            // An id segment always becomes the localized resource text rather than a property
            // name.
            if ("id".equals(curSplitKey)) {
                name = ResManager.loadKDString("内码", "SBS-D-636068", "mpscmm-msbd-scmcapi");
            } else if (property == null && i > 0) {
                IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                if (preProperty instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) preProperty;
                    MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                    name = baseProperty.getDisplayName().get(langName);
                }
            } else if (property != null) {
                name = property.getDisplayName().get(langName);
                if (StringUtils.isEmpty(name)) {
                    //中文环境，没维护的显示字段Key
                    if ("zh_CN".equals(langName)) {
                        return fieldKey;
                    }
                    //国际化环境，没维护的英文显示名称
                    name = property.getName();
                }
            }
            builder.append(name);
        }
        return builder.toString();
    }

    public void entryFieldTranslate(String entryKey, String entityKey, String fieldKey, String displayKey) {
        // Any blank argument leaves the model unchanged.
        if (StringUtils.isBlank(entryKey) || StringUtils.isBlank(entityKey)
                || StringUtils.isBlank(fieldKey) || StringUtils.isBlank(displayKey)) {
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        int count = this.model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            this.bindColNames(i, billEntityType, fieldKey, displayKey);
        }
    }

    private void bindColNames(int index, MainEntityType billEntityType, String fieldKey, String displayKey) {
        String sourceValue = String.valueOf(model.getValue(fieldKey, index));
        // Without entity metadata, the display column is left as it is.
        if (billEntityType != null && StringUtils.isNotBlank(sourceValue)) {
            String sourceColName = ApiFieldLangFormTranslatorHelper.getEntityKeyWithLang(this.langName, billEntityType, sourceValue);
            this.model.setValue(displayKey, sourceColName, index);
        }
    }

}
