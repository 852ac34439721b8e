/*
 * Runs after trade bills are invalidated: it first moves draft locks for bills tied to a change,
 * then releases the drafts held by the other bills, and checks each batch of lock results. After
 * that, each bill clears the push flag on the discount and pledge applications it was generated
 * from. For bills that came from a CAS payment instruction, it also resets that instruction to
 * audited when it is in status D or J, and does the same for the entrusting party's instruction in
 * an entrust case. Each reset runs in its own transaction.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易单-作废后调用
 */
public class TradeBillInvalidService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(TradeBillInvalidService.class);

	@Override
	public List<String> getSelector() {
		// process and its helpers read entrys, sourcebillid and source from the loaded bills, so
		// these fields must be added here or they will not be present on the entities.
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("draftbill");
		// 支付指令关联字段
		selector.add("sourcebillid");
		selector.add("source");
		selector.add("tradetype");
		selector.add("billlogid");
		selector.add("billamt");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 变更关联单据id
		List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(dataEntities);
		if(EmptyUtil.isNoEmpty(changeLockInfoList) ) {
			// Lock transfers for changed bills are checked before any release or write-back runs,
			// so a failed transfer is caught before later steps change data.
			List<LockResult> lockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
			LockDraftHelper.checkHasFail(lockResultList);
		}
		// 释放占用的票据
		List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(dataEntities);
		if(EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
			List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(notChangeTradeBillS);
			if(EmptyUtil.isNoEmpty(releaseInfoList)) {
				// The release goes through the same lock service as the transfer, using release
				// info built only from bills not tied to a change.
				List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
				LockDraftHelper.checkHasFail(releaseResultList);
			}
		}
		DynamicObject[] tradeBills = dataEntities;
		String entityNumber = tradeBills[0].getDataEntityType().getName();
		for (DynamicObject tradebill : dataEntities) {	
			// 取消申请单推单生成交易单标识
			clearIspushTradeBill(tradebill);
			DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
			if (CollectionUtils.isEmpty(entrys)){
				continue;
			}
			String tradetype = tradebill.getString("tradetype");
			Long tranId = tradebill.getLong("id");
			DraftLockInfo draftLockInfo = new DraftLockInfo();
			Long sourcebillId = tradebill.getLong("sourcebillid");
			String source = tradebill.getString("source");
			// The write-back runs only when source equals the CAS value and sourcebillid is
			// non-null and non-zero; for example, a CAS bill with sourcebillid 0 is skipped.
			if (SourceEnum.CAS.getValue().equals(source) && null != sourcebillId && sourcebillId!= 0) {
				//将来源支付指令的状态回写成审核
				writePayBillStatus(sourcebillId);
			}
		}
	}
	
	/**
	 * 取消申请单推单生成交易单标识
	 * @param tradebill	交易单据
	 */
	private void clearIspushTradeBill(DynamicObject tradebill) {
		//查询交易单的源单
		Map<String,HashSet<Long>> botpMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{tradebill.getLong("id")});
		//如果没有源单则直接返回
		if(EmptyUtil.isEmpty(botpMap) || botpMap.size() <= 0) {
			// A trade bill that was not pushed from any tracked source bill has no flags to clear.
			return;
		}
		if(botpMap.containsKey("cdm_discount_apply")) {
			HashSet<Long> pkValues = botpMap.get("cdm_discount_apply");
			if(null != pkValues && pkValues.size() > 0) {
				// Only id and ispushtradebill are loaded. All matching applications are reset to
				// false and saved in one call, which lets them be pushed to a trade bill again.
				DynamicObject[] discountApplyBills= TmcDataServiceHelper.load("cdm_discount_apply", "id,ispushtradebill", new QFilter[] {new QFilter("id","in",pkValues.toArray())});
				for(DynamicObject discountApply : discountApplyBills) {
					discountApply.set("ispushtradebill", false);
				}
				SaveServiceHelper.save(discountApplyBills);
			}
			//剔除取消的贴现申请单
			botpMap.remove("cdm_discount_apply");
		}
		if(botpMap.containsKey("cdm_pledge_apply")) {
			HashSet<Long> pkValues = botpMap.get("cdm_pledge_apply");
			if(null != pkValues && pkValues.size() > 0) {
				DynamicObject[] pledgeApplyBills= TmcDataServiceHelper.load("cdm_pledge_apply", "id,ispushtradebill", new QFilter[] {new QFilter("id","in",pkValues.toArray())});
				for(DynamicObject pledgeApply : pledgeApplyBills) {
					pledgeApply.set("ispushtradebill", false);
				}
				SaveServiceHelper.save(pledgeApplyBills);
			}
			//剔除取消的质押申请单
			botpMap.remove("cdm_pledge_apply");
		}
	}
	
	/**
	 * 将来源支付指令的状态回写成审核
	 * @param sourceBillId 来源支付指令id
	 */
	private void writePayBillStatus(Long sourceBillId) {
		//新建事务
		try (TXHandle tx = TX.requiresNew()) {
			try {
				List<DynamicObject> paybills = new ArrayList<>();
				DynamicObject[] sourcePayBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,sourcebillid,sourcebilltype,applyorg,entrustorg", new QFilter("id", "=", sourceBillId).toArray());
				if(sourcePayBills.length > 0) {
					DynamicObject sourcePayBill = sourcePayBills[0];
					//如果当前单据的状态是已重新提交或驳回，则更新成已审核
					if (Objects.equals(sourcePayBill.getString("billstatus"), "D") || Objects.equals(sourcePayBill.getString("billstatus"), "J")) {
						sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
						paybills.add(sourcePayBill);
					}
					//如果是托付场景的受托方,查询委托方对应的支付指令
					DynamicObject srcPaybill = querySourceBills(sourcePayBill);
					if (null != srcPaybill) {
						if ("D".equals(srcPaybill.getString("billstatus")) || "J".equals(srcPaybill.getString("billstatus"))) {
							srcPaybill.set("billstatus", BillStatusEnum.AUDIT.getValue());
							//添加到委托方单据集合
							paybills.add(srcPaybill);
						}
					}
					// paybills holds zero, one or two bills, depending on which of the two
					// statuses matched.
					SaveServiceHelper.save(paybills.toArray(new DynamicObject[] {}));
				}
			} catch (Exception e) {
				//事务标识为回滚
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 根据支付工作台单据获取委托方对应的支付单
	 */
	private DynamicObject querySourceBills(DynamicObject paybill) {
		if (EmptyUtil.isEmpty(paybill)) {
			return null;
		}
		DynamicObject srcPayBill = null;
		String sourcebilltype = paybill.getString("sourcebilltype");
		DynamicObject applyorg = paybill.getDynamicObject("applyorg");
		long sourcebillid = paybill.getLong("sourcebillid");
		//检查是否是托付的场景
		if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0) {
			QFilter[] qFilters = {new QFilter("id", "=", sourcebillid), new QFilter("entrustorg", "is not null", null), new QFilter("entrustorg", "!=", 0)};
			srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill", "id,billstatus", qFilters);
		}
		// Stays null when the entrust conditions fail, and the caller then only handles the first
		// instruction.
		return srcPayBill;
	}

}
