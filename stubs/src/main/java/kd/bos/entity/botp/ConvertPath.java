// Stand-in for the host platform: a conversion path between two entities.
package kd.bos.entity.botp;

public class ConvertPath {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;

    public ConvertPath(String sourceEntityNumber, String targetEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
}
