/*
 * Builds unsaved electronic draft bill records from bank query results, one DynamicObject per
 * DraftBillInfo. Callers get the shared instance through getInstance. The list overload fills
 * entity "cdm_electronic_sign_deal" and the single overload fills "cdm_electronicbill", and both
 * delegate to genDynamicObject. That method copies header fields, branches on the new or old
 * interface flag, looks up the bank account, channel and currency, and adds one entry row per
 * sorted side record. It then derives the previous holder, the auto sign-in flag and the
 * return-note flag, and uses getBankCateTypeCode only when picking the holder for the REPLY
 * subtype.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.IEleDraftBillCreator;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.DataSourceMethodEnum;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call state: apart from the logger and the singleton reference, every value lives in
 * locals of genDynamicObject.
 */
public class EleDraftBillCreator implements IEleDraftBillCreator<DraftBillInfo> {

	private final static Log logger = LogFactory.getLog(EleDraftBillCreator.class);

	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static EleDraftBillCreator instance;

	/**
	 * Private so that the only way to obtain an instance is getInstance.
	 */
	private EleDraftBillCreator() {
	}

	/**
	 * The class lock is taken on every call, not only the first, so two threads racing on first
	 * use cannot create two instances.
	 */
	public static EleDraftBillCreator getInstance() {
		synchronized (EleDraftBillCreator.class) {
			if (instance == null) {
				instance = new EleDraftBillCreator();
			}
		}
		return instance;
	}

	/**
	 * 根据直连号生成dynamicobject
	 *
	 * @param queryDataList
	 * @param connectNo
	 * @param status
	 * @return
	 */
	@Override
	public List<DynamicObject> createDraftBill(List<DraftBillInfo> queryDataList, String connectNo, String status, String bizSubType) {
		// queryDataList must be non-null, because size() is called before the emptiness check.
		List<DynamicObject> draftBillList = new ArrayList<>(queryDataList.size());
		if (!CollectionUtils.isEmpty(queryDataList)) {
			// Every record in a batch shares this one entity type, unlike the single-record
			// overload, which builds "cdm_electronicbill" objects.
			MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
			for (DraftBillInfo info : queryDataList) {
				draftBillList.add(genDynamicObject(draftBillEntityType, info, connectNo, status, bizSubType));
			}
			// genDynamicObject either returns an object or throws, so this holds whenever the
			// input was non-empty; only empty input reaches the fallback.
			if (draftBillList.size() > 0) {
				return draftBillList;
			}
		}
		// The fallback is an immutable empty list, so callers must not add to the result.
		return Collections.emptyList();
	}

	/**
	 * 生成电子票据单据
	 * @param queryData
	 * @param conectNo
	 * @param status
	 * @return
	 */
	@Override
	public DynamicObject createDraftBill(DraftBillInfo queryData, String conectNo, String status) {
		// A null record gives null rather than an exception. An empty bizSubType is passed on, so
		// no subtype is applied to this bill.
		if (queryData != null) {
			MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_electronicbill");
			return genDynamicObject(draftBillEntityType, queryData, conectNo, status, "");
		}
		return null;
	}

	/**
	 * 生成电子票据单据 dynamicObject
	 * @param draftBillEntityType
	 * @param info
	 * @param connectNo
	 * @param status
	 * @param bizSubType
	 * @return
	 */
	private DynamicObject genDynamicObject(MainEntityType draftBillEntityType, DraftBillInfo info, String connectNo, String status, String bizSubType) {
		logger.info("EleDraftBillCreator connectNo = {},status = {},bizSubType = {}", connectNo, status, bizSubType);
		// The id comes from the entity's alias before the object exists, so the key is fixed here
		// even though nothing is saved by this class.
		long pkId = DB.genLongId(draftBillEntityType.getAlias());
		DynamicObject draftBill = new DynamicObject(draftBillEntityType, pkId);
		// bizSubType is compared case-insensitively. REPLY tags querydrafttype, and HOLD marks the
		// bill as already successful at the bank.
		if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
			draftBill.set("querydrafttype", EleDraftExistCatEnum.REPLY.getValue());
		}
		if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
			draftBill.set("ebstatus", EbStatus.BANK_SUCCESS.getName());
		}
		// 新老接口
		draftBill.set("interfacetype", EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS()) ? EleDraftIsNewECDS.NEW.getValue() : EleDraftIsNewECDS.OLD.getValue());
		// In the new-interface branch getSubRange must be non-null, since indexOf is called on it.
		// uniquecode becomes noteNo + "-" + the converted sub range only when a comma appears
		// after the first character; otherwise it is the bare note number.
		if (EleDraftIsNewECDS.NEW.getValue().equals(info.getIsNewECDS())) {
			// A status code with no matching enum is stored as received rather than dropped.
			EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
			draftBill.set("notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
			// 新增字段
			newEleInterfaceFields(draftBill,info);
			// 处理买断后质押=”是“ && 委托状态 = “待清算” 不需要自动签入
			if (EleDraftNoteStatusEnum.CS01.getValue().equals(draftBill.getString("notestatus"))
					&& EleDraftCirStatusEnum.TF0302.getValue().equals(draftBill.getString("cirstatus"))) {
				// The check reads notestatus and cirstatus back from the bill, so it must run
				// after both have been set. Only the pair CS01 with TF0302 turns off automatic
				// insertion.
				draftBill.set("isinsertpayorrec", Boolean.FALSE);
			} else {
				//新接口都是收票
				draftBill.set("isinsertpayorrec", Boolean.TRUE);
			}
			// 新接口唯一票号 票据笔号+子区间
			draftBill.set("uniquecode", info.getSubRange().indexOf(",") > 0 ? info.getNoteNo() + "-" + EleDraftHelper.tranSubRangeStyle(info.getSubRange()) : info.getNoteNo());
		} else {
			// In the old-interface branch the bank status is mapped via getByEbValue, and unknown
			// codes are kept raw. The sub range is forced to "0", and uniquecode is just the note
			// number.
			EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
			draftBill.set("ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
			// 冗余票据当前状态
			if (EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus"))) {
				// Accepted tickets are not inserted automatically; every other old-interface
				// status is.
				draftBill.set("isinsertpayorrec", Boolean.FALSE);
			} else {
				draftBill.set("isinsertpayorrec", Boolean.TRUE);
			}
			// 处理子区间
			draftBill.set("subrange", "0");
			// 老接口唯一票号=票据笔号
			draftBill.set("uniquecode", info.getNoteNo());
		}
		// 新老接口都需要处理票据子区间，现有子区间为空要判断起始号不为空时赋值子区间（采用,  逗号拼接）
		draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(info.getSubRange()));
		// When the bank sends no sub range but does send both a start and an end number,
		// initsubrange is rebuilt from them and overrides the value set just above. For example,
		// startNo "1" and endNo "100" are passed as "1,100".
		boolean isInitSubRange = StringUtils.isEmpty(info.getSubRange()) && StringUtils.isNotEmpty(info.getStartNo()) && StringUtils.isNotEmpty(info.getEndNo());
		if (isInitSubRange) {
			draftBill.set("initsubrange", EleDraftHelper.tranSubRangeStyle(String.join(",", info.getStartNo(), info.getEndNo())));
		}
		// 初始票面金额
		draftBill.set("initamount", info.getAmount());
		// 直连号
		draftBill.set("conectno", connectNo);
		// 收付类型
		draftBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
		// 回执状态
		draftBill.set("backflag", "0");
		// 单据状态
		draftBill.set("billstatus", "C");
		// Each timestamp comes from its own new Date() call, so the two times can differ slightly.
		draftBill.set("modifytime", new Date());
		draftBill.set("createtime", new Date());
		// Requires a RequestContext on the current thread; creator and modifier both take the
		// current user id.
		draftBill.set("creator", RequestContext.get().getCurrUserId());
		draftBill.set("modifier", RequestContext.get().getCurrUserId());
		//票据号码，票据包号
		draftBill.set("billno", info.getNoteNo());
		//交易票据金额 、票面金额
		draftBill.set("amount", info.getAmount());
		//操作状态
		draftBill.set("opstatus", DraftBillOpStatusEnum.INIT.getValue());
		//票据种类
		draftBill.set("drafttype", info.getDraftType());
		// 冗余直连号文本
		draftBill.set("applicantacctext", connectNo);
		// Finds the bank account whose number equals the connection number and uses only the first
		// match. The array is reused later for the return-note check.
		DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,bank,company,name", new QFilter[]{new QFilter("number", "=", connectNo)});
		// With no matching account, company, draftaccount and connchannel stay unset, and the
		// return-note step below is skipped.
		if (accountBank.length > 0) {
			//所属公司
			draftBill.set("company", accountBank[0].getDynamicObject("company"));
			// 冗余所属公司文本
			draftBill.set("applicanttext", accountBank[0].getDynamicObject("company").getString("name"));
			//直连账号
			draftBill.set("draftaccount", accountBank[0]);

			// 查询绑定的直连通道
			DynamicObject electDirectConnect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset",
					"id,directconnchannel,defaultaccount",
					new QFilter[] { new QFilter("defaultaccount.id", "=", accountBank[0].getPkValue()) });

			// The channel config is matched by the account's primary key, and connchannel is set
			// only when the config has a non-empty channel.
			if (!ObjectUtils.isEmpty(electDirectConnect)) {
				DynamicObject directconnchannel = electDirectConnect.getDynamicObject("directconnchannel");
				if (EmptyUtil.isNoEmpty(directconnchannel)) {
					logger.info("EleDraftBillCreator directconnchannel is not null");
					// 直连通道
					draftBill.set("connchannel", directconnchannel.getPkValue());
				}
			}

		}
		// 所在行CNAPS号码
		draftBill.set("applicantbanknotext", info.getApplicantBankCnaps());
		//业务日期
		draftBill.set("bizdate", new Date());
		//业务代码
		draftBill.set("bizcode", info.getBusinessCode());
		//银行参考号
		draftBill.set("bankconsultno", info.getBankRefKey());
		//银行参考日期
		draftBill.set("bankrefdate", info.getBankRefDate());
		//客户参考号
		draftBill.set("customerconsultno", info.getCoustomerRefKey());
		//客户操作状态
		draftBill.set("customeropstatus", info.getCoustomerStutus());
		// The currency is matched by number; with no match, currency and currencytext stay unset.
		DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id,name", new QFilter[]{new QFilter("number", "=", info.getCurrency())});
		if (currency.length > 0) {
			//交易币种
			draftBill.set("currency", currency[0].getPkValue());
			// 冗余币种文本
			draftBill.set("currencytext", currency[0].getString("name"));
		}
		new DynamicObject();
		//出票日期
		draftBill.set("issueticketdate", DateFormatUtil.FormatDate(info.getIssueDate()));
		//汇票到期日
		draftBill.set("exchangebillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
		//是否可转让
		draftBill.set("istransfer", "EM01".equals(info.getTransferFlag()) ? "0" : "1");
		//发票号
		draftBill.set("invoicenumber", info.getInvoiceNumer());
		//合同号
		draftBill.set("contractnumber", info.getContractNumber());
		//是否留存
		draftBill.set("keepflag", "1".equals(info.getKeepFlag()) ? "1" : "0");
		//六个月内到期是否自动承兑
		draftBill.set("autoaccept", "1".equals(info.getAutoAccept()) ? "1" : "0");
		//收票到期是否自动收票
		draftBill.set("autoreceive", "1".equals(info.getAutoReceive()) ? "1" : "0");
		//说明
		draftBill.set("explain", info.getExplain());
		//备注
		draftBill.set("remark", info.getRemark());
		//是否贴现
		draftBill.set("pretypeflag", "1".equals(info.getPreTypeFlag()) ? "1" : "0");
		//持票人名称
		draftBill.set("indorsename", info.getIndorseName());
		//贴现利率
		draftBill.set("discountrate", info.getDisCountRate());
		//贷款金额
		draftBill.set("loanamount", info.getLoanAmount());
		// 出票人信息
		// ---------------------------------冗余文本start---------------------------------
		//出票人
		draftBill.set("issueticketertext", info.getDrawerAccName());
		//出票人开户行
		draftBill.set("issueticketbanktext", info.getDrawerBankName());
		//出票人开户行CNAPS
		draftBill.set("issueticketbankno", info.getDrawerCnapsCode());
		//出票人账号
		draftBill.set("issueticketacctext", info.getDrawerAccNo());
		//承兑人账号
		draftBill.set("promiseracctext", info.getAcceptorAccNo());
		//承兑人名称
		draftBill.set("promisertext", info.getAcceptorAccName());
		//承兑人开户行
		draftBill.set("promiserbanktext", info.getAcceptorBankName());
		//承兑人开户行CNAPS
		draftBill.set("promiserbankno", info.getAcceptorCnapsCode());
		//收款人账号
		draftBill.set("collectionacctext", info.getPayeeAccNo());
		//收款人名称
		draftBill.set("collectionertext", info.getPayeeAccName());
		//收款人开户行
		draftBill.set("collectionbanktext", info.getPayeeBankName());
		//收款人开户行CNAPS
		draftBill.set("collectionbankno", info.getPayeeCnapsCode());
		//持票人账号
		draftBill.set("holderaccno", info.getHolderAccNo());
		//持票人开户行名称
		draftBill.set("holderbankname", info.getHolderBankName());
		//持票人行CNAPS号
		draftBill.set("holdercnapscode", info.getHolderCnapsCode());
		// ---------------------------------end

		//直连号开户行
		draftBill.set("applicantbanktext", info.getApplicantBankName());
		//出票保证信息
		draftBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
		// Both guarantee texts come from the resource manager by key, so they follow the current
		// language.
		draftBill.set("promiseinfo", ResManager.loadKDString("本汇票已经承兑，到期无条件付款", "EleDraftBillCreator_1", "tmc-cdm-business", new Object[0]));
		//出票保证日期
		draftBill.set("promisedate", DateFormatUtil.FormatDate(info.getIssueDate()));
		// 子表 电子票据纸质票面信息
		DynamicObjectCollection entry = draftBill.getDynamicObjectCollection("entryentity");
		// getNoteSidesInfo must return a non-null list, because size() is called on it right away.
		List<ReciteInfo> sideInfos = info.getNoteSidesInfo();
		logger.info("EleDraftBillCreator sideInfos.size = {}", sideInfos.size());
		// Rows are ordered by resv1 read as an integer, with an empty value counted as 0. For
		// example, resv1 values "3", "" and "1" end up in the order "", "1", "3". A non-numeric
		// resv1 makes Integer.valueOf throw.
		if (sideInfos.size() > 0) {
			// 排序
			sideInfos = sideInfos.stream().sorted(Comparator.comparing(o -> Integer
					.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
			// seq numbers the rows from 1 in sorted order, not in the order the bank sent them.
			for (int i = 0; i < sideInfos.size(); i++) {
				ReciteInfo side = sideInfos.get(i);
				// addNew appends the row to the bill's entryentity collection, so no separate add
				// step is needed.
				DynamicObject newEntry = entry.addNew();
				//序号
				newEntry.set("seq", (i + 1));
				//票据笔号
				newEntry.set("noteno", side.getNoteNo());
				//明细序号
				newEntry.set("detailseq", side.getDetailSeq());
				//交易业务号
				newEntry.set("businesscode", side.getBusinessCode());
				//交易种类
				newEntry.set("subtype", side.getSubType());
				//出票人组织代码
				newEntry.set("initiatororg", side.getInitiatorORG());
				//出票人户名
				newEntry.set("initiatorname", side.getInitiatorName());
				//出票人开户行联行号
				newEntry.set("initiatorbankcnaps", side.getInitiatorBankCnaps());
				//出票人账号
				newEntry.set("initiatoracno", side.getInitiatorAcNo());
				// 持票人/领用人组织代码
				newEntry.set("opponentorg", side.getOpponentORG());
				// 持票人/领用人户名
				newEntry.set("opponentname", side.getOpponentName());
				// 持票人/领用人开户行联行号
				newEntry.set("opponentbankcnaps", side.getOpponentBankCnaps());
				// 持票人/领用人信誉等级
				newEntry.set("opponentcl", side.getOpponentCL());
				// 持票人/领用人贷款委托人组织代码
				newEntry.set("opponentlorg", side.getOpponentLORG());
				// 持票人/领用人贷款委托人到期日
				newEntry.set("opponentduedate", side.getOpponentDueDate());
				// 签发时间
				newEntry.set("signdate", side.getSignDate());
				//票据回复码
				newEntry.set("replycode", side.getReplyCode());
				//成交编码
				newEntry.set("dealno", side.getDealNo());
				//发票号码
				newEntry.set("invoiceno", side.getInvoiceNo());
				//合同编号
				newEntry.set("contractno", side.getContractNo());
				//付款保证情况
				newEntry.set("paymentorder", side.getPaymentOrder());
				//承兑保证情况
				newEntry.set("paymentaccept", side.getPaymentAccept());
				//是否允许转让
				newEntry.set("transferflag", side.getTransferFlag());
				//对外清算标志
				newEntry.set("olclearingflag", side.getOlclearingFlag());
				//贴现类型
				newEntry.set("discounttype", side.getDiscountType());
				//贴现利率
				newEntry.set("discountrateentry", side.getDiscountRate());
				//贴现金额
				newEntry.set("discountamount", side.getDiscountAmount());
				//赎回日
				newEntry.set("redemptionsdate", side.getRedemptionSDate());
				//赎回费率
				newEntry.set("disredrate", side.getDisRedRate());
				//赎回金额
				newEntry.set("disredamount", side.getDisRedAmount());
				//提前付款日
				newEntry.set("pre4paydate", side.getPre4PayDate());
				//交易币种
				newEntry.set("currencyentry", side.getCurrency());
				//交易金额
				newEntry.set("tradeamount", side.getAmount());
				//缺省手续费券号
				newEntry.set("defaultfpcode", side.getDefaultFPCode());
				//备注
				newEntry.set("remarkentry", side.getRemark());

				//追索权标识
				newEntry.set("tracktype", side.getTrackType());
				//追索期日
				newEntry.set("trackdate", side.getTrackDate());
				//清算日
				newEntry.set("cleardate", side.getClearDate());
				//账户行行号
				newEntry.set("acountbankcnaps", side.getAcountBankCnaps());
				//账户
				newEntry.set("accountno", side.getAccountNo());
				//开票时，设置背书人、被背书人
				newEntry.set("endorser", side.getInitiatorName());
				// Each row records an endorsement from the initiator to the opponent.
				newEntry.set("endorsee", side.getOpponentName());
				//开票时，设置背书日、被背书日
				Date signDate = side.getSignDate() == null ? new Date() : 
						(side.getSignDate().length() == 8 ? DateUtils.stringToDate(side.getSignDate(), "yyyyMMdd") : 
							DateUtils.stringToDate(side.getSignDate(), "yyyy-MM-dd"));
				// The date falls back to now when the sign date is null. An 8-character value is
				// parsed as yyyyMMdd and anything else as yyyy-MM-dd.
				newEntry.set("endorsedate", signDate);
			}
			// 设置回执批次是否连号
			draftBill.set("backinfoseries", EleBillCommonHelper.isBackInfoSeries(entry));
			// 设置回执批次连号校验时间
			draftBill.set("seriescheckdate", new Date());
		} else {
			// With no side rows the batch counts as consecutive, and the check time is still
			// stamped.
			draftBill.set("backinfoseries", Boolean.TRUE);
			draftBill.set("seriescheckdate", new Date());
		}

		// 处理持有人、取持有人内在逻辑：开票默认持有人为出票人，除出票以外的逻辑持有人在背书中有体现，所以不用继续判断（过滤 业务代码 贴现02，转贴现03 ）
		if (StringUtil.isEmpty(info.getPreHolderName()) && !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {
			// Runs only when the bank supplied no previous holder and the ticket is not INVOICE.
			// Business codes 02 and 03 are removed and the remaining rows re-sorted by resv1, so
			// the first row is the earliest non-discount endorsement.
			sideInfos = sideInfos.stream().filter(o -> !"02".equals(o.getBusinessCode()) && !"03".equals(o.getBusinessCode()))
					.sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1())))
					.collect(Collectors.toList());
			// When no rows remain, the holder comes from the header instead. If collectionacctext
			// equals the connection number the drawer name is used, otherwise the payee name.
			// collectionacctext must be non-null for that comparison.
			if (sideInfos.size() > 0) {
				String initiatorNameStr = "";
				if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(bizSubType)) {
					// For REPLY, a channel type code of "301" takes the first row's initiator and
					// any other code takes its opponent. HOLD always takes the initiator, and any
					// other subtype leaves an empty name.
					if ("301".equals(getBankCateTypeCode(connectNo))) {
						initiatorNameStr = sideInfos.get(0).getInitiatorName();
					} else {
						initiatorNameStr = sideInfos.get(0).getOpponentName();
					}
				} else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(bizSubType)) {
					initiatorNameStr = sideInfos.get(0).getInitiatorName();
				}
				draftBill.set("preholdername", initiatorNameStr);
			} else {
				// 出票不方便判断逻辑持有人，根据收付款判断出票人、收款人
				if (draftBill.getString("collectionacctext").equals(draftBill.getString("conectno"))) {
					// 付款开票
					draftBill.set("preholdername", info.getDrawerAccName());
				} else {
					// 收款
					draftBill.set("preholdername", info.getPayeeAccName());
				}
			}
		} else {
			// 兼容持有人为空的情况，采用之前逻辑
			draftBill.set("preholdername", StringUtil.isEmpty(info.getPreHolderName()) ? info.getApplicantAcName() : info.getPreHolderName());
		}
		//收付款单位名称文本
		draftBill.set("oppaccname", draftBill.getString("preholdername"));
		// The derived holder name is also copied into oppaccname, so both fields always agree.
		logger.info("EleDraftBillCreator sideInfos:PreHolderName=" + draftBill.get("preholdername"));

		// 判断持有人是否内部单位
		boolean isAutoSignIn = EleBillCommonHelper.isInternalUnit(draftBill.getString("preholdername"), draftBill.getDynamicObject("company"));
		// The flag is computed from the holder name and the bill's company, which is null when no
		// bank account matched the connection number.
		draftBill.set("isautosignin", isAutoSignIn);

		// 处理退票止付
		// 如果汇票状态不是已承兑、已开票可以退汇票
		if (accountBank.length > 0 && !EleDraftBillStatusEnum.ACCEPTANCE.getValue().equals(draftBill.getString("ticketstatus"))
				&& !EleDraftBillStatusEnum.INVOICE.getValue().equals(draftBill.getString("ticketstatus"))) {
			// 判断公司是否为退票公司
			DynamicObject company = accountBank[0].getDynamicObject("company");
			// Evaluated only when an account was found and ticketstatus is neither ACCEPTANCE nor
			// INVOICE; otherwise returnnotetag is left unset.
			boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(company, draftBill);
			draftBill.set("returnnotetag", isReturnNote);
		}
		// 设置票据来源
		draftBill.set("datasource", DataSourceMethodEnum.BANK.getValue());
		// 设置附言
		draftBill.set("explain", info.getExplain());
		// 设置备注
		draftBill.set("remark", info.getRemark());
		// 设置分包是否错误
		draftBill.set("isnotesideserror", "Y".equals(info.getIsNoteSidesError()));
		// isnotesideserror is true only for the exact value "Y"; any other value, including null,
		// gives false.
		return draftBill;
	}

	/**
	 * 根据连接号获取bankCateTypeCode
	 * @param connectNo
	 * @return
	 */
	private static String getBankCateTypeCode(String connectNo) {
		// An empty string is returned when connectNo is empty, no config matches, the config has
		// no channel, or the channel has no setting row.
		String bankCateTypeCode = "";
		if (StringUtils.isEmpty(connectNo)) {
			return bankCateTypeCode;
		}
		// This lookup matches on the default account's bank account number, whereas
		// genDynamicObject matches the config by the account's id.
		QFilter qFilter = new QFilter("defaultaccount.bankaccountnumber", "=", connectNo);
		DynamicObject[] eleConSets = BusinessDataServiceHelper.load(
				"cdm_electicdirconset",
				"directconnchannel",
				new QFilter[] { qFilter });
		if (eleConSets.length > 0) {
			// A config without a channel yields a null id, which sends control to the "is null"
			// log branch below.
			Object directconnchannelId = eleConSets[0].getDynamicObject("directconnchannel") == null ? null
					: eleConSets[0].getDynamicObject("directconnchannel").getPkValue();

			if (EmptyUtil.isNoEmpty(directconnchannelId)) {
				logger.info("directconnchannelId is that:{}", directconnchannelId);
				DynamicObject[] bankCateTypeCodeDy = BusinessDataServiceHelper.load("bd_bankcgsetting",
						"type_code", new QFilter[] { new QFilter("id", "=", directconnchannelId) });
				// Only the first config and the first setting row are used; a null or empty result
				// gives an empty code.
				bankCateTypeCode = bankCateTypeCodeDy == null || bankCateTypeCodeDy.length == 0 ? "" : bankCateTypeCodeDy[0].getString("type_code");
			} else {
				logger.info("directconnchannelId is null");
			}
		}
		logger.info("根据直连账号 {} 获取银行类别的bankCateTypeCode = {}", connectNo, bankCateTypeCode);
		// genDynamicObject compares this code only with "301", so an empty result takes the
		// opponent-name branch.
		return bankCateTypeCode;
	}


}
