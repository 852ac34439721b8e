/*
 * Runs when trade bills are deleted. In process, lock infos from getChangeLockInfo go to the lock
 * service's transfer, release infos for the remaining bills go to lock, and each of those result
 * lists passes through checkHasFail. It then adjusts locks on parent drafts for bills flagged
 * isrejectrefundgen and rolls back the status of source pay bills for CAS-sourced bills. In
 * afterProcess, each bill that still has linked BOTP rows has its tracker rows deleted by its own
 * id. The fields added in getSelector are the ones these steps read from the loaded entities.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.bos.entity.botp.runtime.BFRow;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据交易单的删除调用的service
 *
 */
public class TradeBillDeleteService extends AbstractTmcBizOppService {

	private static Log logger = LogFactory.getLog(TradeBillDeleteService.class);

	@Override
	public List<String> getSelector() {
		// The entry fields draftbill, billamt and billlogid are read per entry by
		// handleSupperDraftBill and getReleaseInfo, so they must stay loaded along with entrys.
		List<String> selector = super.getSelector();
		selector.add("entrys");
		selector.add("draftbill");
		selector.add("sourcebillid");
		selector.add("source");
		selector.add("tradetype");
		selector.add("billlogid");
		selector.add("billamt");
		selector.add("sourcebilltype");
		selector.add("isrejectrefundgen");
		selector.add("billno");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {

		//调用锁票据接口
		// 修改锁定金额的交易单，和非修改操作区分开
		// 交易单传递类型为修改
		List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(dataEntities);
		// Transfer runs first and only when some bill produced change lock info; the release step
		// below handles the remaining bills.
		if(EmptyUtil.isNoEmpty(changeLockInfoList)){
			List<LockResult> lockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList,true);
			LockDraftHelper.checkHasFail(lockResultList);
		}
		// 其他操作，锁定金额不变更
		// 交易单传递类型为释放
		List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(dataEntities);
		if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
			List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(notChangeTradeBillS);
			if(EmptyUtil.isNoEmpty(releaseInfoList)) {
				// Release goes through lock rather than transfer, with the same true flag as the
				// transfer call.
				List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList,true);
				LockDraftHelper.checkHasFail(releaseResultList);
			}
		}
		//拒付模式生成的交易单删除时，将母票据解锁金额调整
		handleSupperDraftBill(dataEntities);
		//来源于付款单的交易单，回写付款单状态
		for (DynamicObject tradebill : dataEntities) {
			Long sourcebillId = tradebill.getLong("sourcebillid");
			String source = tradebill.getString("source");
			// Only bills whose source is CAS and whose sourcebillid is neither null nor 0 trigger
			// a write-back, and each one runs in its own new transaction.
			if (SourceEnum.CAS.getValue().equals(source) && null != sourcebillId && sourcebillId != 0L) {
				writePayBillStatus( sourcebillId);
			}
		}
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);

		//存在关联单据时删除BOTP关联记录
		for (DynamicObject tradebill : dataEntities) {
			// The primary key is cast to Long, so the entity's key must be a long.
			Long pkValue = (Long) tradebill.getPkValue();
			List<BFRow> linkedBill = BotpHelper.getLinkedBill(pkValue, true);
			// Tracker rows are deleted only when getLinkedBill reports at least one linked row for
			// this bill.
			if (linkedBill.size() > 0){
				deleteRation(String.valueOf(pkValue));
			}
		}

	}

	/**
	 * Deletes every T_BOTP_BillTracker row whose FTBillId equals the given id, binding the string
	 * id as BIGINT. The requiresNew transaction commits the delete apart from the caller's
	 * transaction.
	 */
	public static void deleteRation(String tBillId) {
		List<SqlParameter> params = new ArrayList<>();
		String sql = "delete from T_BOTP_BillTracker where FTBillId= ?";
		params.add(new SqlParameter(":FTBillId", Types.BIGINT, tBillId));
		try (final TXHandle tx = TX.requiresNew()) {
			DB.execute(DBRoute.basedata, sql, params.toArray(new SqlParameter[params.size()]));
		}
	}

	//拒付模式生成的交易单删除时，将母票据解锁金额调整
	private void handleSupperDraftBill(DynamicObject[] dataEntities) {
		// Keyed by bill id; if the same id appears twice, the first entity is kept.
		HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities).filter(v->v.getBoolean("isrejectrefundgen")).
				collect(Collectors.toMap(v->v.getLong("id"), o->o,(o1, o2) -> o1,HashMap::new));
		// Returns early when no deleted bill is flagged isrejectrefundgen, so the final release
		// below is skipped as well.
		if(EmptyUtil.isEmpty(refundGenTradeBillMap) || refundGenTradeBillMap.size() <= 0) return;
		Set<Long> sourceBillIdSet = Arrays.stream(dataEntities).filter(v->v.getBoolean("isrejectrefundgen")).map(x->x.getLong("sourcebillid")).collect(Collectors.toSet());
		// All source trade bills are loaded in one call and indexed by id for the loop below.
		DynamicObject[] sourceTradeBills = TmcDataServiceHelper.load(sourceBillIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
		HashMap<Long, DynamicObject> sourceTradeBillsMap = Arrays.stream(sourceTradeBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
		for (Map.Entry<Long, DynamicObject> entry : refundGenTradeBillMap.entrySet()){
			DynamicObject refundGenTradeBill = entry.getValue();
			Long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
			DynamicObjectCollection entrys = refundGenTradeBill.getDynamicObjectCollection("entrys");
			Set<Long> draftIdSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
			// The drafts of the generated bill's entries are loaded to read their equaltradebillid
			// and supperbillid.
			DynamicObject[] drafts = TmcDataServiceHelper.load(draftIdSet.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
			DynamicObject sourceTradeBill = sourceTradeBillsMap.get(sourceBillId);
			// Parent adjustment needs a positive sourcebillid whose source trade bill was actually
			// loaded; otherwise only the final release applies.
			if(EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId > 0 && EmptyUtil.isNoEmpty(sourceTradeBill)){
				Set<Long> supperDraftIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream().map(x -> x.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
				Set<Long> supperLogIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream().map(o -> o.getLong("billlogid")).collect(Collectors.toSet());
				// This map has no merge function, so two entries on the source bill with the same
				// draft id make toMap throw.
				Map<Long, Long> draftIdAndBillLogIdMap = sourceTradeBill.getDynamicObjectCollection("entrys").stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid")));
				//查询母票据日志，用来判断是否需要回退
				QFilter idQf = new QFilter("id","in",supperLogIdSet);
				//只取newchildlogid不为0的日志
				QFilter newChildLogIdQf = new QFilter("newchildlogid","!=",0);
				// Only logs with a nonzero newchildlogid are loaded, so logs outside that filter
				// are never found in draftLogsMap and their drafts are skipped.
				DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid,splitedsubbillid,newchildlogid", new QFilter[]{idQf,newChildLogIdQf});
				HashMap<Long, DynamicObject> draftLogsMap = Arrays.stream(draftLogArr).collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
				for(DynamicObject draft : drafts){
					Long equalTradeBillId = draft.getLong("equaltradebillid");
					Long supperBillId = draft.getLong("supperbillid");
					// The draft's supperbillid is the key into the source bill's entries, which
					// gives the parent draft's log id.
					Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
					if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0) {
						DynamicObject draftLog = draftLogsMap.get(billLogId);
						//对应母票据log存在且业务状态为成功
						if((!EmptyUtil.isEmpty(draftLog))
								&& sourceBillId.compareTo(equalTradeBillId) == 0
								&& supperDraftIdSet.contains(supperBillId)
								&& StringUtils.equals(draftLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue()))
						{
							// Example: generated bill with sourcebillid 100 has a draft with
							// supperbillid 50 and equaltradebillid 100. Bill 100's entry for draft
							// 50 has billlogid 7, and log 7 has a nonzero newchildlogid and
							// SUCCESS status. Draft 50 is then released at that entry's billamt
							// under bill 100.
							List<DraftLockInfo> releaseInfoList = getReleaseInfo(sourceTradeBill,supperBillId);
							DraftLockServiceFactory.getService().lock(releaseInfoList,true);

						}
					}
				}
			}
		}
	    // After the parent adjustments, the locks held by the generated bills themselves are
	    // released, and failures are checked.
	    List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(new ArrayList<>(refundGenTradeBillMap.values()));
		if (EmptyUtil.isNoEmpty(releaseInfoList)) {
			List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList,true);
			LockDraftHelper.checkHasFail(releaseResultList);
		}


	}

	/**
	 * Builds one DraftLockInfo for the given trade bill with operate type CANCELCOMPLETE. It adds
	 * one sub info for each entry whose draft id equals draftBillId, taking the amount from
	 * billamt and the log id from billlogid. When a draft id repeats, the amount and log id come
	 * from the first entry, and missing values default to 0.
	 */
	private List<DraftLockInfo> getReleaseInfo(DynamicObject tradeBill,Long draftBillId) {
		String tradeBillType = tradeBill.getDataEntityType().getName();
		List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
		DraftLockInfo draftLockInfo = new DraftLockInfo();
		long tradeBillId = tradeBill.getLong("id");
		String billno = tradeBill.getString("billno");

		draftLockInfo.setSourceBillType(tradeBillType);
		draftLockInfo.setSourceBillId(tradeBillId);
		draftLockInfo.setBizBillNo(billno);
		draftLockInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
		DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
		// 获取交易单分录涉及的票据ID
		List<Long> lockDraftIds = entrys
				.stream()
				.map(v -> v.getDynamicObject("draftbill").getLong("id"))
				.collect(Collectors.toList());
		// 获取分录涉及到的票据的交易金额
		HashMap<Long, BigDecimal> draftIdDealAmountMap = (HashMap) entrys
				.stream()
				.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
		// 获取票据ID-票据日志ID映射
		HashMap<Long, Long> draftIdLogIdMap = (HashMap) entrys
				.stream()
				.collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

		List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
		for (Long lockDraftId: lockDraftIds) {
			// compareTo is used so the two Long values are compared by value, not by reference.
			if(draftBillId.compareTo(lockDraftId) == 0){
				DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
				// 设置交易单涉及的票据ID
				draftAmountreleaseSubInfo.setBillId(lockDraftId);
				// 设置交易单涉及的票据的票据日志
				Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setBillLogId(draftLogId);
				// 设置释放金额
				BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
				draftAmountreleaseSubInfo.setDealAmount(dealAmount);
				// 设置操作类型
				draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
				// 加入释放明细
				releaseSubInfoList.add(draftAmountreleaseSubInfo);
			}
		}

		draftLockInfo.setLockSubInfoList(releaseSubInfoList);
		releaseInfoList.add(draftLockInfo);
		return releaseInfoList;
	}

	/**
	 * Pay bill status "J" is set to AUDIT, and so is its parent pay bill from querySourceBills
	 * when that one is also "J"; both are saved together. Status "D" first runs cancelpay and then
	 * sets AUDIT. Any other status is left unchanged.
	 */
	private void writePayBillStatus(Long sourceBillId){
		try (final TXHandle tx = TX.requiresNew()) {
			List<DynamicObject> paybills = new ArrayList<>();
			try{
				DynamicObject[] sourcePayBills = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus,sourcebillid,sourcebilltype,applyorg,entrustorg",new QFilter("id","=",sourceBillId).toArray());
				// An empty load result means the source pay bill no longer exists, and nothing is
				// written.
				if(sourcePayBills.length>0){
					//查到源付款单时按状态回退为已审核
					DynamicObject sourcePayBill = sourcePayBills[0];
					if (Objects.equals(sourcePayBill.getString("billstatus"), "J")) {
						sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
						paybills.add(sourcePayBill);
						DynamicObject srcPaybill = querySourceBills(sourcePayBill);
						if (null != srcPaybill && "J".equals(srcPaybill.getString("billstatus"))) {
							srcPaybill.set("billstatus", BillStatusEnum.AUDIT.getValue());
							paybills.add(srcPaybill);
						}
						SaveServiceHelper.save(paybills.toArray(new DynamicObject[0]));
					}else if (Objects.equals(sourcePayBill.getString("billstatus"), "D")) {
						logger.info("cancelpay  srcPaybill:"+sourceBillId);
						OperateOption create = OperateOption.create();
						create.setVariableValue("isfrombill","y");
						create.setVariableValue("fromdraw","y");
						// cancelpay runs on the single source pay bill, with the variables
						// isfrombill and fromdraw set to "y".
						TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill",new Object[]{sourceBillId}, create);
						// The status is set to AUDIT and saved after cancelpay has run.
						sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
						SaveServiceHelper.save(new DynamicObject[]{sourcePayBill});
					}
				}
			}catch (Exception e){
				// markRollback keeps partial saves or the cancelpay result inside this new
				// transaction from committing, and the exception still propagates to the caller.
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Returns null for a null pay bill, or unless its source type is cas_paybill, it has an
	 * applyorg and its sourcebillid is nonzero. Otherwise it loads that source pay bill only if
	 * its entrustorg is set and nonzero, and the load may still return null.
	 */
	private DynamicObject querySourceBills(DynamicObject paybill) {
		if (EmptyUtil.isEmpty(paybill)) {
			return null;
		}
		DynamicObject srcPayBill = null;
		String sourcebilltype = paybill.getString("sourcebilltype");
		DynamicObject applyorg = paybill.getDynamicObject("applyorg");
		long sourcebillid = paybill.getLong("sourcebillid");
		//来源为付款单、有申请组织且来源单据ID不为0时，查询有委托组织的源付款单
		if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0L) {
			QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", sourcebillid), new QFilter("entrustorg", "is not null", null), new QFilter("entrustorg", "!=", 0)};
			srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill", "id,billstatus", qFilters);
		}
		return srcPayBill;
	}
}
