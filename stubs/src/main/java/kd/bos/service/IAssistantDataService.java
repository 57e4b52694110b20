// Stand-in for the host platform: the assistant-data service the app asks for (no implementation is served here).
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IAssistantDataService {
    QFilter getAssistantDataFilter(Long asstTypeId, Long orgId);

    String getAssistantDataCtrlView(Long asstTypeId);
}
