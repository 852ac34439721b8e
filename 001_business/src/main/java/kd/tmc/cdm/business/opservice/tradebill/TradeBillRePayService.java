/*
 * Handles the recall ("追回") of draft trade bills. Each bill may first have a pending reject-refund
 * trade bill pushed from it. If so, the shared drafts are marked as failing and that downstream
 * bill is deleted. The bill is then re-pushed through "pushdrafttradebill" and "drawbillsave".
 * Finally, drafts whose entry status is failing are restored to success and the bill is saved with
 * isrepay set. getNextTradBillId finds the downstream bill through BOTP tracking links, and
 * process relies on it only when isrejectrefund is true.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易单-追回
 */
public class TradeBillRePayService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(TradeBillRePayService.class);
	public static final String ENDORSE = "endorse";
	public static final String DISCOUNT = "discount";
	public static final String COLLECT = "collect";
	
	/**
	 * Adds the fields process and getNextTradBillId read from each data entity, including entry
	 * drafts and the reject-refund and receive/pay flags, so they are loaded before process runs.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("tradetype");
		selector.add("isrepay");
		selector.add("draftbilltranstatus");
		selector.add("billstatus");
		selector.add("sourcebillid");
		selector.add("sourcebilltype");
		selector.add("entrys.draftbill");
		selector.add("entrys");
		selector.add("entrys.transtatus");
		selector.add("draftbilltranstatus");
		selector.add("source");
		selector.add("isrejectrefund");
		selector.add("rptype");
		return selector;
	}
	
	/**
	 * Runs each bill independently; a failed delete or push throws KDBizException and stops the
	 * remaining bills, while a failed drawbillsave is only logged.
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		//追回
		for (DynamicObject dataEntity : dataEntities) {
			// Set only after a reject-refund bill is actually deleted; it later decides whether
			// the "issperialrepay" option may be added.
			boolean isSperialRepay = false;
			boolean isrejectrefund = dataEntity.getBoolean("isrejectrefund");
			List<Long> nextDraftId=new ArrayList<>();
			Set<Long> draftBillIds=new HashSet<>();
			if(isrejectrefund) {
				//是否已生成拒付退票交易单---根据dataEntity获取
				DynamicObject nextTradBill = getNextTradBillId(dataEntity);
				//存在的话，点追回需要删除
				if(nextTradBill!=null && nextTradBill.getLong("id") != 0 ){
					// Collects every draft id on the downstream bill so that matching entries of
					// this bill can be found.
					DynamicObjectCollection nextEntrys = nextTradBill.getDynamicObjectCollection("entrys");
					if (nextEntrys!=null&&nextEntrys.size()>0){
						for(DynamicObject nextEntry : nextEntrys){
						nextDraftId.add(nextEntry.getDynamicObject("draftbill").getLong("id"));
						}
					}
					// Only entries whose draft also appears on the downstream bill become failing;
					// for example, drafts 101, 102 and 103 against a downstream bill holding 101
					// and 103 give draftBillIds {101, 103}.
					DynamicObjectCollection dynamicObjectList = dataEntity.getDynamicObjectCollection("entrys");
					if(dynamicObjectList!=null&&dynamicObjectList.size()>0){
						for(DynamicObject entry : dynamicObjectList){
							if(nextDraftId.contains(entry.getDynamicObject("draftbill").getLong("id"))){
								entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
								draftBillIds.add(entry.getDynamicObject("draftbill").getLong("id"));
							}
						}
					}
					// Clearing isrejectrefund means a later recall of the same bill skips this
					// branch, even if the delete below fails after this save.
					dataEntity.set("draftbilltranstatus",DraftTranStatusEnum.FAILING.getValue());
					dataEntity.set("isrejectrefund",false);
					TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});
					// 更新票据交易状态为失败
					if (EmptyUtil.isNoEmpty(draftBillIds)) {
						String rptype = dataEntity.getString("rptype");
						DynamicObject[] dratBills;
						// The header rptype picks the draft entity: the PAYBILL value loads
						// payable drafts, and any other value loads receivable drafts.
						if(ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
							dratBills = BusinessDataServiceHelper.load(draftBillIds.toArray(),
									EntityMetadataCache.getDataEntityType("cdm_payablebill"));
						}else {
							dratBills = BusinessDataServiceHelper.load(draftBillIds.toArray(),
									EntityMetadataCache.getDataEntityType("cdm_receivablebill"));

						}
						if (EmptyUtil.isNoEmpty(dratBills)) {
							for (DynamicObject dratBill : dratBills) {
								dratBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
							}
						}
						// Runs only when at least one entry matched, so no empty load or save
						// happens for a downstream bill with disjoint drafts.
						TmcDataServiceHelper.save(dratBills);
					}
					//点击追回删除拒付退票交易单
					OperateOption deleteOption = OperateOption.create();
					// Passes "specialdelete" as "true" to the delete operation on the
					// reject-refund trade bill.
					deleteOption.setVariableValue("specialdelete", "true");
					OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cdm_drafttradebill", new Object[]{nextTradBill.getLong("id")}, deleteOption);
                    if (!operationResult.isSuccess()) {
                        throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(operationResult));
                    }
                    // Reached only after the delete succeeded, because a failed delete throws
                    // above.
                    isSperialRepay=true;
				}
			}
			//执行需要重新推送票据的单据
			OperationResult result = TmcOperateServiceHelper.execOperate("pushdrafttradebill", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, OperateOption.create());
			if (!result.isSuccess()) {
				throw new KDBizException(result.getMessage());
			}
			OperateOption option = OperateOption.create();
			// Flags the drawbillsave call below as coming from a recall, together with the
			// COMPLETEFROM_ELEUPDATE flag.
			option.setVariableValue("COMPLETEFROM_ELEUPDATE",String.valueOf(true));
			option.setVariableValue("isrepayrecall",String.valueOf(true));
			// 删除拒付退票交易单后，若不存在已审核且锁源为本交易单的应收、应付票据，则标记为特殊追回
			if (isSperialRepay) {
				Set<Long> draftids = new HashSet<>(4);
				DynamicObject[] billDOs = null;
				long id = dataEntity.getLong("id");
				DynamicObjectCollection draftList = dataEntity.getDynamicObjectCollection("entrys");
				String rptype = null;
				if (draftList != null && draftList.size() > 0) {
					// The draft type is read from the first entry's draft, not from the header,
					// and it is compared against the literal strings "paybill" and "receivebill".
					rptype = draftList.get(0).getDynamicObject("draftbill").getString("rptype");
					for (DynamicObject draft : draftList) {
						draftids.add(draft.getDynamicObject("draftbill").getLong("id"));
					}
				}
				// Finds drafts of this bill that are audited ("C"), have isendorsepay "1" and are
				// still source-locked by this trade bill id.
				QFilter tFilter = new QFilter("billstatus", "=", "C");
				tFilter.and("isendorsepay", "=", "1");
				tFilter.and("locksourcebilltype", "=", "cdm_drafttradebill");
				tFilter.and("locksourcebillid", "=", String.valueOf(id));
				tFilter.and("id", "in", draftids.toArray(new Long[0]));
				if ("paybill".equals(rptype)) {
					billDOs = TmcDataServiceHelper.load("cdm_payablebill", "id", tFilter.toArray());
				} else if ("receivebill".equals(rptype)) {
					billDOs = TmcDataServiceHelper.load("cdm_receivablebill", "id", tFilter.toArray());
				}
				// billDOs also stays null when rptype matches neither literal, so in that case the
				// bill is marked as a special recall too.
				if (billDOs == null || billDOs.length == 0) {
					option.setVariableValue("issperialrepay", String.valueOf(true));
				}
			}
			// A failure here does not throw; the error or validation info is logged with the bill
			// number and processing continues.
			OperationResult drawBillSaveResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_drafttradebill", new Object[]{dataEntity.getPkValue()}, option);
			if (!drawBillSaveResult.isSuccess()) {
				logger.info("TradeBillRePayService afterProcess drawBillSave is error,billNo = {},errorMsg = {}", dataEntity.getString("billno"), drawBillSaveResult.getAllErrorOrValidateInfo());
			} else {
				logger.info("TradeBillRePayService afterProcess drawBillSave is success,billNo = {}", dataEntity.getString("billno"));
			}
			// Marks the trade bill as recalled; the value is persisted by the final save together
			// with the entry changes.
			dataEntity.set("isrepay","1");
			//需要更新票据明细状态
			DynamicObjectCollection dynamicObjectList = dataEntity.getDynamicObjectCollection("entrys");
			// Picks entries whose status is failing, including those set in the reject-refund
			// branch above, and maps them to their draft primary keys.
			Object[] failedPkValues = dynamicObjectList.stream()
					.filter(o-> DraftTranStatusEnum.FAILING.getValue().equals(o.getString("transtatus")))
					.map(o-> o.getDynamicObject("draftbill").getPkValue())
					.toArray(); 

			// The header rptype chooses the entity again: the PAYBILL value loads payable drafts
			// and anything else loads receivable drafts.
			DynamicObject[] failedReceiveDrafts = TmcDataServiceHelper.load(failedPkValues, EntityMetadataCache.getDataEntityType(
					ReceivePayTypeEnum.PAYBILL.getValue().equals(dataEntity.getString("rptype")) ? "cdm_payablebill" : "cdm_receivablebill"));
			// 恢复票据交易状态为成功
			for (DynamicObject failedReceiveDraft : failedReceiveDrafts) {
				// Each loaded draft gets its trade status back to success and electag reset to
				// "0".
				failedReceiveDraft.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
				failedReceiveDraft.set("electag", "0");
			}
			TmcDataServiceHelper.save(failedReceiveDrafts);
			// Drafts are saved before the trade bill, so the bill's isrepay value is stored after
			// its drafts are restored.
			TmcDataServiceHelper.save(new DynamicObject[]{dataEntity});
		}
	}

	/**
	 * 是否已生成拒付退票交易单
	 * @param tradeBill 交易单
	 */
	private DynamicObject getNextTradBillId(DynamicObject tradeBill){
		// Returns null for an empty bill, which process treats the same as having no downstream
		// bill.
		if (EmptyUtil.isEmpty(tradeBill)) {
			return null;
		}
		long id = tradeBill.getLong("id");
		// Table id of the trade bill entity, used to keep only target rows that are themselves
		// trade bills.
		Long tableIdByEntityKey = BotpHelper.getTableIdByEntityKey("cdm_drafttradebill");
		// Direct BOTP targets keyed by source bill id; only this bill's id is queried, so at most
		// its own list is read.
		Map<Long, List<BFRow>> botpMap = BFTrackerServiceHelper.findDirtTargetBills("cdm_drafttradebill", new Long[]{id});

		//如果目标单据为空，直接返回
		if(botpMap==null||CollectionUtils.isEmpty(botpMap)){
			return null;
		}
		List<BFRow> bfRows = botpMap.get(id);
		if (bfRows == null || bfRows.size() == 0) {
			return null;
		}
		for (BFRow bfRow : bfRows) {
			BFRowId tRow = bfRow.getId();
			// Only the first target row on the trade bill table is examined; the method returns
			// inside this branch whether or not that bill qualifies.
			if(tRow.getMainTableId().equals(tableIdByEntityKey)) {
				Long billId = tRow.getBillId();
				DynamicObject nextTradBill = TmcDataServiceHelper.loadSingle(billId, "cdm_drafttradebill");
				String status = nextTradBill.getString("billstatus");
				boolean isrejectrefundgen = nextTradBill.getBoolean("isrejectrefundgen");
				// A target qualifies only if it is still in saved status and was generated as a
				// reject-refund bill; otherwise null is returned without checking later rows.
				if(BillStatusEnum.SAVE.getValue().equals(status)&&isrejectrefundgen){
					return nextTradBill;
				}
				return null;
			}
		}
		return null;
	}

}
