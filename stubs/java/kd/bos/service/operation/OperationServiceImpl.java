/*
 * Plain stand-in of the host platform: runs an entity operation on records. "delete" removes the
 * records by pk (a record that is not stored fails); every other operation (save, submit, audit,
 * ...) is a save: each record is checked for empty must-input fields and the records that pass are
 * stored with their entries (ids are given where missing). With the option variable
 * onlyvalidate=true the records are only checked. The result lists the pks (and bill numbers) of
 * the records that passed and one ValidationErrorInfo per failing record row: the main record's
 * fields under the entity key, each entry row's fields under the entry key with the row index.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.EntityStore;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities == null || dataEntities.length == 0) {
            return result;
        }
        boolean onlyValidate = option != null && "true".equalsIgnoreCase(option.getVariableValue("onlyvalidate"));
        boolean delete = "delete".equalsIgnoreCase(operationKey);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject obj = dataEntities[i];
            EntityStore store = EntityStore.of(obj.getDynamicObjectType().getName());
            List<ValidationErrorInfo> errors = new ArrayList<>();
            String entityKey = obj.getDynamicObjectType().getName();
            if (delete) {
                if (!store.exists(obj.getPkValue())) {
                    errors.add(new ValidationErrorInfo(obj.getPkValue(), entityKey, 0,
                        "The data does not exist or has been deleted."));
                }
            } else {
                checkMustInput(obj, obj.getPkValue(), entityKey, 0, errors);
            }
            if (!errors.isEmpty()) {
                for (ValidationErrorInfo error : errors) {
                    error.setDataEntityIndex(i);
                    result.addErrorInfo(error);
                }
                continue;
            }
            if (!onlyValidate) {
                if (delete) {
                    store.delete(obj.getPkValue());
                } else {
                    store.save(obj);
                }
            }
            result.getSuccessPkIds().add(obj.getPkValue());
            if (store.getType() instanceof RefEntityType) {
                result.getBillNos().add(obj.get(((RefEntityType) store.getType()).getNumberProperty()));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(String.format("%d of %d records failed the %s operation.",
                dataEntities.length - result.getSuccessPkIds().size(), dataEntities.length, operationKey));
        }
        return result;
    }

    /** Adds an error for the row when must-input fields are empty, then checks its entry rows. */
    private static void checkMustInput(DynamicObject row, Object pk, String entityKey, int rowIndex,
                                       List<ValidationErrorInfo> errors) {
        DynamicObjectType type = row.getDynamicObjectType();
        List<String> empty = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            boolean mustInput = property instanceof FieldProp && ((FieldProp) property).isMustInput()
                || property instanceof EntryProp && ((EntryProp) property).isEntryMustInput();
            if (mustInput && isEmpty(property, row.get(property.getName()))) {
                empty.add('"' + property.getDisplayName().getLocaleValue() + '"');
            }
        }
        if (!empty.isEmpty()) {
            errors.add(new ValidationErrorInfo(pk, entityKey, rowIndex, "Please fill in " + String.join(", ", empty) + "."));
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                List<DynamicObject> rows = row.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < rows.size(); i++) {
                    checkMustInput(rows.get(i), pk, property.getName(), i, errors);
                }
            }
        }
    }

    private static boolean isEmpty(IDataEntityProperty property, Object value) {
        if (value instanceof DynamicObject || property instanceof BasedataProp) {
            // a reference is empty when it has no record or the id 0
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (value instanceof Number && ((Number) value).longValue() == 0L) {
                return true;
            }
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
