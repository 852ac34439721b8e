/*
 * Plain result record for one processed item, holding its id, amount, log id and sub-bill
 * DynamicObject through getters and setters only.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 提票操作接口结果子对象
 *
 */
public class DraftOperateResultInfo {
/** 提票id */
private long draftId;
/** 处理金额 */
private BigDecimal dealAmount;
/** 子单据 */
private DynamicObject subBillDy;
/** 日志id */
private long logid;
/**
 * The draftId and logid fields are primitive long, so they read 0 when unset, unlike the nullable
 * Long ids in DraftLogInfo.
 */
public long getDraftId() {
	return draftId;
}
public void setDraftId(long draftId) {
	this.draftId = draftId;
}
public BigDecimal getDealAmount() {
	return dealAmount;
}
public void setDealAmount(BigDecimal dealAmount) {
	this.dealAmount = dealAmount;
}
public long getLogid() {
	return logid;
}
public void setLogid(long logid) {
	this.logid = logid;
}
public DynamicObject getSubBillDy() {
	return subBillDy;
}
public void setSubBillDy(DynamicObject subBillDy) {
	this.subBillDy = subBillDy;
}
}
