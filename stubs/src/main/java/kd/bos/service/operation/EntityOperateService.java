// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs one operation of an entity on its bills, as bound in the entity's metadata (see
 * kd.bos.orm.DataStore: "operations" with "service", "rules", "validators", "tasks"). This class is
 * also the service of an operation that names none. The host makes the service, gives it the
 * option, calls initialize, then excute, which goes:
 * <ol>
 * <li>preparePropertys (every field is loaded here anyway);</li>
 * <li>the validators: addDefaultValidator (the service's own, then the metadata's), then each
 *     rule's onAddValidators;</li>
 * <li>validate: each validator runs on all the bills; a bill with an Error drops out, its messages
 *     stay in the result;</li>
 * <li>with bills left, callOperationTransaction: in a transaction, executeOperate, then each rule's
 *     endOperationTransaction; a throw rolls the transaction back and goes on to the caller;</li>
 * <li>the success ids and bill numbers, each rule's afterExecuteOperationTransaction and each task,
 *     on the bills that went through;</li>
 * <li>release (also after a throw), then writeLog.</li>
 * </ol>
 * The default executeOperate saves the bills for an operation of type save, and for an operation
 * whose parameter names statusProp and value, sets that field to the value and saves; other
 * operations change nothing. Each step is recorded in {@link #getSteps()}.
 */
public class EntityOperateService {
    private static final List<String> STEPS = Collections.synchronizedList(new ArrayList<>());

    protected MainEntityType billEntityType;
    protected MainEntityType subEntityType;
    protected String operationKey;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> operation;
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();
    private final OperationResult operationResult = new OperationResult();
    private final List<AbstractOpBizRuleAction> rules = new ArrayList<>();
    private ValidationService validationService;

    /** Host side: the steps of all operations run so far (the list itself; clear it to start anew). */
    public static List<String> getSteps() {
        return STEPS;
    }

    /** Host side: the option the caller gave; set before initialize. */
    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.subEntityType = entityType;
        this.operationKey = operationKey;
        this.operation = EntityMetadataCache.getDataEntityOperate(entityType.getName(), operationKey);
        if (operation == null) {
            throw new KDBizException("Entity " + entityType.getName() + " has no operation " + operationKey);
        }
        if (dataEntities != null) {
            this.dataEntities = dataEntities;
        }
        for (String rule : names("rules")) {
            AbstractOpBizRuleAction action = (AbstractOpBizRuleAction) newInstance(rule);
            action.setContext(entityType, option);
            rules.add(action);
        }
        step("initialize " + getClass().getName() + " (type " + getOperateType() + ")");
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Runs the operation on the stored bills of those ids; ids not in the store are left out. */
    public OperationResult excute(Object[] ids) throws Exception {
        return excute(BusinessDataServiceHelper.load(ids, billEntityType));
    }

    /** Runs the operation on the bills (see the class comment). */
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
        operationResult.setBillCount(dataEntities.length);
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        step("preparePropertys " + fieldKeys);
        setDataEntities(dataEntities);
        extendDataEntitySet = new ExtendedDataEntitySet();
        for (DynamicObject bill : dataEntities) {
            extendDataEntitySet.add(billEntityType.getName(), new ExtendedDataEntity(bill));
        }
        List<AbstractValidator> validators = new ArrayList<>();
        addDefaultValidator(validators);
        AddValidatorsEventArgs args = new AddValidatorsEventArgs(validators);
        for (AbstractOpBizRuleAction rule : rules) {
            rule.onAddValidators(args);
            step("onAddValidators " + rule.getClass().getName());
        }
        validationService = createValidationService();
        validationService.getValidators().addAll(validators);
        try {
            validate();
            if (this.dataEntities.length > 0) {
                callOperationTransaction(this.dataEntities);
            }
            DynamicObject[] passed = getSuccessDataEntities();
            String billNo = billEntityType instanceof BillEntityType ? ((BillEntityType) billEntityType).getBillNo() : null;
            for (DynamicObject bill : passed) {
                operationResult.getSuccessPkIds().add(bill.getPkValue());
                if (billNo != null && bill.containsProperty(billNo)) {
                    operationResult.getBillNos().put(bill.getPkValue(), bill.getString(billNo));
                }
            }
            if (passed.length < dataEntities.length) {
                operationResult.setSuccess(false);
            }
            for (AbstractOpBizRuleAction rule : rules) {
                rule.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
                step("afterExecuteOperationTransaction " + rule.getClass().getName());
            }
            for (String task : names("tasks")) {
                ((IOperationTask) newInstance(task)).execute(new OperationContext(billEntityType.getName(), operationKey),
                        passed, operationResult);
                step("task " + task);
            }
        } finally {
            release();
        }
        writeLog(operationResult);
        return operationResult;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    /** Adds the validators the metadata binds to the operation. */
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        for (String name : names("validators")) {
            validators.add((AbstractValidator) newInstance(name));
        }
    }

    protected ValidationService createValidationService() {
        return new ValidationService();
    }

    /** Validates the current bills; those with an Error drop out, and all messages go to the result. */
    protected void validate() {
        ExtendedDataEntity[] bills = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        ValidateContext context = new ValidateContext(billEntityType, operationKey, getOperateType(), option, bills);
        ValidateResultCollection results = validationService.validate(context);
        for (OperateErrorInfo info : results.getAllErrorInfo()) {
            operationResult.getValidateResult().addErrorInfo(info);
            step(info.getErrorLevel() + " on " + info.getPkValue() + " from " + info.getTitle() + ": " + info.getMessage());
        }
        Set<Object> failed = results.getFailedPkIds();
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            if (!failed.contains(bill.getPkValue())) {
                passed.add(bill);
            }
        }
        dataEntities = passed.toArray(new DynamicObject[0]);
        step("validated: passed " + ids(dataEntities) + ", failed " + failed);
    }

    protected void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The bills that are still in the operation (those that passed validation). */
    protected DynamicObject[] getSuccessDataEntities() {
        return dataEntities;
    }

    protected ExtendedDataEntitySet getExtendDataEntitySet() {
        return extendDataEntitySet;
    }

    /** Runs executeOperate and the rules' endOperationTransaction in one transaction. */
    protected void callOperationTransaction(DynamicObject[] dataEntities) throws Exception {
        try (TXHandle handle = TX.required(billEntityType.getName() + "." + operationKey)) {
            try {
                step("transaction begin " + ids(dataEntities));
                executeOperate(dataEntities);
                step("executeOperate " + ids(dataEntities));
                for (AbstractOpBizRuleAction rule : rules) {
                    rule.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities));
                    step("endOperationTransaction " + rule.getClass().getName());
                }
                step("transaction end");
            } catch (Throwable e) {
                handle.markRollback();
                step("transaction rolled back: " + e);
                throw e;
            }
        }
    }

    /** See the class comment for what the default does. */
    protected void executeOperate(DynamicObject[] dataEntities) {
        Object parameter = operation.get("parameter");
        if (parameter instanceof Map) {
            Object statusProp = ((Map<?, ?>) parameter).get("statusProp");
            Object value = ((Map<?, ?>) parameter).get("value");
            if (statusProp != null && value != null) {
                for (DynamicObject bill : dataEntities) {
                    bill.set(statusProp.toString(), value.toString());
                }
                SaveServiceHelper.save(dataEntities);
                step("saved with " + statusProp + " " + value);
                return;
            }
        }
        if ("save".equals(getOperateType())) {
            SaveServiceHelper.save(dataEntities);
            step("saved");
        }
    }

    protected void release() {
        step("release");
    }

    protected void writeLog(OperationResult opResult) {
        if (!opResult.isCancelWriteLog()) {
            step("log: success " + opResult.isSuccess() + ", ids " + opResult.getSuccessPkIds() + ", message "
                    + opResult.getMessage());
        }
    }

    /** An entry of this operation's log: the entity, the operation's name, the org and the text. */
    protected AppLogInfo buildLogInfo(String opDescription, Long orgId) {
        return new AppLogInfo(billEntityType.getName(), getOpName(), orgId, opDescription);
    }

    protected Log getOperateLog() {
        return LogFactory.getLog(getClass());
    }

    /** The operation's name as the metadata gives it, or its key. */
    protected String getOpName() {
        Object name = operation.get("name");
        if (name instanceof Map) {
            LocaleString text = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) name).entrySet()) {
                text.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            return text.getLocaleValue();
        }
        return name == null ? operationKey : name.toString();
    }

    private String getOperateType() {
        Object type = operation.get("type");
        return type == null ? operationKey : type.toString();
    }

    private List<String> names(String key) {
        List<String> names = new ArrayList<>();
        Object value = operation.get(key);
        if (value instanceof List) {
            for (Object name : (List<?>) value) {
                names.add(name.toString());
            }
        }
        return names;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make " + className + " (bound in an operation's metadata)", e);
        }
    }

    private static Set<Object> ids(DynamicObject[] bills) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        return ids;
    }

    private void step(String text) {
        STEPS.add(billEntityType.getName() + "." + operationKey + ": " + text);
    }
}
