// Stand-in for the host platform: a validator that checks a bill against a condition rule's expression.
package kd.bos.service.operation.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.entity.validation.ConditionValidation;
import standin.Expr;

/**
 * The rule's expression (standin.Expr syntax, fields of the header, or of each row of the rule's entry) is evaluated
 * per bill or row: with "true throw" a true result is an error, otherwise a false result is. The message is the rule's.
 */
public class ConditionValidator extends AbstractValidator {
    private ConditionValidation validation;

    public void setValidation(ConditionValidation validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        if (validation == null || !validation.getEnabled() || validation.getExpression() == null
                || validation.getExpression().trim().isEmpty()) {
            return;
        }
        Expr expr = Expr.parse(validation.getExpression());
        String entry = validation.getEntityKey();
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            boolean failed = false;
            if (entry == null || entry.isEmpty() || entry.equals(bill.getDataEntityType().getName())
                    || !bill.containsProperty(entry)) {
                failed = fails(expr, bill, null);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    failed |= fails(expr, bill, row);
                }
            }
            if (failed) {
                String msg = validation.getMessage() == null ? validation.getExpression()
                        : validation.getMessage().getLocaleValue();
                addMessage(data, msg, ErrorLevel.Error);
            }
        }
    }

    private boolean fails(Expr expr, DynamicObject bill, DynamicObject row) {
        boolean result = expr.test(name -> row != null && row.containsProperty(name) ? row.get(name) : bill.get(name));
        return validation.isTrueThrow() == result;
    }
}
