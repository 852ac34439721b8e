/*
 * Mutable state object for one operation on a main bill: flags and identifiers of that bill, a
 * list of sub-operation records and a set of ids still to be handled. The collections start empty
 * and are handed out by reference, so callers fill them through the getters.
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 提票操作数据对象
 */
public class DraftOperateInfo {
    /** 从单据锁定接口里面取出数据 */
    private boolean formEleUpdate;
    /** 从单据里面取出的主单id */
    private long draftBillIdFromEle;
    /** 实体标识 */
    private String tradetype;
    /** 实体动态标识 */
    private String dyTypename;
    /** 主单编号 */
    private String number;
    /** 是否付款拒付生成 */
    private boolean isRejectRefundGen;
    /** 是否总分拆 */
    private boolean isequalsplit;
    /** 是否需要处理 */
    private boolean isneedchangebill;
    /** 状态 */
    private String ebStatusStr;
    /** 主单id */
    private long tradeBillId;
    /** 提票操作子数据对象 */
    private List<DraftOperateSubInfo> draftOperateSubInfoList = new ArrayList<>();
    /** 需要处理的提票id的set */
    private Set<Long> needDealDraftIdSet = new HashSet<>();
    
    /**
     * Primitive flags read false and the primitive ids read 0 until set, so an unset value cannot
     * be told apart from a real false or 0.
     */
    public boolean isFormEleUpdate() {
		return formEleUpdate;
	}

	public void setFormEleUpdate(boolean formEleUpdate) {
		this.formEleUpdate = formEleUpdate;
	}

	/**
	 * Returns the live set, not a copy, so ids added by a caller become part of this object; it
	 * starts as an empty HashSet, which drops duplicate ids.
	 */
	public Set<Long> getNeedDealDraftIdSet() {
        return needDealDraftIdSet;
    }

    /**
     * Replaces the whole set reference; passing null makes the getter return null instead of an
     * empty set.
     */
    public void setNeedDealDraftIdSet(Set<Long> needDealDraftIdSet) {
        this.needDealDraftIdSet = needDealDraftIdSet;
    }

    public long getTradeBillId() {
        return tradeBillId;
    }

    public void setTradeBillId(long tradeBillId) {
        this.tradeBillId = tradeBillId;
    }

    public String getTradetype() {
        return tradetype;
    }

    public void setTradetype(String tradetype) {
        this.tradetype = tradetype;
    }

    public String getDyTypename() {
        return dyTypename;
    }

    public void setDyTypename(String dyTypename) {
        this.dyTypename = dyTypename;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the live list, so adding sub-operation records through this getter changes this
     * object.
     */
    public List<DraftOperateSubInfo> getDraftOperateSubInfoList() {
        return draftOperateSubInfoList;
    }

    public void setDraftOperateSubInfoList(List<DraftOperateSubInfo> draftOperateSubInfoList) {
        this.draftOperateSubInfoList = draftOperateSubInfoList;
    }

	public long getDraftBillIdFromEle() {
		return draftBillIdFromEle;
	}

	public void setDraftBillIdFromEle(long draftBillIdFromEle) {
		this.draftBillIdFromEle = draftBillIdFromEle;
	}

	/**
	 * This getter and isIsequalsplit below both read the same isequalsplit field and always return
	 * the same value.
	 */
	public boolean getIsequalsplit() {
		return isequalsplit;
	}

	public void setIsequalsplit(boolean isequalsplit) {
		this.isequalsplit = isequalsplit;
	}

	public boolean isRejectRefundGen() {
		return isRejectRefundGen;
	}

	/**
	 * The setter name drops the "is" prefix but writes the isRejectRefundGen field read by
	 * isRejectRefundGen().
	 */
	public void setRejectRefundGen(boolean rejectRefundGen) {
		isRejectRefundGen = rejectRefundGen;
	}

	public boolean isIsequalsplit() {
    	return isequalsplit;
    }

    public boolean isIsneedchangebill() {
		return isneedchangebill;
	}

	public void setIsneedchangebill(boolean isneedchangebill) {
		this.isneedchangebill = isneedchangebill;
	}

    public String getEbStatusStr() {
		return ebStatusStr;
	}

	public void setEbStatusStr(String ebStatusStr) {
		this.ebStatusStr = ebStatusStr;
	}
}
