/*
 * Holds the filters and paging state for one bank electronic-draft query loop: account, trade
 * type, draft type, currency, date range, query category, batch sequence and interface type. The
 * caller reads keepFlag and pageNum to decide whether to request another page. The bean never
 * advances either value itself, so whoever drives the loop has to update both after each page.
 */
package kd.tmc.cdm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电票查询条件：按直连账号、交易类型、票据类型分页查询银行电票。keepFlag 为 0 时还有下一页，为 1 时查询结束
 */
public class EleDraftBillQueryInfo {
    /** 查询的银行账户（或按票号查询时的电票） */
    private DynamicObject obj;
    /** 交易类型（待签收的业务代码或持有票据的查询码） */
    private String status;
    /** 币种编码 */
    private String currencyNumber;
    /** 票据类型 AC01 银承 AC02 商承 */
    private String draftType;
    /**
     * startDate and endDate bound the query period; both start null, and no check keeps endDate on
     * or after startDate.
     */
    private Date startDate;
    private Date endDate;
    /** 直连账号 */
    private String acct;
    /** 查询类别（EleDraftExistCatEnum 的值） */
    private String bizSubType;
    /** 持有票据查询的批次流水号 */
    private String queryBatchSeq;
    /** 接口类型（EleDraftIsNewECDS 的值） */
    private String isNewECDS;
    /** 0 继续查询下一页，1 结束 */
    private String keepFlag = "0";
    /** 下次查询的页码，从 1 开始 */
    private int pageNum = 1;

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    /**
     * Defaults to "0", so a new object reads as having more to fetch until a caller sets it to
     * "1".
     */
    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    /**
     * Starts at 1; after page 1 is handled the caller sets 2, and so on. It is not reset when
     * keepFlag changes, so a reused object must have it set back by hand.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
