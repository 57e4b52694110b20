// Stand-in for the host platform: a reference to an auxiliary-data item of one group (asstTypeId).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    /** The id of the auxiliary-data group the values belong to (text). */
    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
