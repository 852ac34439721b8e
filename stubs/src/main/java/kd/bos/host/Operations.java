// Part of the host stand-in (kd.bos): the operation executor. Every operation, from a service helper, a
// form or the launcher, runs here: the registered validators (an error drops the bill it names), then the
// registered services in the platform's order (new bills of a save or submit get their ids, and those with an empty
// billno the next number of the entity's coding rule, as the transaction begins), the operation's standard effect
// inside the transaction (save stores the bill, submit/audit/unsubmit/unaudit set billstatus and store it, delete
// removes it), rolled back when a service throws. Registration is metadata: op.ENTITY.OPKEY.validators / .services,
// optype.ENTITY.OPKEY for the standard effect of an operation key that is not itself a standard one (a standard key,
// status:X to set billstatus to X, or field:F=X to set the field F to X, each storing the bill), and
// coderule.ENTITY for the class whose generateNumber(entity, bill, org, rule) numbers the entity's bills.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public final class Operations {
    /** The operations run, each when it ends, for the launcher to show. */
    public static final List<String> RUN = new ArrayList<>();

    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] idsOrBills, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        Set<Object> loadedIds = new HashSet<>();
        for (Object o : idsOrBills) {
            // bills given by id are loaded once each, as the platform loads them (id in (...))
            DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : loadedIds.add(Values.key(o)) ? Store.load(entity, o) : null;
            if (bill != null) {
                bills.add(bill);
            }
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        OperationResult result = execute(opKey, entity, bills.toArray(new DynamicObject[0]), opt);
        RUN.add(opKey + " " + entity + " " + ids + (opt.isEmpty() ? "" : " " + opt) + ": " + (result.isSuccess() ? "success" : "failed"));
        return result;
    }

    public static String opType(String entity, String opKey) {
        String type = Meta.get("optype." + entity + "." + opKey);
        return type != null ? type : opKey;
    }

    private static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        if (bills.length == 0) {
            result.setSuccess(false);
            return result;
        }
        ExtendedDataEntity[] all = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            all[i] = new ExtendedDataEntity(bills[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        // The operation's plug-ins are made before its checks (a plug-in may hand its validators what they share
        // with it, written Class([]) in the metadata) and each one hears onReturnOperation however it ends.
        List<String> shared = new ArrayList<>();
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (String name : Meta.list("op." + entity + "." + opKey + ".services")) {
            AbstractOperationServicePlugIn service = create(name, AbstractOperationServicePlugIn.class, shared);
            service.setContext(opKey, option, result);
            service.onPreparePropertys(new ArrayList<>());
            services.add(service);
        }
        for (String name : Meta.list("op." + entity + "." + opKey + ".validators")) {
            AbstractValidator validator = create(name, AbstractValidator.class, shared);
            validator.setOperateKey(opKey);
            validator.setOption(option);
            List<ExtendedDataEntity> left = new ArrayList<>();
            for (ExtendedDataEntity e : all) {
                if (!failed.contains(e.getDataEntityIndex())) {
                    left.add(e);
                }
            }
            validator.setDataEntities(left.toArray(new ExtendedDataEntity[0]));
            try {
                validator.validate();
            } catch (RuntimeException e) {
                result.addValidateResult(validator.getValidateResult());
                result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error));
                result.setSuccess(false);
                returned(services, result);
                return result;
            }
            for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(info.getDataEntityIndex());
                }
            }
            result.addValidateResult(validator.getValidateResult());
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity e : all) {
            if (!failed.contains(e.getDataEntityIndex())) {
                valid.add(e);
            }
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            returned(services, result);
            return result;
        }
        DynamicObject[] dataEntities = new DynamicObject[valid.size()];
        for (int i = 0; i < dataEntities.length; i++) {
            dataEntities[i] = valid.get(i).getDataEntity();
        }
        Map<String, Map<Object, DynamicObject>> before = Store.snapshot();
        try {
            for (AbstractOperationServicePlugIn service : services) {
                service.beforeExecuteOperationTransaction(valid);
            }
            if ("save".equals(opType(entity, opKey)) || "submit".equals(opType(entity, opKey))) {
                for (DynamicObject bill : dataEntities) {
                    Store.giveIds(bill);
                    if (Meta.get("coderule." + entity) != null && bill.getString("billno").isEmpty()) {
                        bill.set("billno", number(entity, bill));
                    }
                }
            }
            for (AbstractOperationServicePlugIn service : services) {
                service.beginOperationTransaction(dataEntities);
            }
            standardEffect(opType(entity, opKey), dataEntities);
            if (Meta.get("pushandsave." + entity + "." + opKey) != null) {
                Botp.pushAndSave(entity, opKey, dataEntities, option);
            }
            for (AbstractOperationServicePlugIn service : services) {
                service.endOperationTransaction(dataEntities);
            }
        } catch (RuntimeException e) {
            Store.restore(before);
            for (AbstractOperationServicePlugIn service : services) {
                service.rollbackOperation(dataEntities);
            }
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error));
            result.setSuccess(false);
            returned(services, result);
            return result;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            ids.add(bill.getPkValue());
        }
        result.setSuccessPkIds(ids);
        try {
            for (AbstractOperationServicePlugIn service : services) {
                service.afterExecuteOperationTransaction(dataEntities);
            }
        } catch (RuntimeException e) {
            result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.Error));
        }
        returned(services, result);
        return result;
    }

    private static void returned(List<AbstractOperationServicePlugIn> services, OperationResult result) {
        for (AbstractOperationServicePlugIn service : services) {
            service.onReturnOperation(result);
        }
    }

    private static void standardEffect(String type, DynamicObject[] bills) {
        String status = null;
        switch (type) {
            case "save":
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    Store.delete(bill.getDataEntityType().getName(), bill.getPkValue());
                }
                return;
            default:
                // optype.ENTITY.OPKEY=status:X: an operation that sets billstatus to X (e.g. invalid) and stores the bill;
                // field:F=X: one that sets the field F to X (e.g. cancelinvalid, field:chequestatus=0) and stores the bill
                if (type.startsWith("field:") && type.indexOf('=') > 0) {
                    for (DynamicObject bill : bills) {
                        bill.set(type.substring("field:".length(), type.indexOf('=')), type.substring(type.indexOf('=') + 1));
                    }
                } else if (!type.startsWith("status:")) {
                    return;
                } else {
                    status = type.substring("status:".length());
                }
        }
        for (DynamicObject bill : bills) {
            if (status != null) {
                bill.set("billstatus", status);
            }
            Store.save(bill);
        }
    }

    /** The next number of the entity's coding rule (coderule.ENTITY). */
    private static String number(String entity, DynamicObject bill) {
        try {
            return (String) Class.forName(Meta.get("coderule." + entity))
                    .getMethod("generateNumber", String.class, DynamicObject.class, String.class, String.class).invoke(null, entity, bill, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot number a bill of " + entity, e);
        }
    }

    /** A plug-in by class name; Class(text) hands its constructor the text, Class([]) the operation's shared list. */
    private static <T> T create(String className, Class<T> type, List<String> shared) {
        try {
            int open = className.indexOf('(');
            if (open > 0 && className.endsWith(")")) {
                String arg = className.substring(open + 1, className.length() - 1).trim();
                Class<?> plugIn = Class.forName(className.substring(0, open).trim());
                return type.cast("[]".equals(arg) ? plugIn.getConstructor(List.class).newInstance(shared)
                        : plugIn.getConstructor(String.class).newInstance(arg));
            }
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the plug-in " + className, e);
        }
    }
}
