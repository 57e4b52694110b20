// Stand-in for the host platform: a condition validation rule (expression, entry, message) of design-time metadata.
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ConditionValidation {
    private String expression;
    private String entityKey;
    private boolean trueThrow;
    private LocaleString message;
    private LocaleString description;
    private boolean enabled = true;

    /** A copy that validates (the rule as it runs). */
    public ConditionValidation createValidate() {
        ConditionValidation v = new ConditionValidation();
        v.expression = expression;
        v.entityKey = entityKey;
        v.trueThrow = trueThrow;
        v.message = message;
        v.description = description;
        v.enabled = enabled;
        return v;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public boolean isTrueThrow() {
        return trueThrow;
    }

    public void setTrueThrow(boolean trueThrow) {
        this.trueThrow = trueThrow;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
