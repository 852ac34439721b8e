/*
 * Mutable holder for one draft entry within an operation: the split flag, log id, amount, transfer
 * status, draft id, draft trade status, end flag and source bill id, each read and written through
 * a plain getter and setter that performs no checks.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

/**
 * 票据分录
 */
public class DraftOperateSubInfo {

    // 是否需要拆分
    private boolean isneedsplit;

    // 票据日志id
    private long billlog;

    /**
     * The entry amount is a BigDecimal, so it stays null until set, whereas the long fields
     * default to 0.
     */
    private BigDecimal billamt;

    // 传递状态
    private String transtatus;
    // 票据id
    private long draftbillId;
    // 票据交易状态
    private String draftbilltranstatus;
    // 票据结束标志
    private long subbillendflag;

    /**
     * Source bill id; reads as 0 when never set, which callers cannot tell apart from an explicit
     * 0.
     */
    private long sourcebillid;

    /**
     * The getter doubles the "is" prefix because the field name itself already starts with it.
     */
    public boolean isIsneedsplit() {
        return isneedsplit;
    }

    public void setIsneedsplit(boolean isneedsplit) {
        this.isneedsplit = isneedsplit;
    }

    public long getBilllog() {
        return billlog;
    }

    public void setBilllog(long billlog) {
        this.billlog = billlog;
    }

    public BigDecimal getBillamt() {
        return billamt;
    }

    public void setBillamt(BigDecimal billamt) {
        this.billamt = billamt;
    }

    public String getTranstatus() {
        return transtatus;
    }

    public void setTranstatus(String transtatus) {
        this.transtatus = transtatus;
    }

    public long getDraftbillId() {
        return draftbillId;
    }

    public void setDraftbillId(long draftbillId) {
        this.draftbillId = draftbillId;
    }

    public String getDraftbilltranstatus() {
        return draftbilltranstatus;
    }

    public void setDraftbilltranstatus(String draftbilltranstatus) {
        this.draftbilltranstatus = draftbilltranstatus;
    }

    public long getSourcebillid() {
        return sourcebillid;
    }

    public void setSourcebillid(long sourcebillid) {
        this.sourcebillid = sourcebillid;
    }

    /**
     * Held as a long rather than a boolean, so any value a caller stores is returned unchanged.
     */
    public long getSubbillendflag() {
        return subbillendflag;
    }

    public void setSubbillendflag(long subbillendflag) {
        this.subbillendflag = subbillendflag;
    }
}
