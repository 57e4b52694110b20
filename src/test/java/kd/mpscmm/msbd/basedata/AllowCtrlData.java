package kd.mpscmm.msbd.basedata;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

/** Input for the allow-control tests: base data of another app and bills, made from JSON. */
public final class AllowCtrlData {

    private AllowCtrlData() {
    }

    /** An object of the entity, not saved. */
    public static DynamicObject bill(String entityId, String json) {
        // fastjson accepts unquoted keys and single-quoted strings, the form every caller writes.
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
    }

    /**
     * Builds and stores the object in one step; the returned object is the stored one.
     */
    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = bill(entityId, json);
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Org 1 (ORG1) with department 2 below it in the org relations, an outside department 3; planner group 41 (JHZ)
     * of org 1 with planners 11 (valid) and 13 (invalid), sales group 42 with operator 12; materials 31, 32 with
     * their sales info 21 and purchase info 22; material groups 51 (org 1) and 52 (another org).
     */
    public static void baseData() {
        save("bos_org", "{id:1,number:'ORG1',name:'总部',orgfunc:'01,15'}");
        save("bos_org", "{id:2,number:'DEPT1',name:'计划部',orgfunc:'15'}");
        save("bos_org", "{id:3,number:'DEPT9',name:'外部门',orgfunc:'15'}");
        // Only department 2 is related to org 1; department 3 has no relation row, which keeps it
        // outside.
        save("bos_org_relation", "{fromorg:1,toorg:2,fromviewtype:'15',toviewtype:'01'}");
        // Group 41 lists both planners; 13 is invalid in the group row and in its operator row
        // alike.
        save("bd_operatorgroup", "{id:41,number:'JHZ01',name:'计划一组',operatorgrouptype:'JHZ',enable:'1',createorg:1,"
                + "entryentity:[{id:11,operatornumber:'P01',operatorname:'张三',invalid:false},"
                + "{id:13,operatornumber:'P03',operatorname:'王五',invalid:true}]}");
        // Type XSZ, so this group and its operator 12 are no planner group.
        save("bd_operatorgroup", "{id:42,number:'XSZ01',name:'销售一组',operatorgrouptype:'XSZ',enable:'1',createorg:1,"
                + "entryentity:[{id:12,operatornumber:'P02',operatorname:'李四',invalid:false}]}");
        save("bd_operator", "{id:11,operatornumber:'P01',operatorname:'张三',operatorgrpid:41,invalid:false}");
        save("bd_operator", "{id:12,operatornumber:'P02',operatorname:'李四',operatorgrpid:42,invalid:false}");
        save("bd_operator", "{id:13,operatornumber:'P03',operatorname:'王五',operatorgrpid:41,invalid:true}");
        save("bd_material", "{id:31,number:'M01',name:'螺丝'}");
        save("bd_material", "{id:32,number:'M02',name:'螺母'}");
        save("bd_materialsalinfo", "{id:21,masterid:31}");
        save("bd_materialpurinfo", "{id:22,masterid:32}");
        save("bd_materialgroup", "{id:51,number:'MG01',name:'五金',createorg:1}");
        // Created by org 9, for which no org row exists.
        save("bd_materialgroup", "{id:52,number:'MG09',name:'外购件',createorg:9}");
    }
}
