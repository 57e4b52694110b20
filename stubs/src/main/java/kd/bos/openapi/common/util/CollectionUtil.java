// Stand-in for the host platform: collection helpers of the OpenAPI package.
package kd.bos.openapi.common.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
