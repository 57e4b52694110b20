/*
 * Checks the detail entry of each quote factor on submit. Within one entity, no factor number may
 * appear twice, and every number that resolves to a field inside an entry of the chosen quote
 * bill's entity must point to the same entry. Both sets are cleared after each entity, so nothing
 * is compared across entities.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @Content: 取价因素-提交
 */
public class QuoteFactorSubmitValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the quote bill and each row's factor number to the loaded properties so that
        // validate can read them.
        Set<String> props = super.preparePropertys();
        props.add("quotebill");
        props.add("quotefactornumber");
        return props;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        Set<String> quoteFactorNumbers = new HashSet<>();
        Set<String> positions = new HashSet<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject quoteBillType = dataEntity.getDynamicObject("quotebill");
            DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get("entryentity");
            // Entities with no quote bill are skipped entirely, since the fields are resolved
            // against that bill's metadata.
            if (quoteBillType != null) {
                MainEntityType billEntity = EntityMetadataCache.getDataEntityType(quoteBillType.getString("number"));
                int seq = 0;
                for (DynamicObject row : entryentity) {
                    // seq is increased before blank rows are skipped, so messages give the 1-based
                    // position in the whole entry; for example, a duplicate in the third row after
                    // a blank second row is reported as row 3.
                    seq++;
                    String quaternary = row.getString("quotefactornumber");
                    if (StringUtils.isEmpty(quaternary)) {
                        continue;
                    }
                    String quaternaryNum = row.getString("quotefactornumber");
                    // 字段名是否重复
                    if (quoteFactorNumbers.contains(quaternary)) {
                        String msg = String.format(
                                ResManager.loadKDString("字段明细第%s行存在重复条目。",
                                        "QuoteFactorSubmitValidator_0", "mpscmm-msbd-pricemodel", new Object[0]), seq);
                        addMessage(data, msg, ErrorLevel.Error);
                    }
                    quoteFactorNumbers.add(quaternary);
                    if (StringUtils.isNotEmpty(quaternaryNum)) {
                        IDataEntityProperty property = billEntity.getAllFields().get(quaternaryNum);
                        // Fields whose parent is not an EntryType, such as header fields, add no
                        // entry name and so never cause the same-entry error.
                        if (property != null && property.getParent() instanceof EntryType) {
                            String position = property.getParent().getName();
                            positions.add(position);
                        }
                    }
                }
                quoteFactorNumbers.clear();
                //取价字段是否在相同分录
                if (positions.size() > 1) {
                    String msg = String.format(
                            ResManager.loadKDString("“取价因素字段”必须是同一分录，请维护。",
                                    "QuoteFactorSubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), seq);
                    addMessage(data, msg, ErrorLevel.Error);
                }
                positions.clear();
            }

        }
    }
}
