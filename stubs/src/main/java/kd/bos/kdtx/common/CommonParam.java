// Stand-in for the host platform: the parameters of a distributed-transaction service call, by name.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
