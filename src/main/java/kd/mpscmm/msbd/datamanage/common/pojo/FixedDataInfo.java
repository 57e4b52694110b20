/*
 * One class serves two shapes of a JSON record. The two-argument constructor builds a repair run
 * (user and time) whose detail list is set afterwards. The three-argument constructor builds a
 * single bill detail. Fields belonging to the other shape stay null. toString serializes the whole
 * object, nested details included, through SerializationUtils.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 数据修复记录：一次修复（修复人、修复时间、明细列表），或一条明细（单据、单据编号、修复前后说明）
 */
public class FixedDataInfo {

    private Long userId;

    private String time;

    private Long billId;

    private String billNo;

    private String detail;

    /**
     * Null until setFixedDataInfoList is called; the getter returns the list reference that was
     * set.
     */
    private List<FixedDataInfo> fixedDataInfoList;

    public FixedDataInfo(Long userId, String time) {
        this.userId = userId;
        this.time = time;
    }

    public FixedDataInfo(Long billId, String billNo, String detail) {
        this.billId = billId;
        this.billNo = billNo;
        this.detail = detail;
    }

    public Long getUserId() {
        return userId;
    }

    public String getTime() {
        return time;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getDetail() {
        return detail;
    }

    public List<FixedDataInfo> getFixedDataInfoList() {
        return fixedDataInfoList;
    }

    public void setFixedDataInfoList(List<FixedDataInfo> fixedDataInfoList) {
        this.fixedDataInfoList = fixedDataInfoList;
    }

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }
}
