// Stand-in for the host platform: the operation pipeline. Registered operation plug-ins and validators of
// op.<entityId>.<opKey> run in the host's order: onPreparePropertys, onAddValidators, the validators (a bill
// with an error message is dropped, its messages land in the result), beforeExecuteOperationTransaction,
// beginOperationTransaction, the operation itself, endOperationTransaction, afterExecuteOperationTransaction.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {
    private Operations() {
    }

    /** The operations the stand-in carries out itself; any other key only runs its plug-ins. */
    public static boolean isBuiltIn(String opKey) {
        switch (opKey) {
        case "save":
        case "delete":
        case "submit":
        case "unsubmit":
        case "audit":
        case "unaudit":
        case "enable":
        case "disable":
            return true;
        default:
            return false;
        }
    }

    public static OperationResult run(String opKey, String entityId, DynamicObject[] objs, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> registered = new ArrayList<>();
        for (String cls : Registry.opPlugins(entityId, opKey)) {
            Object o = Registry.create(cls);
            if (o instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
                p.setEntityKey(entityId);
                p.setOperateKey(opKey);
                p.setBillEntityType(type);
                p.setOption(opt);
                p.setOperationResult(result);
                plugins.add(p);
            } else if (o instanceof AbstractValidator) {
                registered.add((AbstractValidator) o);
            } else {
                throw new IllegalStateException(cls + " is neither an operation plug-in nor a validator");
            }
        }
        DynamicObject[] data = objs == null ? new DynamicObject[0] : objs;
        result.setBillCount(data.length);
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(opKey, data);
            add.getValidators().addAll(registered);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(add);
            }
            data = validate(add.getValidators(), entityId, opKey, opt, data, result);
            if (data.length == 0 && objs != null && objs.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
            data = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            // No transaction is opened here, unlike the host, which runs the operation and these
            // transaction events inside one database transaction and rolls it back on failure; a
            // KDBizException thrown after execute leaves the saved data in place.
            execute(opKey, entityId, type, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : data) {
                pks.add(o.getPkValue());
            }
            result.setSuccessPkIds(pks);
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (KDBizException e) {
            OperateErrorInfo info = new OperateErrorInfo(e.getClass().getName(), ErrorLevel.Error, null);
            info.setMessage(e.getMessage());
            info.setEntityKey(entityId);
            result.addErrorInfo(info);
            result.setMessage(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    private static DynamicObject[] validate(List<AbstractValidator> validators, String entityId, String opKey,
            OperateOption opt, DynamicObject[] data, OperationResult result) {
        Set<Integer> invalid = new HashSet<>();
        for (AbstractValidator v : validators) {
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!invalid.contains(i)) {
                    valid.add(new ExtendedDataEntity(data[i], i, 0));
                }
            }
            v.setEntityKey(entityId);
            v.setOperateKey(opKey);
            v.setOption(opt);
            v.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            v.validate();
            for (OperateErrorInfo info : v.getMessages()) {
                result.addValidateInfo(info);
                if (info.getLevel() != ErrorLevel.Warning && info.getDataEntityIndex() >= 0) {
                    invalid.add(info.getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> kept = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!invalid.contains(i)) {
                kept.add(data[i]);
            }
        }
        return kept.toArray(new DynamicObject[0]);
    }

    private static void execute(String opKey, String entityId, MainEntityType type, DynamicObject[] data) {
        if (data.length == 0) {
            return;
        }
        // the built-in work of the operation's type (the entity's metadata may give a custom key a type, e.g. save)
        java.util.Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(entityId, opKey);
        switch (op != null && op.get("type") != null ? String.valueOf(op.get("type")) : opKey) {
        case "save":
            SaveServiceHelper.save(data);
            break;
        case "delete":
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : data) {
                pks.add(o.getPkValue());
            }
            DeleteServiceHelper.delete(entityId, new QFilter("id", "in", pks).toArray());
            break;
        case "submit":
            setStatus(type, data, "B");
            break;
        case "audit":
            setStatus(type, data, "C");
            break;
        case "unaudit":
        case "unsubmit":
            setStatus(type, data, "A");
            break;
        case "enable":
        case "disable":
            for (DynamicObject o : data) {
                o.set("enable", "enable".equals(opKey) ? "1" : "0");
            }
            SaveServiceHelper.save(data);
            break;
        case "statusconvert":
            // the metadata's operation names the field it sets and the value
            for (DynamicObject o : data) {
                o.set(String.valueOf(op.get("field")), op.get("value"));
            }
            SaveServiceHelper.save(data);
            break;
        default:
            break;
        }
    }

    /** Bills keep their status in billstatus; basedata that declares only status keeps it there. */
    private static void setStatus(MainEntityType type, DynamicObject[] data, String status) {
        String field = type.getProperty("billstatus") == null && type.getProperty("status") != null ? "status"
                : "billstatus";
        for (DynamicObject o : data) {
            o.set(field, status);
        }
        SaveServiceHelper.save(data);
    }
}
