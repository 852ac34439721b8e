/*
 * Turns received electronic draft records (cdm_electronic_sign_deal) into receivable bill
 * registrations (cdm_receivablebill) and saves them with one save call. storage filters the loaded
 * drafts and picks a storage rule for each: a rule that lists the draft's company, otherwise the
 * rule with no org. It then finds an already registered bill by source id or by bill number plus
 * sub-range, and builds or updates it through buildReceivableBill. Rule entries are matched by
 * evaluating their stored filter condition against a flat query row of the draft, and the result
 * decides both the bill type and whether the bill is flagged for automatic commit. batchDealBills
 * saves all built bills, links each saved bill back to its draft, triggers the draft write-back
 * and reports one StorageResult per outcome.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state: the logger, the status array and every method are static, so callers
 * use storage directly.
 */
public class RecEleBillStorageService {
	private static final Log logger = LogFactory.getLog(RecEleBillStorageService.class);
	// 旧电票接口下需要入库的票据状态
	private static final String[] NEED_INSERT_SIGN_ARR = {
			EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
			EleDraftBillStatusEnum.RECITESIGNED.getValue(),
			EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
			EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
			EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue(),
			EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue(),
			EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
			EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue()};

	/**
	 * 电票入库到收票登记主方法
	 *
	 * @param eleRecIds 电票id集合
	 * @param company {@link DynamicObject}
	 * @return List {@link StorageResult}
	 */
	public static List<StorageResult> storage(List<Long> eleRecIds, DynamicObject company) {
		logger.info("RecEleBillStorageService.storage eleRecIds = {}", JSON.toJSONString(eleRecIds));
		// Null or empty input returns an immutable empty list, so callers get no StorageResult at
		// all, unlike the later failure paths that add an explanatory result.
		if (eleRecIds == null || eleRecIds.size() == 0) {
			return Collections.emptyList();
		}
		// 结果集合
		List<StorageResult> storageResults = new ArrayList(8);
		// Any exception below is logged and rethrown unchanged by the outer catch, so results
		// already collected in storageResults do not reach the caller.
		try {
			// 行数据
			DynamicObject[] draftBillArr = TmcDataServiceHelper.load(eleRecIds.toArray(),
					EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
			//根据票据状态和子类别 判断新旧电票接口--入库逻辑不同
			String noteStatus =  draftBillArr[0].getString("notestatus");
			String subRange = draftBillArr[0].getString("subrange");
			String isNewECDS = EleDraftHelper.isNewECDs(noteStatus, subRange);
			//新电票接口逻辑----入库数据过滤逻辑
			if(EleDraftIsNewECDS.NEW.getValue().equals(isNewECDS)){
				// 过滤掉已打回及不入库应收应付的票据
				draftBillArr = Arrays.stream(draftBillArr).filter(o->!o.getString("backflag").equals("1")).filter(o->o.getBoolean("isinsertpayorrec")).toArray(DynamicObject[]::new);
				logger.info("新电票接口入库应收票据,draftBillArr.length = {}", draftBillArr.length);
			}else{
				// 过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的不入库
				draftBillArr = Arrays.stream(draftBillArr).filter(o -> !o.getString("ticketstatus").equals("destroy") && !o.getString("backflag").equals("1"))
						.filter(o -> o.getBoolean("isinsertpayorrec"))
						.filter(o -> (needInsert(o.getString("ticketstatus"))))
						.toArray(DynamicObject[]::new);
				// On the old-interface path a draft survives only when its ticketstatus is not
				// destroy, backflag is not "1", isinsertpayorrec is true and needInsert finds its
				// status in NEED_INSERT_SIGN_ARR.
				logger.info("过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的不入库draftBillArr.length = {}", draftBillArr.length);
			}
			// An empty filtered array ends the call with a single NO_NEED_STORAGE failure result
			// and no save.
			if (draftBillArr.length == 0) {
				logger.info("没有需要入库的数据draftBillArr=" + draftBillArr.length);
				// 如果符合入库的逻辑集合为空，则返回
				StorageResult sr = new StorageResult();
				sr.setSuccess(Boolean.FALSE);
				sr.setErrCode("NO_NEED_STORAGE");
				sr.setErrMsg(ResManager.loadKDString("过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的数据，没有需要入库的数据",
						"RecEleBillStorageService_3", "tmc-cdm-business", new Object[0]));
				storageResults.add(sr);
				return storageResults;
			}
			// 根据公司查询出所有适用的入库规则，有单独设置到当前公司的规则，就按个规则执行，否则取适用全局的规则
			String orgField = "orgentryentity.org";
			// Collects the primary keys of the remaining drafts' companies so that one query finds
			// every rule that can apply to any of them.
			Set<Object> orgSet = Stream.of(draftBillArr)
					.map(o -> o.getDynamicObject("company"))
					.map(DynamicObject::getPkValue)
					.collect(Collectors.toSet());
			// Rule candidates are those whose org entries include one of these companies or have
			// no org, restricted to enabled rules.
			QFilter orgQFilter = new QFilter(orgField, "in", orgSet);
			orgQFilter.or(QFilter.isNull(orgField));
			orgQFilter.and(new QFilter("enable", "=", "1"));

			DynamicObjectCollection idColl = QueryServiceHelper.query("cdm_billstoragerule", "id", new QFilter[]{orgQFilter});
			// 如果没有查到入库规则， 则返回
			if (idColl.size() == 0) {
				StorageResult sr = new StorageResult();
				sr.setSuccess(Boolean.FALSE);
				sr.setBillId(0L);
				sr.setErrCode("GET_RULE_FAILED");
				sr.setErrMsg(ResManager.loadKDString("获取入库规则失败, 请维护后重试", "RecEleBillStorageService_1",
						"tmc-cdm-business", new Object[0]));
				storageResults.add(sr);
				return storageResults;
			}

			DynamicObject[] storageRuleArr = TmcDataServiceHelper.load(idColl.stream()
							.map(o -> o.getLong("id"))
							.distinct().toArray(),
					EntityMetadataCache.getDataEntityType("cdm_billstoragerule"));
			// 当前适用的入库规则
			List<DynamicObject> orgNotNullStorageRule = Stream.of(storageRuleArr).filter(i -> (i.getDynamicObjectCollection(orgField) != null)).collect(Collectors.toList());
			// The first loaded rule whose org value is null becomes the fallback for drafts that
			// no company rule covers; if there is no such rule, those drafts are not stored.
			Optional<DynamicObject> first = Stream.of(storageRuleArr).filter(i -> {
				return i.get(orgField) == null;
			}).findFirst();
			// 全局的入库规则
			DynamicObject allOrgStorageRule = null;
			if (first.isPresent()) {
				allOrgStorageRule = first.get();
			}

			// The existing-bill lookup considers only bills of the given company that are
			// registered, of receive type, with a draft number from this batch, and whose bank
			// account number equals the first draft's conectno.
			Set<String> noteNoSet = Stream.of(draftBillArr)
					.map(o -> o.getString("billno"))
					.collect(Collectors.toSet());
			QFilter orgFilter = new QFilter("company", "=", company.getLong("id"));
			QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
			QFilter noteNoFilter = new QFilter("draftbillno", "in", noteNoSet);
			QFilter rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			QFilter bankAccountFilter = new QFilter("bankaccount.number", "=", draftBillArr[0].getString("conectno"));
			DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{orgFilter, statusFilter, noteNoFilter, rpTypeFilter, bankAccountFilter});
			DynamicObject[] recBillArr = TmcDataServiceHelper.load(recBillColl.stream().map(o -> o.getLong("id")).distinct().toArray(),
					EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
			// Index of already registered bills by id; on a duplicate key the first entry is kept.
			Map recBillMap = Stream.of(recBillArr).collect(Collectors.toMap((o) -> {
				return o.get("id");
			}, Function.identity(), (k1, k2) -> {
				return k1;
			}));

			//用一张票的编号和票的子号key,可能存在 带不带“-”的存在
			Map<Object, DynamicObject> recBillNoToMap = Stream.of(recBillArr).collect(Collectors.toMap((o) -> o.get("draftbillno") + "_"+ o.get("subbillrange"), Function.identity(), (k1, k2) -> {
				return k1;
			}));
			// recbillSaveList, recBillEleMap and recBillNoMap grow together: each bill added to
			// the list has its draft and its bill number stored under the same bill id, which
			// batchDealBills uses to link save results back.
			List recbillSaveList = new ArrayList(8);
			Map recBillEleMap = new HashMap(8);
			Map recBillNoMap = new HashMap(8);

			for (DynamicObject eleRecDraftBill : draftBillArr) {

				logger.info("电票id_billNo = {},对应收票登记id = {}", eleRecDraftBill.getPkValue() + "_" + eleRecDraftBill.get("billno"), eleRecDraftBill.get("sourceid"));

				// Each draft starts from the global rule and switches to a company-specific one
				// when one is found.
				DynamicObject currApplyRule = allOrgStorageRule;
				// 当前公司已经配置的入库规则
				if (orgNotNullStorageRule.size() > 0) {
					Optional<DynamicObject> currRuleOptional = orgNotNullStorageRule.stream()
							.filter(o -> o.getDynamicObjectCollection("org").contains(eleRecDraftBill.get("company")))
							.findFirst();

					if (currRuleOptional.isPresent()) {
						currApplyRule = currRuleOptional.get();
					}
				}
				// 如果两者都为空， 则数据不入库
				if (currApplyRule != null) {
					DynamicObject finalRecBill=null;
					DynamicObject needUpdateRecBill;
					// A positive sourceid means the draft was stored before, so that bill is
					// loaded directly by id, regardless of the batch query filters; if the load
					// returns nothing, the batch index is tried.
					if (!ObjectUtils.isEmpty(eleRecDraftBill.get("sourceid")) &&  eleRecDraftBill.getLong("sourceid") > 0) {
						DynamicObject[] existRecBill = TmcDataServiceHelper.load(new Object[]{eleRecDraftBill.getLong("sourceid")},
								EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
						if (existRecBill.length > 0) {
							needUpdateRecBill = existRecBill[0];
						} else {
							needUpdateRecBill = (DynamicObject) recBillMap.get(eleRecDraftBill.get("sourceid"));
						}
					} else {
						needUpdateRecBill = (DynamicObject) recBillMap.get(eleRecDraftBill.get("sourceid"));
						if (needUpdateRecBill == null) {
							// Without a usable sourceid, the draft is matched by number and
							// sub-range: draft billno N with subrange 1-100 looks up key N_1-100,
							// which a stored bill carries when its draftbillno is N and its
							// subbillrange is 1-100.
							needUpdateRecBill = recBillNoToMap.get(eleRecDraftBill.get("billno")+"_"+eleRecDraftBill.get("subrange"));
						}
					}
					// 没有已存在的收票登记且属于以下状态的电票不入库
					if (needUpdateRecBill == null && (EleDraftBillStatusEnum.PAYMENTSIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus"))
							|| EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue().equals(eleRecDraftBill.getString("ticketstatus"))
							||EleDraftBillStatusEnum.PLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus"))
							||EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus"))
							||(EleDraftNoteStatusEnum.CS03.getValue().equals(eleRecDraftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0304.getValue().equals(eleRecDraftBill.getString("cirstatus")))
							|| (EleDraftNoteStatusEnum.CS06.getValue().equals(eleRecDraftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0501.getValue().equals(eleRecDraftBill.getString("cirstatus")))
							||!EbStatus.BANK_SUCCESS.getName().equals(eleRecDraftBill.getString("ebstatus"))&&StringUtils.isNotEmpty(eleRecDraftBill.getString("tradetype")))) {
						// Reached when no stored bill exists and the draft is in one of the listed
						// states. Because && binds tighter than ||, the last clause means an
						// ebstatus other than BANK_SUCCESS together with a non-empty tradetype.
						// Such drafts are skipped without any StorageResult.
						logger.info("RecEleBillStorageService storage needUpdateRecBill == null ebStatus = {}", eleRecDraftBill.getString("ebstatus"));
						continue;
					}
					logger.info("RecEleBillStorageService storage needUpdateRecBill = {}, billNo_sourceBillId = {}", needUpdateRecBill, needUpdateRecBill == null ? null :  needUpdateRecBill.get("billno") + "_" + needUpdateRecBill.get("sourcebillid"));
					// Returns the stored bill updated in place, or a new bill with a freshly
					// generated id when needUpdateRecBill is null.
					DynamicObject buildedBill = buildReceivableBill(currApplyRule, needUpdateRecBill, eleRecDraftBill);
					logger.info("构建收票登记票据号 = {},电票交易状态 = {}", buildedBill.getString("billno"), buildedBill.getString("draftbilltranstatus"));
					finalRecBill = buildedBill;
					try {
						// 判断当前入库的数据是否满足当前入库规则的自动审核
						boolean autoApprove = getIsAutoApprove(eleRecDraftBill,currApplyRule);
						// 只有满足当前单据出入库规则，才能按照入库规则执行审核操作
						String billStatus = finalRecBill.getString("billstatus");

						// Automatic commit is flagged only for bills still in the saved status; a
						// stored bill already past that status keeps its isautocommit value.
						if (autoApprove && BillStatusEnum.SAVE.getValue().equals(billStatus))
							finalRecBill.set("isautocommit", "1");
						recbillSaveList.add(finalRecBill);
						// Keyed by the bill id, which exists before saving because
						// buildReceivableBill generates it for new bills.
						recBillEleMap.put(finalRecBill.getLong("id"), eleRecDraftBill);
						recBillNoMap.put(finalRecBill.getLong("id"), finalRecBill.getString("billno"));
					} catch (Exception e) {
						// A failure in the approval check or the bookkeeping for one draft adds an
						// INTO_STORAGE_FAILED result for it, and the loop continues with the next
						// draft.
						logger.error("RecEleBillStorageService.storage exception id = {},msg = {}", finalRecBill.getLong("id"), e);
						StorageResult srException = new StorageResult();
						srException.setSuccess(Boolean.FALSE);
						srException.setBillId(finalRecBill.getLong("id"));
						srException.setBillNo(finalRecBill.getString("billno"));
						srException.setErrCode("INTO_STORAGE_FAILED");
						srException.setErrMsg("error:" + e.getMessage());
						storageResults.add(srException);
					}
				} else {
					// A draft with neither a company rule nor a global rule is only logged; it
					// gets no StorageResult.
					logger.error("RecEleBillStorageService.storage storageRule is not exist eleRecId = {}", eleRecDraftBill.getPkValue());
				}
			}

			// All collected bills go through a single save; when every draft was skipped, the
			// caller receives one NO_DATA_STORAGE result instead.
			if (EmptyUtil.isNoEmpty(recbillSaveList)) {
				logger.info("start to batchDealBills");
				batchDealBills(storageResults, recbillSaveList, recBillEleMap, recBillNoMap);
				logger.info("batchDealBills end");
			} else {
				logger.info("recbillSaveList is null");
				StorageResult srNoData = new StorageResult();
				srNoData.setSuccess(Boolean.FALSE);
				srNoData.setErrCode("NO_DATA_STORAGE");
				srNoData.setErrMsg("no data will save");
				storageResults.add(srNoData);
			}
			return storageResults;
		} catch (Exception e) {
			logger.error(
					"电票数据自动入库到收票登记异常："
							+ e);
			throw e;
		}
	}

	/**
	 * 判断是否自动审核
	 * @param eleRecDraftBill 电票
	 * @param currApplyRule 当前适用的入库规则
	 * @return 是否自动审核
	 */
	private static boolean getIsAutoApprove(DynamicObject eleRecDraftBill, DynamicObject currApplyRule) {

		// 是否需要自动审核;
		boolean autoApprove = Boolean.FALSE;
		// draftBillType starts as the draft's own type and is rewritten only for AC99: with
		// storageac set it is treated as AC01, otherwise as AC02. The rule table used below
		// therefore follows the storage rule's setting.
		String draftBillType = eleRecDraftBill.getString("drafttype");
		boolean storageAc99 = currApplyRule.getBoolean("storageac");
		String draftType = eleRecDraftBill.getString("drafttype");
		// AC99 按入库规则转为银票或商票规则
		if (storageAc99 && "AC99".equals(draftType)) {
			draftBillType = "AC01";
		} else if ("AC99".equals(draftType)) {
			draftBillType = "AC02";
		}
		Map<String, DynamicProperty> fldProperties = new HashMap();
		// Re-queries the draft as a flat row and fills fldProperties with the property of every
		// selected field; isMatchRule needs both. No row means no automatic approval.
		DynamicObjectCollection detailAllDys = getElectRecBillDy(eleRecDraftBill, fldProperties);
		if (detailAllDys == null || detailAllDys.size() <= 0) {
			return Boolean.FALSE;
		}

		if ("AC01".equals(draftBillType)) {
			// 银票规则
			// 判断汇票是否符合,符合就取 bankRule，如果都不符合就取全局的
			DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("bankruleentryentity");
			if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
				// Entries are sorted in place by Seq, so the first matching entry in Seq order
				// decides; for example, entries with Seq 2 and 1 are checked as 1 and then 2.
				Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject arg0, DynamicObject arg1) {
						Long date1 = arg0.getLong("Seq");
						Long date2 = arg1.getLong("Seq");
						return date1.compareTo(date2);
					}
				});
			}else{
				// With no bank rule entries, the rule-level autoapprove flag is the answer.
				autoApprove = currApplyRule.getBoolean("autoapprove");
				return autoApprove;
			}
			// Rule-level autoapprove is the default when no entry's filter matches.
			autoApprove = currApplyRule.getBoolean("autoapprove");
			for (DynamicObject rule : smartmatchDCs) {
				// Only the first row of the flat query is tested; the first match's
				// bankautoapprove overrides the default and ends the search.
				boolean isMatch = isMatchRule(rule, detailAllDys.get(0), fldProperties, "bankdatafilter_tag");
				if (isMatch) {
					autoApprove =  rule.getBoolean("bankautoapprove");
					break;
				}
			}
			return autoApprove;
		}else if ("AC02".equals(draftBillType)) {
			// 商票规则
			// 判断汇票是否符合,符合就取 businessRule，如果都不符合就取全局的
			DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection("businessruleentryentity");
			if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
				Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject arg0, DynamicObject arg1) {
						Long date1 = arg0.getLong("Seq");
						Long date2 = arg1.getLong("Seq");
						return date1.compareTo(date2);
					}
				});
			}else{
				// Commercial drafts use the rule's autoautite flag when no business entries exist.
				autoApprove = currApplyRule.getBoolean("autoautite");
				return autoApprove;
			}
			// Same ordering and first-match rule as the bank branch, using businessdatafilter_tag
			// and businessautoautite.
			autoApprove = currApplyRule.getBoolean("autoautite");
			for (DynamicObject rule : smartmatchDCs) {
				boolean isMatch = isMatchRule(rule, detailAllDys.get(0), fldProperties, "businessdatafilter_tag");
				if (isMatch) {
					autoApprove =  rule.getBoolean("businessautoautite");
					break;
				}
			}
			return autoApprove;
		}
		// After the AC99 mapping, any type other than AC01 and AC02 never approves automatically.
		return autoApprove;
	}

	/**
	 * 批量保存收票登记并回写电票
	 * @param storageResults List
	 * @param recbillSaveList List
	 * @param recBillEleMap Map
	 * @param recBillNoMap Map
	 */
	private static void batchDealBills(List<StorageResult> storageResults,
			List<DynamicObject> recbillSaveList, Map<Long, DynamicObject> recBillEleMap,
			Map<Long, String> recBillNoMap) {
		// 只执行保存操作
		OperateOption option = OperateOption.create();
		// 设置跳过权限
		option.setVariableValue("ishasright", "true");

		// 保存收票登记
		OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("save",
				"cdm_receivablebill", recbillSaveList.toArray(new DynamicObject[0]), option);

		// A missing operation result yields one SAVE_EVENT_EXCEPTION result without a bill id, and
		// no draft is updated.
		if (EmptyUtil.isEmpty(operationResult)) {
			logger.info("operationResult is null");
			StorageResult sr = new StorageResult();
			sr.setSuccess(Boolean.FALSE);
			sr.setErrCode("SAVE_EVENT_EXCEPTION");
			sr.setErrMsg(ResManager.loadKDString("保存操作异常，请排查monitor日志",
					"RecEleBillStorageService_2_1", "tmc-cdm-business", new Object[0]));
			storageResults.add(sr);
			logger.error("收票登记保存事件流任务执行异常失败！返回结果为空");
		} else if (EmptyUtil.isNoEmpty(operationResult)) {
			logger.info("operationResult is isSuccess?" + operationResult.isSuccess());
			// successPkIds holds the ids of bills the save accepted; the others are reported only
			// through the error info further down.
			List<Object> successPkIds = operationResult.getSuccessPkIds();

			StringJoiner resultStr = new StringJoiner(";");
			resultStr.add("data total count:" + recbillSaveList.size());

			// 保存成功后的数据
			// 更新电票的来源信息
			if (EmptyUtil.isNoEmpty(successPkIds)) {
				logger.info("RecEleBillStorageService.batchDealBills successPkIds = {}", successPkIds.toString());
				List<String> billNoList = new ArrayList(8);
				List<DynamicObject> needUpdateEleBills = new ArrayList(8);
				// Map from bill id to bill number, built from the saved list; it supplies the
				// number stored back on each draft.
				Map recBillMap = (Map)recbillSaveList.stream().collect(Collectors.toMap((x) -> {
					return x.getLong("id");
				}, (x) -> {
					return x.getString("billno");
				}));
				Iterator iterator = successPkIds.iterator();

				while(iterator.hasNext()) {
					Object successId = iterator.next();
					// Each success id is cast to Long; ids absent from recBillNoMap are not linked
					// back to a draft.
					long id = (Long)successId;
					if (recBillNoMap.containsKey(id)) {
						String billnoStr = (String)recBillMap.get(id);
						billNoList.add(billnoStr);
						DynamicObject eleRecDraftBill = (DynamicObject)recBillEleMap.get(id);
						// The draft records which bill it became, so the next storage run finds
						// that bill through sourceid and updates it instead of building a new one.
						eleRecDraftBill.set("sourceid", id);
						eleRecDraftBill.set("sourcenumber", billnoStr);
						needUpdateEleBills.add(eleRecDraftBill);
					}
				}

				logger.info("RecEleBillStorageService.batchDealBills save event success,recBillNos = {},ids = {} ", SerializationUtils.toJsonString(billNoList), SerializationUtils.toJsonString(successPkIds));
				// Linked drafts are persisted in one update before any write-back runs.
				SaveServiceHelper.update((DynamicObject[])needUpdateEleBills.toArray(new DynamicObject[0]));
				logger.info("RecEleBillStorageService.batchDealBills ele bills update over");
				iterator = successPkIds.iterator();

				while(iterator.hasNext()) {
					Object successId = iterator.next();

					try {
						// A write-back failure is logged and rethrown as a RuntimeException,
						// ending the loop; it propagates out through storage, which rethrows it.
						ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong(successId.toString()));
					} catch (Exception e) {
						logger.error("validateAndWriteBack error data id = {},billNo = {},msg = {}", successId, recBillNoMap.get(Long.parseLong(successId.toString())), e);
						throw new RuntimeException(e);
					}

					// A success result is added only after the bill's write-back returns normally.
					StorageResult storageResult = new StorageResult();
					storageResult.setSuccess(Boolean.TRUE);
					long id = Long.parseLong(successId.toString());
					storageResult.setBillId(id);
					storageResult.setBillNo((String)recBillNoMap.get(id));
					storageResults.add(storageResult);
				}

				resultStr.add("success count:" + successPkIds.size());
			}

			// Errors and validation messages are read even when some bills succeeded, so one save
			// can produce both kinds of result.
			List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
			logger.info("RecEleBillStorageService.batchDealBills recBillNoMap is:" + SerializationUtils.toJsonString(recBillNoMap));
			// 保存失败的数据
			if (EmptyUtil.isNoEmpty(allErrorInfo)) {
				List<String> errorMsyList = new ArrayList(8);
				Iterator errorIterator = allErrorInfo.iterator();

				while(errorIterator.hasNext()) {
					IOperateInfo errorInfo = (IOperateInfo)errorIterator.next();
					StorageResult srFail = new StorageResult();
					srFail.setSuccess(Boolean.FALSE);
					// Each error's pk is read as text and parsed to a long to find its bill number
					// in recBillNoMap.
					long id = Long.parseLong(String.valueOf(errorInfo.getPkValue()));
					String billNoStr = recBillNoMap.get(id);
					srFail.setBillNo(billNoStr);
					srFail.setBillId(id);
					srFail.setErrMsg(errorInfo.getMessage());
					srFail.setErrCode("SAVE_EVENT_FAIL");
					String msgStr = "fail billno:" + billNoStr + ",id:" + id + ",error msg:" + errorInfo.getMessage();
					errorMsyList.add(msgStr);
					storageResults.add(srFail);
					logger.info("errorInfo is:" + SerializationUtils.toJsonString(errorInfo));
				}

				// resultStr ends up like "data total count:3;success count:2;fail count:1", where
				// the fail count is the number of error infos, not of distinct bills.
				resultStr.add("fail count:" + allErrorInfo.size());
				logger.error("RecEleBillStorageService.batchDealBills recBill save event fail AllErrorOrValidateInfo = {}", SerializationUtils.toJsonString(errorMsyList));
			}

			logger.info("resultStr is:" + resultStr.toString());
		}
	}

	/***
	 * 组装收票登记数据
	 * @param currApplyRule DynamicObject
	 * @param recBill DynamicObject
	 * @param eleRecDraftBill DynamicObject
	 * @return {@link DynamicObject }
	 */
	private static DynamicObject buildReceivableBill(DynamicObject currApplyRule, DynamicObject recBill, DynamicObject eleRecDraftBill) {
		// Existing bills keep their header fields; only new ones get the full set of header values
		// below, while the source, status and endorsement fields after that block are refreshed
		// for both.
		DynamicObject result = recBill;
		boolean isExist = result != null;
		if (result == null) {
			MainEntityType recBillEntityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
			// 获取单据id
			long pkId = DB.genLongId(recBillEntityType.getAlias());
			result = new DynamicObject(recBillEntityType, pkId);

		}
		// 设置票据的主要赋值
		if (!isExist) {
			logger.info("RecEleBillStorageService.buildReceivableBill not exist eleRecId = {}", eleRecDraftBill.getPkValue());
			// 票据状态

			result.set("billstatus", BillStatusEnum.SAVE.getValue());
			// 票据收付类型
			result.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			// 票据状态
			result.set("draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
			// 业务日期
			result.set("bizdate", new Date());
			// 票据类型 原数据中 商票：AC02； 银票：AC01,根据入库规则，重新生成票据类型
			String draftType = eleRecDraftBill.getString("drafttype");
			// May return null when the flat query finds no row; the field is then set to 0.
			DynamicObject draftBillType = getDraftBillType(draftType, eleRecDraftBill, currApplyRule);
			result.set("draftbilltype", null == draftBillType ? 0 : draftBillType);
			String deliverName = eleRecDraftBill.getString("preholdername");
			String ticketStatus = eleRecDraftBill.getString("ticketstatus");
			// 如果是发票或者是发票已签收，取drawerName
			if ("invoice".equals(ticketStatus) || "invoicesigned".equals(ticketStatus)) {
				deliverName = eleRecDraftBill.getString("issueticketertext");
			}
			// 出票人 bd_customer bd_supplier bos_org bos_user
			Pair<String, Object> comparableBD = findComparableBD(deliverName);
			String bankNo = eleRecDraftBill.getString("conectno");
			// The receiving account is found by the draft's conectno; when no bank account
			// matches, bankaccount stays unset.
			DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{new QFilter("number", "=", bankNo)});

			// 银行账号
			if (bankAcct != null) {
				DynamicObject bankaccount = BusinessDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
				result.set("bankaccount", bankaccount);
			}
			// 基础资料类型
			result.set("payeetype", comparableBD.getLeft());
			// 交单人类型
			result.set("delivertype", comparableBD.getLeft());
			// 出票日期
			result.set("issuedate", eleRecDraftBill.get("issueticketdate"));
			// 承兑日期
			result.set("acceptdate", eleRecDraftBill.get("promisedate"));
			// 汇票到期日
			result.set("draftbillexpiredate", eleRecDraftBill.get("exchangebillexpiredate"));
			// 可转让
			result.set("istransfer", eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
			// 所属公司
			result.set("company", eleRecDraftBill.getDynamicObject("company"));
			if (null == eleRecDraftBill.get("company")) {
				logger.info("RecEleBillStorageService.buildReceivableBill bill company is null eleRecId = {}", eleRecDraftBill.getPkValue());
			}
			// 创建时间
			result.set("createtime", new Date());
			// 交单人名称
			result.set("delivername", deliverName);
			// deliver is set only for a matched base data record; in the other case only the name
			// is kept, in delivername.
			if (!"other".equals(comparableBD.getLeft())) {
				result.set("deliver", ObjectUtils.isEmpty(comparableBD.getRight())? 0:comparableBD.getRight());
			}
			// 票据当前持有账号
			result.set("deliveraccounttext", eleRecDraftBill.getString("holderaccno"));

			result.set("deliveraccountbase", eleRecDraftBill.getString("holderaccno"));
			// 票据当前持票人开户行行号
			String deliverOpenBankNum = eleRecDraftBill.getString("holdercnapscode");
			result.set("deliveropenbanknum", deliverOpenBankNum);

			DynamicObject deliverOpenBank;
			// The holder's bank is looked up by bank code first, otherwise by bank name; a miss
			// sets deliveropenbank to null.
			if (EmptyUtil.isNoEmpty(deliverOpenBankNum)) {
				// 如果持票人开户行行号不为空，根据行号查询银行
				deliverOpenBank = findBeBankByUnionNumber(deliverOpenBankNum);
			} else {
				//查询开户银行的名字
				deliverOpenBank = findBeBankByName(eleRecDraftBill.getString("holderbankname"));
			}
			result.set("deliveropenbank", deliverOpenBank);

			// 出票人名称
			result.set("drawername", StringUtils.isEmpty(eleRecDraftBill.getString("issueticketertext")) ?
					" " : eleRecDraftBill.getString("issueticketertext"));
			// 出票户名
			result.set("draweraccountname", eleRecDraftBill.get("issueticketacctext"));
			// 出票行
			String issueTicketBankNo = eleRecDraftBill.getString("issueticketbankno");
			// 查询开户银行
			DynamicObject issueBank;
			// The drawer's bank uses the same number-then-name lookup, but a miss leaves
			// drawerbank untouched.
			if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
				//如果银行行号不为空，根据行号查询银行
				issueBank = findBeBankByUnionNumber(issueTicketBankNo);
			} else {
				issueBank = findBeBankByName(eleRecDraftBill.getString("issueticketbanktext"));
			}
			if (issueBank != null) {
				result.set("drawerbank", issueBank);
			}
			//出票行号

			result.set("drawerbankno", eleRecDraftBill.get("issueticketbankno"));
			// 收款人名称
			result.set("receivername", eleRecDraftBill.get("collectionertext"));
			// 收款人账号
			result.set("receiveraccount", eleRecDraftBill.get("collectionacctext"));
			String collectionBankNo = eleRecDraftBill.getString("collectionbankno");
			// 收款银行
			// 收款行，要用行号去查询
			DynamicObject recBank;
			if (EmptyUtil.isNoEmpty(collectionBankNo)) {
				//如果银行行号不为空，根据行号查询银行
				recBank = findBeBankByUnionNumber(collectionBankNo);
			} else {
				recBank = findBeBankByName(eleRecDraftBill.getString("collectionbanktext"));
			}
			if (recBank != null) {
				result.set("receiverbank", recBank);
			}
			// 收款行行号

			result.set("receiverbankno", recBank == null ? eleRecDraftBill.get("collectionbankno") : recBank.getString("union_number"));
			// 承兑人
			result.set("acceptername", eleRecDraftBill.get("promisertext"));
			// 承兑人行名
			DynamicObject promiseBank = findBeBankByNameAndNo(eleRecDraftBill.getString("promisertext"), eleRecDraftBill.getString("promiserbankno"));
			// The acceptor bank is matched by name first and by bank number second; no match
			// stores 0.
			result.set("accepterbebank", promiseBank == null ? 0 : promiseBank);
			result.set("accepteraccount", eleRecDraftBill.get("promiseracctext"));
			DynamicObject promiseBankNo = findBeBankByUnionNumber(eleRecDraftBill.getString("promiserbankno"));
			if (promiseBankNo != null) {
				result.set("accepterbank", promiseBankNo);
			}
			result.set("accepterbankname", eleRecDraftBill.getString("promiserbanktext"));
			result.set("accepterbankno", eleRecDraftBill.get("promiserbankno"));

			DynamicObject currencyObj = eleRecDraftBill.getDynamicObject("currency");
			if (currencyObj != null) {
				// Only the currency primary key is set, and only when the draft has a currency.
				result.set("currency",  currencyObj.getPkValue());
			}
			result.set("amount", eleRecDraftBill.get("amount"));

			//汇票金额与票面金额保持一致
			result.set("supperbillamount", eleRecDraftBill.get("amount"));
			result.set("standardbillamount", 0.01);
			// New bills start with sub-range 0; the sub-range block near the end replaces it when
			// the draft carries a range such as 1-100.
			result.set("subbillrange", "0");

			// 发起人信用等级
			DynamicObject issueGrade = findBeBankByName(eleRecDraftBill.getString("issueticketgrade"));
			if (issueGrade != null) {
				result.set("issueticketgrade", issueGrade);
			}
			result.set("issueticketcreditlevel", eleRecDraftBill.get("issueticketcreditlevel"));
			// 出票信用有效期
			result.set("issueticketexpiredate", eleRecDraftBill.get("issueticketexpiredate"));

			//承兑人信用等级
			DynamicObject promiseGrade = findBeBankByName(eleRecDraftBill.getString("promisegrade"));
			if (promiseGrade != null) {
				result.set("promisegrade", promiseGrade);
			}
			result.set("promisecreditlevel", eleRecDraftBill.get("promisecreditlevel"));
			result.set("promiseexpiredate", eleRecDraftBill.get("promiseexpiredate"));

			// 是否自动提交
			result.set("isautocommit", "0");

			// Runs after draftbilltype is set, because the bill category is derived from that
			// type's settlement type.
			setBillType(result);

			//补充背书信息
			addNewendorseentry(eleRecDraftBill, result);
		}
		// ebstatus and tradetype drive two adjustments that apply to new and existing bills alike.
		String ebstatus = eleRecDraftBill.getString("ebstatus");
		String tradetype = eleRecDraftBill.getString("tradetype");
		// 不可转让撤销成功时同步可转让标识
		if(EbStatus.BANK_SUCCESS.getName().equals(ebstatus)&&ElcDraftBillOpEnum.NONNEGOTIABLECANCLE.getValue().equals(tradetype)){
			result.set("istransfer", eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
		}
		//请求失败
		if(EbStatus.BANK_FAIL.getName().equals(ebstatus)){
			// A bank failure clears electag on the bill.
			result.set("electag", Boolean.FALSE);
		}

		// 设置来源id，来源单据类型
		result.set("sourcebillid", eleRecDraftBill.get("id"));
		logger.info("RecEleBillStorageService.buildReceivableBill eleRecDraftBill id = {},pkValue = {}", eleRecDraftBill.get("id"), eleRecDraftBill.getPkValue());
		result.set("sourcebilltype", "cdm_electronicbill");
		// 来源
		result.set("source", "bei");
		// 票据最后修改时间
		result.set("modifytime", new Date());

		// 背书信息
		DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
		//电票里的背书信息
		DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");

		if (endorseInfoColl != null && endorseInfoColl.size() > 0) {
			// For a new bill, the entries added by addNewendorseentry are set aside, the
			// collection is rebuilt from the draft's endorsement rows, and the set-aside entries
			// are appended at the end. For an existing bill, its old entries are simply replaced.
			List<DynamicObject> supplementEntries = isExist ? new ArrayList<>() : new ArrayList<>(endorseEntry);
			endorseEntry.clear();
			for (int i = 0; i < endorseInfoColl.size(); i++) {
				DynamicObject endorseInfo = endorseInfoColl.get(i);

				// seq follows the loop index, so a skipped row leaves a gap: rows with codes 10,
				// 99, 18 get seq 1 and 3.
				DynamicObject newEntry = endorseEntry.addNew();
				// 序号
				newEntry.set("seq", i + 1);
				// 业务码
				String businessCode = endorseInfo.getString("businesscode");
				if ("10".equals(businessCode)) {
					// 转让
					newEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
				} else if ("18".equals(businessCode)) {
					// 质押
					newEntry.set("endorsetype", BillEndorseTypeEnum.PLEDGE.getValue());
				} else if ("02".equals(businessCode)) {
					// 承兑
					newEntry.set("endorsetype", BillEndorseTypeEnum.ACCEPTANCE.getValue());
				} else if ("03".equals(businessCode)) {
					newEntry.set("endorsetype", BillEndorseTypeEnum.INVOICE.getValue());
				} else {
					// 其他不做数据处理
					endorseEntry.remove(newEntry);
					continue;
				}
				// 是否可转让
				newEntry.set("endorseistransfer", endorseInfo.getBoolean("isendorsetransfer") ? "1" : "0");
				// 签收日期

				// 转让用的签收日期是背书日期
				if ("10".equals(businessCode)) {
					newEntry.set("signdate", endorseInfo.getDate("endorsedate"));
				} else {
					String signDate = endorseInfo.getString("signdate");
					if (StringUtils.isNotEmpty(signDate)) {
						// Sign dates arrive as text in two layouts, told apart by length; an empty
						// value leaves signdate unset.
						Date date = signDate.length() == 8 ? DateUtils.stringToDate(signDate, "yyyyMMdd") : DateUtils.stringToDate(signDate, "yyyy-MM-dd");
						newEntry.set("signdate", date);
					}
				}

				// 出票人/前手持票人
				newEntry.set("initiatorname", endorseInfo.get("initiatorname"));
				// 持票人/后手持票人
				newEntry.set("opponentname", endorseInfo.get("opponentname"));
			}
			// Appending after the rebuilt rows keeps any supplemented transfer entry last.
			endorseEntry.addAll(supplementEntries);
		}

		// 交易状态
		result.set("tradetype", eleRecDraftBill.get("tradetype"));
		// 电票状态
		result.set("ebstatus", eleRecDraftBill.get("ebstatus"));
		logger.info("RecEleBillStorageService.buildReceivableBill sync eleRecId = {},ticketStatus = {},ebStatus = {}",
				eleRecDraftBill.getPkValue(), eleRecDraftBill.getString("ticketstatus"), eleRecDraftBill.getString("ebstatus"));
		// 电票交易状态
		result.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
		logger.info("RecEleBillStorageService.buildReceivableBill sync id = {},draftBillTranStatus = {}", result.getString("id"), result.getString("draftbilltranstatus"));
		// 电票状态
		result.set("eledraftstatus", eleRecDraftBill.get("ticketstatus"));
		// 电票状态New
		result.set("eledraftstatusnew", eleRecDraftBill.get("notestatus"));
		// 电票流转状态
		result.set("elccirculatestatus", eleRecDraftBill.get("cirstatus"));
		// 票据编号
		result.set("draftbillno", eleRecDraftBill.get("billno"));
		// 打回标志
		result.set("returnnotetag", eleRecDraftBill.get("returnnotetag"));
		// 银行反馈信息
		result.set("bankmsg", eleRecDraftBill.get("bankmsg"));
		//备注
		String explain = eleRecDraftBill.getString("explain");
		String remark = eleRecDraftBill.getString("remark");
		// The description uses remark when present and falls back to explain.
		result.set("description", StringUtils.isEmpty(remark) ? explain : remark);
		//是否拆票
		result.set("issplit", eleRecDraftBill.get("grdbag"));
		String subRange = eleRecDraftBill.getString("subrange");
		// The range is copied only once: when the bill's subbillrange already contains '-', it is
		// not recomputed. Example: subrange 1-100 gives start 1, end 100 and quantity 100 - 1 + 1
		// = 100.
		if(EmptyUtil.isNoEmpty(subRange) && subRange.contains("-") && !result.getString("subbillrange").contains("-")){
			//子票区间
			long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
			long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
			result.set("subbillrange", subRange);
			result.set("subbillstartflag", subBillStartFlag);
			result.set("subbillendflag", subBillEndFlag);
			//计算子票数量
			result.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1);
		}

		// Runs last, after every field above has been set on the bill.
		DraftHelper.setBillCodeinfo(result);
		return result;
	}

	/**
	 * Adds a transfer entry to a new bill when the draft's previous holder differs from its
	 * drawer. With no endorsement rows, the entry gets Seq 0; otherwise it is added after the last
	 * row, and only when that row's endorsee is not a bankroll org. Called only for new bills,
	 * before buildReceivableBill rebuilds the endorsement collection.
	 */
	private static void addNewendorseentry(DynamicObject eleRecDraftBill, DynamicObject result) {
		if (EmptyUtil.isEmpty(eleRecDraftBill) || EmptyUtil.isEmpty(result)) {
			return;
		}

		String tradeType = eleRecDraftBill.getString("tradetype");
		String preholdername = eleRecDraftBill.getString("preholdername");
		String issueticketertext = eleRecDraftBill.getString("issueticketertext");
		Date tradetypetime = eleRecDraftBill.getDate("tradetypetime");
		Date bizdate = eleRecDraftBill.getDate("bizdate");
		// The company's name becomes the receiving party of the added entry.
		String company = eleRecDraftBill.getDynamicObject("company").getString("name");

		DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
		if (endorseInfoColl == null || endorseInfoColl.size() < 1) {
			if (StringUtils.isNotEmpty(preholdername) && StringUtils.isNotEmpty(issueticketertext)  && !preholdername.equals(issueticketertext)) {
				DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
				DynamicObject newendorseEntry = endorseEntry.addNew();
				// 代表转让
				newendorseEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
				newendorseEntry.set("Seq", 0);
				// The trade time is used as the sign date, falling back to the draft's business
				// date.
				if (tradetypetime != null) {
					newendorseEntry.set("signdate", tradetypetime);
				} else {
					newendorseEntry.set("signdate",bizdate);
				}
				// 出票人或前手持票人
				newendorseEntry.set("initiatorname", preholdername);
				// 背书人或持票人
				newendorseEntry.set("opponentname", company);
				newendorseEntry.set("endorseistransfer", "1");
			}
			return;
		}

		// Sorts the draft's own endorsement collection in place by Seq; buildReceivableBill later
		// iterates this same collection, so its rows are numbered in this order.
		Collections.sort(endorseInfoColl, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject arg0, DynamicObject arg1) {
				Integer seq1 = arg0.getInt("Seq");
				Integer seq2 = arg1.getInt("Seq");
				return seq1.compareTo(seq2);
			}

		});

		// Only the last row by Seq is inspected; an empty endorsee stops here without adding
		// anything.
		DynamicObject endorse = endorseInfoColl.get(endorseInfoColl.size() - 1);
		String endorsee = endorse.getString("endorsee");
		if (StringUtils.isEmpty(endorsee)) {
			return;
		}

		if (StringUtils.isNotEmpty(preholdername) && StringUtils.isNotEmpty(issueticketertext) && !preholdername.equals(issueticketertext)) {
			// Looks for an org with the endorsee's name and fisbankroll 1; if one exists, no entry
			// is added.
			QFilter qFilter = new QFilter("name", "=", endorsee);
			qFilter.and("fisbankroll","=","1");
			DynamicObject[] orgs = TmcDataServiceHelper.load("bos_org", "id",
					new QFilter[]{qFilter});
			if (orgs == null || orgs.length == 0) {
				DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
				DynamicObject newendorseEntry = endorseEntry.addNew();
				// 代表转让
				newendorseEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
				int seq = endorse.getInt("Seq");
				// The added entry follows the last row: a last Seq of 3 gives Seq 4.
				newendorseEntry.set("Seq", seq + 1);
				if (tradetypetime != null) {
					newendorseEntry.set("signdate", tradetypetime);
				} else {
					newendorseEntry.set("signdate", bizdate);
				}
				// 出票人或前手持票人
				newendorseEntry.set("initiatorname", preholdername);
				// 背书人或持票人
				newendorseEntry.set("opponentname", company);
				newendorseEntry.set("endorseistransfer", "1");
			}
		}
	}

	/**
	 * 按名称依次匹配客户、供应商、组织、用户
	 * @param value 名称
	 * @return 基础资料类型及基础资料，都未匹配时为 other 及名称
	 */
	private static Pair<String, Object> findComparableBD(String value) {
		// Each type is tried with the same exact-name filter, and the first hit is reloaded in
		// full; for example, a name found as both a supplier and a user is returned as
		// bd_supplier.
		QFilter nameQFilter = new QFilter("name", "=", value);
		DynamicObject[] customerArr = TmcDataServiceHelper.load("bd_customer", "id", new QFilter[]{nameQFilter});
		if (customerArr.length > 0) {
			DynamicObject bdCustomer = TmcDataServiceHelper.loadSingle(customerArr[0].getPkValue(), "bd_customer");
			return Pair.of("bd_customer", bdCustomer);
		}
		DynamicObject[] supplierArr = TmcDataServiceHelper.load("bd_supplier", "id", new QFilter[]{nameQFilter});
		if (supplierArr.length > 0) {
			DynamicObject bdSupplier = TmcDataServiceHelper.loadSingle(supplierArr[0].getPkValue(), "bd_supplier");
			return Pair.of("bd_supplier", bdSupplier);
		}
		DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter[]{nameQFilter});
		if (orgArr.length > 0) {
			DynamicObject bosOrg = TmcDataServiceHelper.loadSingle(orgArr[0].getPkValue(), "bos_org");
			return Pair.of("bos_org", bosOrg);
		}
		DynamicObject[] userArr = TmcDataServiceHelper.load("bos_user", "id", new QFilter[]{nameQFilter});
		if (userArr.length > 0) {
			DynamicObject bosUser = TmcDataServiceHelper.loadSingle(userArr[0].getPkValue(), "bos_user");
			return Pair.of("bos_user", bosUser);
		}
		return Pair.of("other", value);
	}

	/**
	 * Exact-name lookup on bd_bebank; the first match is reloaded in full, and no match returns
	 * null.
	 */
	private static DynamicObject findBeBankByName(String bankName) {
		QFilter nameQFilter = new QFilter("name", "=", bankName);
		DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
		if (load.length > 0) {
			return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
		}
		return null;
	}

	/**
	 * A name match wins; the bank number is tried only when no bank has that name, and null comes
	 * back when neither finds one.
	 */
	private static DynamicObject findBeBankByNameAndNo(String bankName, String bankNo) {
		QFilter nameQFilter = new QFilter("name", "=", bankName);
		DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
		if (load.length > 0) {
			return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
		}
		QFilter noQFilter = new QFilter("union_number", "=", bankNo);
		DynamicObject[] load2 = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{noQFilter});
		if (load2.length > 0) {
			return TmcDataServiceHelper.loadSingle(load2[0].getPkValue(), "bd_bebank");
		}
		return null;
	}
	/**
	 * Same lookup keyed by union_number; for example, a promiser bank number with no bd_bebank
	 * record returns null and leaves accepterbank unset.
	 */
	private static DynamicObject findBeBankByUnionNumber(String unionNumber) {
		QFilter unionNumberQFilter = new QFilter("union_number", "=", unionNumber);
		DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{unionNumberQFilter});
		if (load.length > 0) {
			return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
		}
		return null;
	}

	/**
	 * Returns the first bd_currency record whose number equals the code, loaded with only its id,
	 * or null.
	 */
	private static DynamicObject findCurrencyByName(String currencyCode) {
		QFilter numberQFilter = new QFilter("number", "=", currencyCode);
		DynamicObject[] load = TmcDataServiceHelper.load("bd_currency", "id", new QFilter[]{numberQFilter});
		if (load.length > 0) {
			return load[0];
		}
		return null;
	}

	/**
	 * Maps the bank status to the draft transaction status: BANK_SUCCESS to success, BANK_FAIL to
	 * failing, the processing, exception and unknown states to handleing, and anything else to an
	 * empty string.
	 */
	private static String getDraftBillTranStatus(String ebstatus) {
		switch (ebstatus) {
			case "BANK_PROCESSING" :
				return "handleing";
			case "BANK_SUCCESS" :
				return "success";
			case "BANK_FAIL" :
				return "failing";

			case "BANK_EXCEPTION" :
				return "handleing";
			case "EB_PROCESSING" :
				return "handleing";
			case "BANK_UNKNOWN" :
				return "handleing";
			default:
				return "";
		}
	}

	/**
	 * Picks the cdm_billtype record for a new bill from the storage rule. The AC99 mapping matches
	 * getIsAutoApprove, so both read the same rule table. The first entry in Seq order whose
	 * filter matches the draft and that names a storage type wins; otherwise the rule's default
	 * type for that table is used.
	 */
	private static DynamicObject getDraftBillType(String draftType, DynamicObject eleRecDraftBill, DynamicObject currApplyRule) {

		// 入库票据类型id
		Object billTypeId = 0;
		Map<String, DynamicProperty> fldProperties = new HashMap();

		boolean storageAc99 = currApplyRule.getBoolean("storageac");
		String drafttype = eleRecDraftBill.getString("drafttype");
		// AC99 按入库规则转为银票或商票规则
		if (storageAc99 && "AC99".equals(drafttype)) {
			draftType = "AC01";
		} else if ("AC99".equals(drafttype)) {
			draftType = "AC02";
		}

		// No flat row means no bill type; buildReceivableBill then stores 0.
		DynamicObjectCollection detailAllDys = getElectRecBillDy(eleRecDraftBill, fldProperties);
		if (detailAllDys == null || detailAllDys.size() <= 0) {
			return null;
		}
		if ("AC01".equals(draftType)) {
			// 银票规则
			// 判断汇票是否符合,符合就取 bankRule，如果都不符合就取全局的
			DynamicObjectCollection smartmatchDCs = (DynamicObjectCollection)currApplyRule.getDynamicObjectCollection("bankruleentryentity");
			if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
				Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject arg0, DynamicObject arg1) {
						Long date1 = arg0.getLong("Seq");
						Long date2 = arg1.getLong("Seq");
						return date1.compareTo(date2);
					}

				});
			}else{
				// With no entries, a rule without a default type loads id 0 from cdm_billtype.
				billTypeId = currApplyRule.getDynamicObject("bankbilltype") == null ? 0 : currApplyRule.getDynamicObject("bankbilltype").getPkValue();
				return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
			}
			billTypeId = currApplyRule.getDynamicObject("bankbilltype").getPkValue();
			// 判断当前票据是否满足当前这个规则
			for (DynamicObject entryRule : smartmatchDCs) {
				// 判断当前配置的界面是否满足当前这张收票登记
				boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "bankdatafilter_tag");
				// A matching entry without bankwarehousingtype does not end the search; later
				// entries are still checked.
				if (isMatch) {
					DynamicObject billType = entryRule.getDynamicObject("bankwarehousingtype");
					if (billType != null) {
						billTypeId = billType.getPkValue();
						return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
					}
				}
			}
			return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
		}else if ("AC02".equals(draftType)) {
			// 商票规则
			// 判断汇票是否符合,符合就取 businessRule，如果都不符合就取全局的

			DynamicObjectCollection smartmatchDCs = (DynamicObjectCollection)currApplyRule.getDynamicObjectCollection("businessruleentryentity");
			if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
				Collections.sort(smartmatchDCs, new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject arg0, DynamicObject arg1) {
						Long date1 = arg0.getLong("Seq");
						Long date2 = arg1.getLong("Seq");
						return date1.compareTo(date2);
					}

				});
			}else{
				billTypeId = currApplyRule.getDynamicObject("businessbilltype") == null ? 0 : currApplyRule.getDynamicObject("businessbilltype").getPkValue();
				return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
			}
			billTypeId = currApplyRule.getDynamicObject("businessbilltype").getPkValue();
			// 判断当前票据是否满足当前这个规则
			for (DynamicObject entryRule : smartmatchDCs) {
				// 判断当前配置的界面是否满足当前这张收票登记
				boolean isMatch = isMatchRule(entryRule, detailAllDys.get(0), fldProperties, "businessdatafilter_tag");
				if (isMatch) {
					DynamicObject dynamicObject = entryRule.getDynamicObject("businesswarehousingtype");
					if (dynamicObject != null) {
						billTypeId = dynamicObject.getPkValue();
						return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
					}
				}
			}
			return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
		}


		// Types other than AC01 and AC02 load id 0 from cdm_billtype.
		return TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype");
	}

	/**
	 * Queries the draft as one flat row of every field and records the runtime property of each
	 * selected field in fldProperties, the pair FormulaGetHandle needs to evaluate rule
	 * conditions.
	 */
	private static  DynamicObjectCollection getElectRecBillDy(DynamicObject eleRecDraftBill, Map<String, DynamicProperty> fldProperties) {
		Object pkValue = eleRecDraftBill.getPkValue();
		QFilter filter = new QFilter("id", "=", pkValue);
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
		List<String> selProps = new ArrayList();
		DataEntityPropertyCollection properties = mainEntityType.getProperties();

		// 拼接查询字段，基础资料字段展开两层
		for (IDataEntityProperty property : properties) {
			// Properties without an alias have no stored column and are skipped; names containing
			// _id are left out too.
			if (!StringUtils.isBlank(property.getAlias())) {
				String propName = property.getName();
				if (!propName.contains("_id")) {
					// Base data fields are expanded two levels: a base data field company with a
					// plain name property yields company.name, and a nested base data property
					// yields company.x.y for each of its stored properties. The base data field
					// itself is not selected.
					if (property instanceof BasedataProp) {
						BasedataProp bdProp = (BasedataProp) property;
						DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();

						for (IDataEntityProperty prop : bdProperties) {
							if (!StringUtils.isBlank(prop.getAlias())) {
								String secPropName = propName + "." + prop.getName();
								if (prop instanceof BasedataProp) {
									BasedataProp tProp = (BasedataProp) prop;
									DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();

									for (IDataEntityProperty tp : tProperties) {
										if (!StringUtils.isBlank(tp.getAlias())) {
											selProps.add(secPropName + "." + tp.getName());
										}
									}
								} else {
									selProps.add(secPropName);
								}
							}
						}
					} else {
						selProps.add(propName);
					}
				}
			}
		}
		// Comma-separated field list for the query.
		String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
		DynamicObjectCollection rows = null;
		DataSet dsn = QueryServiceHelper.queryDataSet(RecEleBillStorageService.class.getName(), "cdm_electronic_sign_deal", selectString, new QFilter[]{filter}, null);
		Throwable queryError = null;
		try {
			// Converts the data set to a plain collection; the finally block closes the data set
			// and attaches a close failure to the query failure when both occur.
			rows = ORM.create().toPlainDynamicObjectCollection(dsn);
		} catch(Throwable e) {
			queryError = e;
			throw e;
		} finally {
			// 释放资源
			if (dsn != null) {
				if (queryError != null) {
					try {
						dsn.close();
					} catch(Throwable e) {
						queryError.addSuppressed(e);
					}
				} else {
					dsn.close();
				}
			}
		}
		// fldProperties is filled only when a row came back.
		if (rows != null && rows.size() > 0) {
			DynamicObjectType dType = rows.getDynamicObjectType();
			for (String prop : selProps) {
				fldProperties.put(prop, dType.getProperty(prop));
			}
		}
		return rows;
	}

	/**
	 * Evaluates the condition stored under fileterType in a rule entry against the draft's flat
	 * row. An empty condition or an empty formula counts as a match; an evaluation error is logged
	 * and counts as no match.
	 */
	private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy, Map<String, DynamicProperty> fldProperties, String fileterType) {
		boolean isMatchRule = false;
		String filterStr = entryRule.getString(fileterType);
		if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(filterStr)) {
			// The stored JSON is a CRCondition, which buildFullFormula turns into a formula over
			// cdm_electronic_sign_deal fields.
			CRCondition filterObj = (CRCondition)SerializationUtils.fromJsonString(filterStr, CRCondition.class);
			MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
			String baseFilterStr = filterObj.buildFullFormula(mainEntityType);

			ISingleTaskContext taskContext = new SingleTaskContext();
			taskContext.setSrcEntityType(mainEntityType);
			// 判断当前合不合规则
			if (!"".equals(baseFilterStr)) {
				try {
					FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);
					// A null result fails on unboxing inside the try, so it also ends as no match.
					Boolean baseBoolean = (Boolean) basebillFilterHandle.GetVchFldValue(fldProperties, ElectRecBillDy, null);
					if (baseBoolean) {
						isMatchRule = true;
					}
				} catch (Exception ee) {
					logger.error(ee);
				}
			} else {
				isMatchRule = true;
			}
		} else {
			isMatchRule = true;
		}
		return isMatchRule;
	}


	/**
	 * Membership test against NEED_INSERT_SIGN_ARR, used only by the old-interface filter in
	 * storage.
	 */
	private static boolean needInsert(String electDraftStatus) {
		return Arrays.asList(NEED_INSERT_SIGN_ARR).contains(electDraftStatus);

	}

	/**
	 * Derives the bill category from the settlement type of the chosen bill type: bank, business,
	 * check and promissory each map to a CdmBizConstant. No type, or any other settlement type,
	 * leaves billtype unchanged.
	 */
	private static void setBillType(DynamicObject receivableBill) {
		//根据票据类型的结算方式设置票据大类
		if (EmptyUtil.isNoEmpty(receivableBill)) {
			DynamicObject draftbilltypeDO = receivableBill.getDynamicObject("draftbilltype");
			String settlementtype = draftbilltypeDO == null ? null : draftbilltypeDO.getString("settlementtype");
			if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {

				receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BANK);

			} else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {

				receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BUSINESS);

			} else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {

				receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_CHECK);

			} else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {

				receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_PROMISSORY);

			}
		}
	}

}
