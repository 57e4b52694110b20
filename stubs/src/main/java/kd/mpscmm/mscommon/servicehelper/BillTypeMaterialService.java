// Stand-in for another app (mpscmm/mscommon): the material filter of a line type: materials whose service
// attributes hold the line type's (bd_linetype.serviceattribute); for material-info records through masterid.
package kd.mpscmm.mscommon.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

public class BillTypeMaterialService {
    public QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, Boolean isMaterialInfo) {
        DynamicObject lineType = Store.reference("bd_linetype", lineTypeId);
        if (lineType == null || Values.refPk(lineType, "serviceattribute") == null) {
            return new QFilter[] {new QFilter("id", "=", 0L)};
        }
        // the attributes are a multi-select reference (rows holding fbasedataid), or a plain list of ids where the
        // material type is not declared
        String path = Boolean.TRUE.equals(isMaterialInfo) ? "masterid.serviceattribute" : "serviceattribute";
        Object attribute = Values.refPk(lineType, "serviceattribute");
        return new QFilter[] {new QFilter(path + ".fbasedataid", "=", attribute).or(path, "=", attribute)};
    }
}
