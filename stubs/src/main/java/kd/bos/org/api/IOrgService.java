// Stand-in for the host platform: the organisation service the app asks for (no implementation is served here).
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {
    List<Long> getAllSuperiorOrgs(String viewId, Long orgId);
}
