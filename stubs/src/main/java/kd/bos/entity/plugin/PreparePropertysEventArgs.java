// Stand-in for the host platform: an operation plug-in names the fields it reads (the stand-in store always
// loads whole objects, so the list is kept, not needed).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() { return fieldKeys; }
    public void setFieldKeys(List<String> fieldKeys) { this.fieldKeys = fieldKeys; }
}
