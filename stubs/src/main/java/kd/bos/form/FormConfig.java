// Stand-in for the host platform: the runtime configuration of a form: its entity and model type.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String modelType;

    public FormConfig(String entityTypeId, String modelType) {
        this.entityTypeId = entityTypeId;
        this.modelType = modelType;
    }

    public String getEntityTypeId() { return entityTypeId; }

    /** "bill", "base" or "dynamic". */
    public String getModelType() { return modelType; }
}
