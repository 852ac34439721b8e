/*
 * Builds electronic draft-bill records (cdm_electronicbill) from source draft bills and draft
 * trade bills, then hands them to the bank service facade for submission. payBillToElePayBill
 * locks the source bills. It builds or reuses one electronic bill per locked bill through
 * transferElcBill, which batch-loads bank reference data through the private get* helpers, then
 * saves them and reports one result per bill. draftTradeBillToEleRecBill maps the trade type with
 * transferOpEnum and drops entries that already succeeded or whose electronic bill is still
 * processing. It locks the remaining draft ids, copies counterparty, discount and settlement data
 * onto their existing electronic bills, saves them and calls op. Both lock paths release, in
 * finally, only the ids whose lock was granted. remitRegister passes ids straight to op as a
 * pay-side call.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.ebservice.draftbill.IElcManager;
import kd.tmc.cdm.common.enums.AsstActTypeEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * Holds no per-call state apart from the shared static logger, so each public call works only on
 * its arguments, the mutex service and the data services.
 */
public class ElcManagerImpl implements IElcManager {


    /**
     * Shared by all instances; messages at info level trace how many records survive each
     * filtering step.
     */
    private static Log logger = LogFactory.getLog(ElcManagerImpl.class);

    /**
     * 支付业务单据生成电子票据
     *
     * @param dynamicObjects
     * @return
     */
    @Override
    public List<NoteResult> payBillToElePayBill(DynamicObject[] dynamicObjects) {
        // Collects SUCCESS entries for saved electronic bills first, then ERROR entries for source
        // bills whose lock was refused.
        List<NoteResult> results = new ArrayList<>();

        // Lock keys are the source bill ids as strings, because MutexServiceHelper.batchRequest
        // takes string ids.
        List<String> recEleBillIdStr = Arrays.stream(dynamicObjects).map(dynamicObject -> String.valueOf(dynamicObject.getLong("id"))).collect(Collectors.toList());
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();
        // The returned map gives, per id, whether its "pay-submit" lock on cdm_receivablebill was
        // granted; ids locked elsewhere come back false.
        Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(recEleBillIdStr, "cdm_receivablebill", "pay-submit");
        try {
            // Splits the lock outcome: granted ids stay strings so they can be released later,
            // refused ids become Long values for the error results.
            for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            // Counts are logged before any conversion, so the log shows lock contention even when
            // the conversion later throws.
            logger.info(String.format("加锁成功数：{%s}，加锁失败数：{%s}", requestIds.size(), requestFailIds.size()));
            // Keeps only bills whose lock was granted, in their original input order, so a bill
            // being submitted by another caller is never converted here.
            List<DynamicObject> dynamicObjectsNew = Arrays.stream(dynamicObjects)
                    .filter(dynamicObject -> requestIds.contains(String.valueOf(dynamicObject.getLong("id")))).collect(Collectors.toList());
            // transferElcBill returns null when no bill was locked; otherwise it returns one entry
            // per locked bill, either a reused electronic bill or a newly built one.
            DynamicObject[] bills = transferElcBill(dynamicObjectsNew);

            // Normalising null to an empty array lets the save check and the result loop below run
            // without null checks.
            if (bills == null) {
                bills = new DynamicObject[0];
            }
            // Saving is skipped for an empty array; reused electronic bills are saved together
            // with the new ones.
            if (bills.length > 0) {
                TmcDataServiceHelper.save(bills);
            }
            // Here the result's bill id is the electronic bill's id, while lock failures below
            // report the source bill id.
            for (DynamicObject e : bills) {
                NoteResult result = new NoteResult();
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                result.setBillId(e.getLong("id"));
                results.add(result);
            }

            // For example, three input bills with one lock refused give two SUCCESS entries from
            // the loop above and one ERROR entry carrying the mutex-lock message with that bill's
            // id.
            if (requestFailIds.size() > 0) {
                NoteResult result = null;
                // One error-code helper serves every refused id; only the id text in the message
                // changes.
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (Long data : requestFailIds) {
                    result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                    result.setBillId(data);
                    results.add(result);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and the results gathered so far are returned; the finally
            // block still releases the held locks.
            logger.error("ElcManagerImpl.payBillToElePayBill exception：", ex);
            return results;
        } finally {
            // Only granted ids are released; refused ids were never held by this call, so
            // releasing them could drop another caller's lock.
            MutexServiceHelper.batchRelease(requestIds, "cdm_receivablebill", "pay-submit");
        }
        return results;
    }


    @Override
    public List<NoteResult> remitRegister(List<Long> ids) {
        // Passing true routes the ids to the pay-side bank operation (draftPayBillOp) with the
        // remit-register operation code.
        return op(ids, ElcDraftBillOpEnum.REMITREGISTER, true);
    }


    /**
     * 业务处理单生成电子票据
     *
     * @param draftTradeBill
     * @return
     */
    @Override
    public List<NoteResult> draftTradeBillToEleRecBill(DynamicObject draftTradeBill) {

        // The trade type string decides both the bank operation and which counterparty fields are
        // filled in below.
        String bizType = draftTradeBill.getString("tradetype");
        //操作类型
        ElcDraftBillOpEnum opEnum = transferOpEnum(bizType);
        // opEnum is null for unsupported types, so the log guards against it before reading name
        // and value.
        logger.info("ElcManagerImpl.draftTradeBillToEleRecBill tradeType= " + (opEnum == null ? null : opEnum.getName() + "-" + opEnum.getValue()) + " draftTradeBill billNo = " + draftTradeBill.getString("billno"));
        // Unsupported trade types skip all loading and locking and fall through to the single "not
        // support" result at the end.
        if (!ObjectUtils.isEmpty(opEnum)) {

            //银行清算方式
            String settleWay = draftTradeBill.getString("settleway");
            //中心清算方式
            String clearType = draftTradeBill.getString("cleartype");

            // Each entry row references one source draft bill and carries its transfer status and
            // the amount used in this trade.
            DynamicObjectCollection entryList = draftTradeBill.getDynamicObjectCollection("entrys");
            logger.info("业务处理单分录数据的数量=" + entryList.size());
            // 过滤掉已经处理成功的数据
            Object[] draftIdArr = entryList.stream().filter(o -> !"success".equals(o.getString("transtatus"))
            ).map(o ->
                    o.getDynamicObject("draftbill").getPkValue()
            ).toArray();

            // 过滤掉电票中在处理中的数据
            DynamicObject[] elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill", "sourceid,ebstatus", new QFilter[]{
                    new QFilter("sourceid", "in", draftIdArr).and(new QFilter("querydrafttype", "!=", EleDraftExistCatEnum.HISTORYHOLD.getValue()))
            });
            // Without any electronic bill for these drafts there is nothing in process, so the
            // status filter is skipped and all pending draft ids remain.
            if (elcBillIdArr.length > 0) {
                logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);
                // This toMap has no merge function, so two matching electronic bills with the same
                // sourceid make it throw IllegalStateException.
                Map<Object, String> draftIdAndEbStatusMap = Arrays.stream(elcBillIdArr).collect(Collectors.toMap(e -> e.get("sourceid"), e -> e.getString("ebstatus")));
                // Draft ids with no electronic bill get null and pass; ids whose bill is
                // EB_PROCESSING, BANK_PROCESSING or "BANK_UNKNOWN" are dropped so they are not
                // submitted again.
                draftIdArr = Arrays.stream(draftIdArr).filter(draftId -> {
                    String ebStatus = draftIdAndEbStatusMap.get(draftId);
                    return !EbStatus.EB_PROCESSING.getName().equals(ebStatus) && !EbStatus.BANK_PROCESSING.getName().equals(ebStatus) && !"BANK_UNKNOWN".equals(ebStatus);
                }).toArray();
            }
            // This count is what is actually loaded and offered for locking.
            logger.info("业务处理单分录过滤掉交易成功、电票在处理中数据的数量=" + draftIdArr.length);
            // Loads the remaining drafts through the cdm_draftbillf7 entity type, so only that
            // type's fields are available on these objects.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load(draftIdArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));

            // Built from every entry, including already-succeeded ones; with two entries for one
            // draft, the first entry's billamt string is kept.
            Map<Long, String> draftIdToSplitAmountMap = entryList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getString("billamt"), (a, b) -> a));

            // Indexes the loaded drafts by primary key, converted through its string form to Long
            // so it matches the sourceid longs used below.
            Map<Long, DynamicObject> draftIdToDraftMap = Arrays.stream(draftBillArr).collect(Collectors.toMap(o -> Long.valueOf(o.getPkValue().toString()), o -> o, (a, b) -> a));

            // Lock keys are the filtered draft ids as strings, the same keys a concurrent
            // submission of the same drafts would use.
            List<String> sourceIds = Arrays.stream(draftIdArr).map(Object::toString).collect(Collectors.toList());

            // Stays empty for every type except discount, so the later discount lookup simply
            // misses for other types.
            Map<Long, DynamicObject> draftIdToDiscountMap = new HashMap<>(entryList.size());
            // For discounts, each discount row is keyed by the selected draft id; if a draft
            // appears twice, the first row wins.
            if ("discount".equals(bizType)) {
                DynamicObjectCollection discountList = draftTradeBill.getDynamicObjectCollection("discountentry");
                draftIdToDiscountMap = discountList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").getLong("id"), Function.identity(), (a, b) -> a));
            }

            // Receives lock errors, missing-bill errors and then the bank facade's own results, in
            // that order.
            List<NoteResult> results = new ArrayList<>(10);
            List<String> requestIds = new ArrayList<>();
            List<Long> requestFailIds = new ArrayList<>();
            // Locks on cdm_electronicbill under "rec-submit", keyed by draft ids rather than
            // electronic bill ids.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(sourceIds, "cdm_electronicbill", "rec-submit");
            try {
                // Same split as in the pay path: granted ids are kept for release, refused ids
                // become Long values for error reporting.
                for (Map.Entry<String, Boolean> next : lockResultMap.entrySet()) {
                    String key = next.getKey();
                    if (next.getValue()) {
                        requestIds.add(key);
                    } else {
                        requestFailIds.add(Long.valueOf(key));
                    }
                }

                // Each refused draft gets its own error result with the mutex message naming that
                // draft id.
                if (requestFailIds.size() > 0) {
                    for (Long data : requestFailIds) {
                        NoteResult result = new NoteResult();
                        TmcErrorCode tmcErrorCode = new TmcErrorCode();
                        result.setStatusCode(EBResultStatusCode.ERROR);
                        result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(String.valueOf(data)).getMessage());
                        result.setBillId(data);
                        results.add(result);
                    }
                }

                // With nothing locked, only the lock errors are returned; the finally block then
                // releases an empty list.
                if (requestIds.size() == 0) {
                    return results;
                }
                // Requeries electronic bills only for the locked drafts, this time without the
                // querydrafttype condition used in the status filter.
                QFilter sourceIdFilter = new QFilter("sourceid", "in", requestIds.stream().map(Long::valueOf).collect(Collectors.toList()));
                // Only sourceid is selected here; the ids found are then loaded in full below, so
                // every field can be updated and saved.
                elcBillIdArr = TmcDataServiceHelper.load("cdm_electronicbill", "sourceid", new QFilter[]{sourceIdFilter});
                logger.info("业务处理单分录对应电票的数量=" + elcBillIdArr.length);
                Map<Long, DynamicObject> draftIdToEleDraftMap = new HashMap<>();
                // If no locked draft has an electronic bill, the map stays empty and every loaded
                // draft is reported as missing one.
                if (elcBillIdArr.length > 0) {
                    Object[] eleIdArr = Arrays.stream(elcBillIdArr).map(DataEntityBase::getPkValue).toArray();
                    elcBillIdArr = TmcDataServiceHelper.load(eleIdArr, EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                    // When a draft has several electronic bills, the merge keeps the first unless
                    // it is backflagged. With a backflagged bill followed by an unflagged one, the
                    // unflagged one is kept; with two backflagged ones, the later one is kept.
                    draftIdToEleDraftMap = Arrays.stream(elcBillIdArr).collect(Collectors.toMap(o -> o.getLong("sourceid"), o -> o,
                            (a, b) -> a.getBoolean("backflag") ? b : a));
                    // After the merge there is at most one electronic bill per draft id.
                    logger.info("业务处理单分录对应电票去除已打回的数量=" + draftIdToEleDraftMap.size());
                }

                // The set difference gives drafts loaded above that have no electronic bill among
                // the locked ids; each gets a "no electronic bill" error with its draft number.
                Set<Long> nonEleDraftIdSet = new HashSet<>(draftIdToDraftMap.keySet());
                nonEleDraftIdSet.removeAll(draftIdToEleDraftMap.keySet());
                for (Long draftId : nonEleDraftIdSet) {
                    DynamicObject draftBill = draftIdToDraftMap.get(draftId);
                    String draftNumber = draftBill.getString("billno");
                    NoteResult result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(String.format(ResManager.loadKDString("所选票据[%s]不存在电票，请重新选票", "ElcManagerImpl_4", "tmc-cdm-business", new Object[0]), draftNumber));
                    result.setBillId(draftId);
                    results.add(result);
                }
                // Collects the objects to submit, which may be clones of backflagged bills rather
                // than the map entries themselves.
                List<DynamicObject> needSaveBillList = new ArrayList<>(10);
                // Each remaining electronic bill is filled in from its draft and from the trade
                // bill header, then collected for one save and one bank call.
                for (DynamicObject eleDraftBill : draftIdToEleDraftMap.values()) {
                    long sourceId = eleDraftBill.getLong("sourceid");
                    // The draft is looked up by the electronic bill's sourceid; every sourceid
                    // here came from a loaded draft id.
                    DynamicObject draftBill = draftIdToDraftMap.get(sourceId);
                    // For a split draft of amount 100000 with an entry billamt of "30000", amount
                    // becomes 100000 and locamt becomes 30000.
                    boolean isSplit = draftBill.getBoolean("issplit");
                    if (isSplit) {
                        eleDraftBill.set("grdbag", Boolean.TRUE);
                        //总金额
                        eleDraftBill.set("amount", draftBill.getBigDecimal("amount"));
                        // 拆分金额
                        eleDraftBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
                    } else {
                        // Unsplit drafts move their whole amount, so locamt takes the draft's full
                        // amount and amount is left as stored.
                        eleDraftBill.set("grdbag", Boolean.FALSE);
                        //拆分金额放原票金额
                        eleDraftBill.set("locamt", draftBill.getBigDecimal("amount"));
                    }

                    // A backflagged bill is not reused in place; from here on eleDraftBill refers
                    // to what clone returned, with backflag reset to "0" and the ticket status
                    // taken from the draft.
                    boolean isBack = eleDraftBill.getBoolean("backflag");
                    if (isBack) {
                        eleDraftBill = TmcDataServiceHelper.clone(eleDraftBill);
                        eleDraftBill.set("backflag", "0");
                        //电票状态
                        eleDraftBill.set("ticketstatus", draftBill.getString("eledraftstatus"));
                    }
                    //业务处理日期
                    eleDraftBill.set("bizdate", draftTradeBill.get("bizdate"));
                    //收款人
                    String beendorsortext = draftTradeBill.getString("beendorsortext");
                    // Falls back from the free-text payee to the payee reference's name, and to an
                    // empty string when neither is present.
                    if (beendorsortext == null || beendorsortext.length() < 1) {
                        DynamicObject beendorsor = draftTradeBill.getDynamicObject("beendorsor");
                        if (beendorsor != null && beendorsor.getString("name") != null) {
                            beendorsortext = beendorsor.getString("name");
                        } else {
                            beendorsortext = "";
                        }
                    }

                    // Pledge gets its own branch; endorse and rlspledge share the else branch that
                    // reads payee and bank from the trade bill.
                    if (!"discount".equals(bizType) && !"collect".equals(bizType)) {
                        // Pledge fills the counterparty from the pledgee fields rather than from
                        // the payee fields.
                        if ("pledge".equals(bizType)) {
                            //质权人类型
                            String pledgeeType = draftTradeBill.getString("pledgeetype");
                            // A financial-institution pledgee is marked "1" and every other
                            // pledgee type "2".
                            if ("bd_finorginfo".equals(pledgeeType)) {
                                eleDraftBill.set("pledgeetype", "1");
                            } else {
                                eleDraftBill.set("pledgeetype", "2");
                            }

                            // For OTHER or financial-institution pledgees the account number and
                            // name come from the free-text fields; otherwise the account comes
                            // from pledgeeaccount and the name from the pledgee's opening bank.
                            if (AsstActTypeEnum.OTHER.getValue().equals(pledgeeType) || "bd_finorginfo".equals(pledgeeType)) {
                                eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccounttext"));
                                eleDraftBill.set("oppaccname", draftTradeBill.getString("pledgeetext"));
                            } else {
                                eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccount"));
                                eleDraftBill.set("oppaccname", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("name"));
                            }

                            //开户银行
                            eleDraftBill.set("oppbankname", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("name"));
                            //人行联行号
                            eleDraftBill.set("oppcnapscode", draftTradeBill.getString("pledgeeopenbanknumber"));
                            //他行清算代码
                            eleDraftBill.set("othercode", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("other_code"));

                            //交易对手行名
                            eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("pledgeebase") != null ? draftTradeBill.getDynamicObject("pledgeebase").getString("name") : draftTradeBill.getString("pledgeetext"));
                        } else {
                            // The payee text is the default account name; for endorsements to a
                            // supplier, customer or organisation it is replaced by the trade
                            // bill's own oppaccname.
                            eleDraftBill.set("oppaccname", beendorsortext);
                            String payeeTypeText = draftTradeBill.getString("payeetypetext");
                            //背书 收款人类型为供应商、客户或组织
                            if ("endorse".equals(bizType) && ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText) || "bos_org".equals(payeeTypeText))) {
                                eleDraftBill.set("oppaccname", draftTradeBill.get("oppaccname"));
                            }
                            eleDraftBill.set("indorsename", beendorsortext);
                            //交易对手银行账号
                            eleDraftBill.set("oppaccno", draftTradeBill.get("bankacct"));
                            //交易对手行联行号
                            eleDraftBill.set("oppcnapscode", draftTradeBill.get("bankcode"));
                            //交易对手开户行名
                            String oppBankName = draftTradeBill.get("bank") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getString("name");
                            // The bank name stays null when the trade bill has no bank, rather
                            // than failing.
                            eleDraftBill.set("oppbankname", oppBankName);

                            //国家
                            String oppCountry = draftTradeBill.get("bank") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("country") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("country").getString("name");
                            //省
                            String oppProvince = draftTradeBill.get("bank") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("province") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("province").getString("name");
                            //地市
                            String oppCity = draftTradeBill.get("bank") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("city") == null ? null : ((DynamicObject) draftTradeBill.get("bank")).getDynamicObject("city").getString("name");

                            // Each of country, province and city is checked level by level, so a
                            // missing bank or missing region leaves only that field null.
                            eleDraftBill.set("oppcountry", oppCountry);
                            eleDraftBill.set("oppprovince", oppProvince);
                            eleDraftBill.set("oppcity", oppCity);

                            //交易对手名称
                            eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("beendorsor") != null ? draftTradeBill.getDynamicObject("beendorsor").getString("name") : draftTradeBill.getString("beendorsortext"));
                        }
                    } else {
                        //担保人
                        eleDraftBill.set("promiseracc", draftTradeBill.get("bankaccount"));

                        // The same isonlinecalc flag selects "SM00" or "SM01" here and also sets
                        // autoaccept further down.
                        boolean isOnlineCal = draftTradeBill.getBoolean("isonlinecalc");
                        eleDraftBill.set("otherinfo", isOnlineCal ? "SM00" : "SM01");
                        // Only discounts fill in interest, discount pay type and invoice data;
                        // collect only sets the trade counterparty name.
                        if ("discount".equals(bizType)) {
                            DynamicObject reBody = draftTradeBill.getDynamicObject("recbody");
                            if (!ObjectUtils.isEmpty(reBody)) {
                                // Each level is checked before its use, so a receiving body
                                // without a bank category or bebank leaves this part untouched.
                                if (!ObjectUtils.isEmpty(reBody.getDynamicObject("bank_cate"))) {
                                    if (!ObjectUtils.isEmpty(reBody.getDynamicObject("bebank"))) {
                                        String number = reBody.getDynamicObject("bank_cate").getString("number");
                                        Long beBankId = reBody.getDynamicObject("bebank").getLong("id");
                                        DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                        String otherCode = beBank.getString("other_code");
                                        if ("BC-0030".equals(number) && !StringUtil.isEmpty(otherCode)) {
                                            //他行清算代码
                                            eleDraftBill.set("oppcity", otherCode);
                                        }
                                    }
                                }
                            }

                            // Unlike the receiving-body check above, the account's bank is loaded
                            // as bd_finorginfo and its category as bd_bankcgsetting before the
                            // "BC-0030" number test decides on promiseorgno.
                            DynamicObject bankAccount = draftTradeBill.getDynamicObject("bankaccount");
                            if (!ObjectUtils.isEmpty(bankAccount)) {
                                Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                                if (!ObjectUtils.isEmpty(bank.getDynamicObject("bank_cate"))) {
                                    if (!ObjectUtils.isEmpty(bank.getDynamicObject("bebank"))) {
                                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(bank.getDynamicObject("bank_cate").getLong("id"), "bd_bankcgsetting");
                                        String number = bankCat.getString("number");
                                        Long beBankId = bank.getDynamicObject("bebank").getLong("id");
                                        DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");
                                        String otherCode = beBank.getString("other_code");
                                        if ("BC-0030".equals(number) && !StringUtil.isEmpty(otherCode)) {
                                            //他行清算代码
                                            eleDraftBill.set("promiseorgno", otherCode);
                                        }
                                    }
                                }
                            }


                            //交易对手行名
                            eleDraftBill.set("tradeoppname", draftTradeBill.getDynamicObject("recbody") != null ? draftTradeBill.getDynamicObject("recbody").getString("name") : draftTradeBill.getString("recbodyname"));
                            //加价
                            boolean isPayByAgree = draftTradeBill.getBoolean("ispaybyagree");
                            // Agreed rates compare with compareTo, so 100 and 100.00 both give
                            // "2"; a rate such as 98.5 gives "3". The rate itself is stored as
                            // increaserate either way.
                            if (isPayByAgree) {
                                BigDecimal agreeRate = draftTradeBill.getBigDecimal("agreerate");
                                if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
                                    //扣收
                                    eleDraftBill.set("discountpaytype", "2");
                                } else {
                                    //溢价
                                    eleDraftBill.set("discountpaytype", "3");
                                }
                                //贴现溢价比例
                                eleDraftBill.set("increaserate", agreeRate);
                            } else {
                                //清空字段值
                                eleDraftBill.set("increaserate", "");
                                //平价
                                eleDraftBill.set("discountpaytype", "1");
                            }

                            // Interest and amounts come from the draft's own discount row when one
                            // exists, and from the trade bill header otherwise.
                            DynamicObject discount = draftIdToDiscountMap.get(sourceId);
                            if (!ObjectUtils.isEmpty(discount)) {
                                BigDecimal disInterest = discount.getBigDecimal("dis_interest");
                                //银行暂扣利息
                                BigDecimal disOwnInterestBank = discount.getBigDecimal("dis_owninterest_bank");
                                //实付贴现净额
                                BigDecimal discountAmt = discount.getBigDecimal("dis_discamt");
                                // A null or zero bank-withheld interest falls back to the
                                // calculated interest. Both are rounded HALF_UP to two places, so
                                // 1234.565 becomes 1234.57.
                                if (disOwnInterestBank == null || disOwnInterestBank.floatValue() == 0) {
                                    //贴现利息
                                    eleDraftBill.set("interest", disInterest.setScale(2, RoundingMode.HALF_UP));
                                } else {
                                    //贴现利息
                                    eleDraftBill.set("interest", disOwnInterestBank.setScale(2, RoundingMode.HALF_UP));
                                }
                                //实付贴现金额
                                eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
                                //发票类型
                                eleDraftBill.set("invctype", discount.getString("invctype"));

                                //发票号码
                                eleDraftBill.set("invcno", discount.getString("invcno"));
                                //发票代码
                                eleDraftBill.set("invccode", discount.getString("invccode"));
                                //发票检查码
                                eleDraftBill.set("invcchkno", discount.getString("invcchkno"));
                                //发票金额
                                eleDraftBill.set("invcamt", discount.getBigDecimal("invcamt"));
                                //发票开票日期
                                eleDraftBill.set("invcdate", discount.getDate("invcdate"));
                            } else {
                                // Header fields are used when the draft has no discount row, with
                                // the same choice between withheld and calculated interest.
                                BigDecimal disInterest = draftTradeBill.getBigDecimal("discount_interest");
                                BigDecimal disOwnInterestBank = draftTradeBill.getBigDecimal("owndiscountinterest");
                                BigDecimal discountAmt = draftTradeBill.getBigDecimal("discamt");
                                if (disOwnInterestBank == null || disOwnInterestBank.floatValue() == 0) {
                                    eleDraftBill.set("interest", disInterest.setScale(2, RoundingMode.HALF_UP));
                                } else {
                                    eleDraftBill.set("interest", disOwnInterestBank.setScale(2, RoundingMode.HALF_UP));
                                }
                                eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
                            }

                        } else {
                            //托收 出票人为票据承兑人
                            eleDraftBill.set("tradeoppname", draftBill.getString("acceptername"));
                        }

                        //账务机构
                        DynamicObject[] recBodys = BusinessDataServiceHelper.load(new Object[]{draftTradeBill.getDynamicObject("recbody").getPkValue()}, EntityMetadataCache.getDataEntityType("bd_finorginfo"));
                        // Takes the first loaded receiving body, or null if the load returned
                        // nothing, so the fields below become empty strings in that case.
                        DynamicObject recBody = recBodys == null ? null : recBodys[0];
                        //交易对手行名
                        eleDraftBill.set("oppaccname", recBody == null ? "" : recBody.getString("name"));
                        //交易对手银行账号
                        eleDraftBill.set("oppaccno", 0);
                        //交易对手行联行号
                        eleDraftBill.set("oppcnapscode", recBody == null ? "" : recBody.getString("union_number"));
                        //交易对手开户行名
                        eleDraftBill.set("oppbankname", recBody == null ? "" : recBody.getString("name"));

                        // Country, province and city are read straight from the receiving body
                        // once it is known to be non-null.
                        eleDraftBill.set("oppcountry", recBody == null ? "" : recBody.getDynamicObject("country").getString("name"));
                        eleDraftBill.set("oppprovince", recBody == null ? "" : recBody.getDynamicObject("province").getString("name"));
                        eleDraftBill.set("oppcity", recBody == null ? "" : recBody.getDynamicObject("city").getString("name"));

                        //"托管行解付模式"AutoPayAccept
                        eleDraftBill.set("autoaccept", draftTradeBill.getBoolean("isonlinecalc"));


                        // For collect, the counterparty becomes the acceptor from the draft,
                        // overriding the receiving-body name, account and bank number set above.
                        if ("collect".equals(bizType)) {
                            //出票人
                            eleDraftBill.set("oppaccname", draftBill.getString("acceptername"));
                            //出票人账号
                            eleDraftBill.set("oppaccno", draftBill.getString("accepteraccount"));
                            //出票人行号
                            eleDraftBill.set("oppcnapscode", draftBill.getString("accepterbankno"));
                        }
                    }
                    // rlspledge is left out, so its settlement and clearing fields keep whatever
                    // the electronic bill already had; the other four types default to "ST01" and
                    // "CT01" when the trade bill leaves them empty.
                    if ("discount".equals(bizType) || "collect".equals(bizType) || "endorse".equals(bizType) || "pledge".equals(bizType)) {
                        eleDraftBill.set("settleway", EmptyUtil.isEmpty(settleWay) ? "ST01" : settleWay);
                        eleDraftBill.set("cleartype", EmptyUtil.isEmpty(clearType) ? "CT01" : clearType);
                    }
                    eleDraftBill.set("tradecontractno", draftTradeBill.getString("busicontractno"));
                    //业务交易类型
                    eleDraftBill.set("tradetype", opEnum.getValue());
                    //贴现利率
                    eleDraftBill.set("discountrate", draftTradeBill.get("rate"));
                    //票据说明
                    Object description = draftTradeBill.get("description");
                    // Only a localised description is copied, using its Simplified Chinese value;
                    // any other non-empty value still results in an empty explanation.
                    if (!ObjectUtils.isEmpty(description) && description instanceof OrmLocaleValue) {
                        OrmLocaleValue descriptionObj = (OrmLocaleValue) description;
                        eleDraftBill.set("explain", descriptionObj.getLocaleValue_zh_CN());
                    } else {
                        eleDraftBill.set("explain", "");
                    }
                    //备注
                    eleDraftBill.set("traderemarks", draftTradeBill.get("remarks"));

                    // Adds the possibly cloned object, so backflagged originals are not submitted
                    // themselves.
                    needSaveBillList.add(eleDraftBill);
                }
                // Saves the map's originals first (these carry the split fields even for
                // backflagged ones), then the objects to be submitted.
                TmcDataServiceHelper.save(draftIdToEleDraftMap.values().toArray(new DynamicObject[0]));

                TmcDataServiceHelper.save(needSaveBillList.toArray(new DynamicObject[0]));
                // Passing false routes to the receivable-side draftBillOp with the operation code;
                // ids are read after the save above.
                results.addAll(op(needSaveBillList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()), opEnum, false));
                logger.info("业务处理单提交电票成功的数量=" + needSaveBillList.size());
            } catch (Exception ex) {
                // Logged and rethrown, so callers see the failure; finally still releases the
                // granted locks.
                logger.error("业务处理单提交电票转换异常：" + ex);
                throw ex;
            } finally {
                MutexServiceHelper.batchRelease(requestIds, "cdm_electronicbill", "rec-submit");
            }
            return results;
        }
        // Reached only for trade types that transferOpEnum does not map; the caller gets a single
        // ERROR with code EB002.
        NoteResult noteResult = new NoteResult();
        noteResult.setStatusCode(EBResultStatusCode.ERROR);
        noteResult.setErrCode(new ErrorCode("EB002", "not suport"));
        noteResult.setErrMsg(ResManager.loadKDString("电票暂不支持当前业务操作", "ElcManagerImpl_2", "tmc-cdm-business", new Object[0]));
        return Collections.singletonList(noteResult);
    }


    /**
     * 转换电票操作接口
     *
     * @param ids
     * @param opEnum
     */
    List<NoteResult> op(List<Long> ids, ElcDraftBillOpEnum opEnum, Boolean isPay) {
        //调接口
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        // The facade is fetched on each call; isPay picks between the pay-side and the
        // receivable-side draft operation with the same operation code and ids.
        return isPay ? bankService.draftPayBillOp(opEnum.getValue(), ids) : bankService.draftBillOp(opEnum.getValue(), ids);
    }


    /**
     * 转换电票对象
     *
     * @param dynamicObjects
     */
    public DynamicObject[] transferElcBill(List<DynamicObject> dynamicObjects) {
        // Empty input yields null, which payBillToElePayBill turns into an empty array.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return null;
        }
        // Slot i always corresponds to input bill i, whether it holds a reused or a newly built
        // electronic bill.
        DynamicObject[] bills = new DynamicObject[dynamicObjects.size()];
        // Incremented once per bill on both branches below.
        int returnDataCounts = 0;// 需要返回的数据量
        //当前批量根据原票查询出的电票数据
        Map<Long, List<DynamicObject>> payEleBillS = getPaybills(dynamicObjects);
        //承兑银行
        Map<Long, DynamicObject> bankcgSettings = getBankcgsetting(dynamicObjects);

        // Keyed by bebank id, holding other_code for bank acceptances whose accepter institution
        // has a bank category.
        Map<Long, DynamicObject> beBanks = getBeBanks(dynamicObjects);

        //承兑人账户开户行
        Map<Long, DynamicObject> acceptFinOrgInfos = getAcceptFinOrgInfo(dynamicObjects);
        // Keyed by bebank id, reached through the accepter account's bank, for commercial
        // acceptances.
        Map<Long, DynamicObject> acceptBeBanks = getAcceptBeBank(dynamicObjects);

        for (int i = 0; i < bills.length; i++) {
            DynamicObject data = dynamicObjects.get(i);
            Long id = data.getLong("id");
            //查询该原票是否已经存在电票信息
            List<DynamicObject> payEleBill = payEleBillS.get(id);
            // An existing electronic bill that is neither backflagged nor destroyed is reused as
            // is; when there are several, the first returned is used.
            if (payEleBill != null && payEleBill.size() > 0) {
                //电票已存在,沿用已有电票
                returnDataCounts++;
                bills[i] = payEleBill.get(0);
            } else {
                returnDataCounts++;
                // New electronic bills are created from the cdm_electronicbill metadata, start as
                // "C" (submitting) and register a remittance.
                DynamicObject elcBill = new DynamicObject(MetadataServiceHelper.getDataEntityType("cdm_electronicbill"));
                //是否拆分  0:否  1:是
                boolean isSplit = data.getBoolean("issplit");
                if (isSplit) {
                    elcBill.set("grdbag", Boolean.TRUE);
                } else {
                    elcBill.set("grdbag", Boolean.FALSE);
                }
                //票据状态
                elcBill.set("notestatus", data.getString("eledraftstatusnew"));
                //子票区间
                elcBill.set("subrange", data.getString("subbillrange"));
                //关联原票据
                elcBill.set("sourceid", data.getLong("id"));
                //原票号码
                elcBill.set("sourcenumber", data.getString("billno"));
                //企业
                elcBill.set("company", data.getLong("company.id"));
                //票据类型
                String settlementType = data.getDynamicObject("draftbilltype").getString("settlementtype");
                // Bank acceptances become "AC01"; every other settlement type is treated as
                // commercial and becomes "AC02".
                if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                    elcBill.set("drafttype", "AC01");

                    //他行清算代码
                    DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
                    if (!ObjectUtils.isEmpty(accepterFinOrg)) {
                        // Only institutions with a bank category were loaded into beBanks,
                        // matching getBeBanks' filter, so this lookup uses the same ids.
                        if (accepterFinOrg.getDynamicObject("bank_cate") != null) {
                            Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                            DynamicObject bankCat = bankcgSettings.get(bankCatId);
                            Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
                            DynamicObject beBank = beBanks.get(beBankId);
                            String otherCode = beBank.getString("other_code");
                            //他行清算代码
                            elcBill.set("promiseorgno", otherCode);
                        }
                    }

                } else {
                    // For commercial acceptances the clearing code comes from the accepter's bank
                    // account instead of an accepter institution.
                    elcBill.set("drafttype", "AC02");

                    //他行清算代码
                    DynamicObject accepterAccountId = data.getDynamicObject("accepteraccountid");
                    if (!ObjectUtils.isEmpty(accepterAccountId)) {
                        if (accepterAccountId.getDynamicObject("bank") != null) {
                            // The bank id indexes the bd_finorginfo map built by
                            // getAcceptFinOrgInfo.
                            Long bankId = accepterAccountId.getDynamicObject("bank").getLong("id");
                            DynamicObject bank = acceptFinOrgInfos.get(bankId);
                            logger.info("ElcManagerImpl.transferElcBill bank is null {}", bank == null);
                            if (!ObjectUtils.isEmpty(bank)) {
                                if (bank.getDynamicObject("bebank") != null) {
                                    Long beBankId = bank.getDynamicObject("bebank").getLong("id");
                                    // A missing bank category becomes id 0, so the per-bill
                                    // category load finds nothing and typeCode becomes an empty
                                    // string.
                                    Long bankCateId = bank.getDynamicObject("bank_cate") == null ? 0L : bank.getDynamicObject("bank_cate").getLong("id");
                                    DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(bankCateId, "bd_bankcgsetting");
                                    String typeCode = bankCat == null ? "" : bankCat.getString("type_code");
                                    logger.info("ElcManagerImpl.transferElcBill bankCat is null {}", bankCat == null);
                                    DynamicObject beBank = acceptBeBanks.get(beBankId);
                                    logger.info("ElcManagerImpl.transferElcBill beBank is null {}", beBank == null);
                                    // Only a category type code of "303" with a loaded bebank uses
                                    // that bebank's other_code; otherwise the draft's accepter
                                    // bank number is used.
                                    if (!ObjectUtils.isEmpty(beBank) && "303".equals(typeCode)) {
                                        String otherCode = beBank.getString("other_code");
                                        //他行清算代码
                                        elcBill.set("promiseorgno", otherCode);
                                    } else {
                                        //人行联行号
                                        elcBill.set("promiseorgno", data.get("accepterbankno"));
                                    }
                                }
                            }
                        }
                    }
                }

                //贴现是否转贴  0:否  1:是
                elcBill.set("istransfer", data.get("istransfer"));
                //转发标志  0：发送 1：回传
                elcBill.set("backflag", "0");
                //电票业务状态  C 提交处理中
                elcBill.set("billstatus", "C");

                //收付类型
                elcBill.set("rptype", data.get("rptype"));
                //承兑承诺事宜
                if (ReceivePayTypeEnum.PAYBILL.getValue().equals(data.get("rptype"))) {
                    // The acceptance commitment text is set only when the receive/pay type equals
                    // PAYBILL.
                    elcBill.set("issueticketpromise", ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
                }


                //业务交易类型
                elcBill.set("tradetype", ElcDraftBillOpEnum.REMITREGISTER.getValue());
                //电票状态
                elcBill.set("ticketstatus", "");
                //业务处理日期
                elcBill.set("bizdate", data.get("bizdate"));
                //票据出票日
                elcBill.set("issueticketdate", data.get("issuedate"));
                //票据到期日
                elcBill.set("exchangebillexpiredate", data.get("draftbillexpiredate"));
                //出票人
                elcBill.set("applicanttext", data.get("drawername"));
                //出票人账号
                elcBill.set("applicantacctext", data.getDynamicObject("draweraccount").get("number"));
                //出票人开户行
                elcBill.set("applicantbanktext", data.get("drawerbankname"));

                //出票人
                elcBill.set("issueticketertext", data.get("drawername"));
                //出票人账号
                elcBill.set("issueticketacctext", data.getDynamicObject("draweraccount").get("number"));
                //出票人开户行
                elcBill.set("issueticketbanktext", data.get("drawerbankname"));
                //出票人开户行行号
                elcBill.set("issueticketbankno", data.get("drawerbankno"));

                //收款人
                elcBill.set("collectionertext", data.get("receivername"));
                //收款人账号
                elcBill.set("collectionacctext", data.get("receiveraccount"));
                //收款人开户行
                elcBill.set("collectionbanktext", data.getDynamicObject("receiverbank").get("name"));
                //收款人开户行行号
                elcBill.set("collectionbankno", data.get("receiverbankno"));
                //承兑人行政区划
                String receiverBankCountry = data.getDynamicObject("receiverbank") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("country") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("country").getString("name");
                // Province and city are null-checked level by level like the country, so a missing
                // receiver bank or region leaves that field null.
                String receiverBankProvince = data.getDynamicObject("receiverbank") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("province") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("province").getString("name");
                String receiverBankCity = data.getDynamicObject("receiverbank") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("city") == null ? null : data.getDynamicObject("receiverbank").getDynamicObject("city").getString("name");
                elcBill.set("acceptorcountry", receiverBankCountry);
                elcBill.set("acceptorprovince", receiverBankProvince);
                elcBill.set("acceptorcity", receiverBankCity);
                //他行清算代码
                elcBill.set("collectionorgno", data.getDynamicObject("receiverbank").get("other_code"));

                //承兑人
                elcBill.set("promisertext", data.get("acceptername"));
                //承兑人账号
                elcBill.set("promiseracctext", data.get("accepteraccount"));

                //承兑人开户行
                elcBill.set("promiserbanktext", data.get("accepterbankname"));
                // Copies the accepter bank number as given on the draft, independent of the
                // clearing code chosen above.
                elcBill.set("promiserbankno", data.get("accepterbankno"));

                // ConectNo	联系号码
                elcBill.set("conectno", data.getDynamicObject("draweraccount").get("number"));
                //币别名称
                elcBill.set("currencytext", data.getDynamicObject("currency").get("name"));
                //币别
                elcBill.set("currency", data.getDynamicObject("currency").getPkValue());
                //实付金额
                elcBill.set("amount", data.getBigDecimal("amount"));
                //拆分金额
                elcBill.set("locamt", data.getBigDecimal("amount"));
                //业审合同号/放款合同号
                elcBill.set("tradecontractno", data.get("contractno"));

                //出票保证人名称
                elcBill.set("issuepromisername", data.get("issuepromisername"));
                //出票保证人账号
                elcBill.set("issuepromiseraccount", data.get("issuepromiseraccount"));
                //出票保证人地址
                elcBill.set("issuepromiseraddr", data.get("issuepromiseraddr"));
                //承兑保证人名称
                elcBill.set("acceptpromisername", data.get("acceptpromisername"));
                //承兑保证人账号
                elcBill.set("acceptpromiseraccount", data.get("acceptpromiseraccount"));
                //承兑保证人地址
                elcBill.set("acceptpromiseraddr", data.get("acceptpromiseraddr"));
                //出票保证人资信等级
                elcBill.set("issueticketcreditlevel", data.get("issueticketcreditlevel"));
                //出票保证人资信有效期
                elcBill.set("issueticketexpiredate", data.get("issueticketexpiredate"));
                //出票保证人评级机构
                if (data.getDynamicObject("issueticketgrade") != null) {
                    // Rating agency names are copied only when a rating agency is set on the
                    // draft.
                    elcBill.set("issueticketgrade", data.getDynamicObject("issueticketgrade").get("name"));
                }
                //承兑保证人评级机构
                if (data.getDynamicObject("promisegrade") != null) {
                    // Same guard for the acceptance guarantor's rating agency.
                    elcBill.set("promisegrade", data.getDynamicObject("promisegrade").get("name"));
                }
                //承兑保证人资信等级
                elcBill.set("promisecreditlevel", data.get("promisecreditlevel"));
                //承兑保证人资信有效期
                elcBill.set("promiseexpiredate", data.get("promiseexpiredate"));

                //票据说明
                elcBill.set("explain", data.get("description"));

                // ----------------------------------------------------银行要求特殊字段-----------------------------------------------
                //是否自动承兑
                elcBill.set("autoaccept", data.get("autoaccept"));
                //是否自动收票
                elcBill.set("autoreceive", data.get("autoreceive"));
                //付款标志（贴托)
                elcBill.set("acpFlg", data.get("acpflg"));
                //付款标志委托收款行
                elcBill.set("acpFer", data.get("acpfer"));
                //到期清算方式
                elcBill.set("balTyp", data.get("baltyp"));
                //到期清算帐号
                elcBill.set("balEac", data.get("baleac"));
                // The new bill is placed at the same index as its source bill.
                bills[i] = elcBill;
            }
        }
        //过滤掉没有需要新增或更新的数据
        if (returnDataCounts == 0) {
            return null;
        }
        // The array keeps input order and may mix reused and new electronic bills.
        return bills;
    }

    /**
     * 根据承兑人账户获取金融机构信息
     *
     * @param dynamicObjects
     * @return
     */
    private Map<Long, DynamicObject> getAcceptFinOrgInfo(List<DynamicObject> dynamicObjects) {
        // Returns an empty map when no bill has an accepter account, so lookups in transferElcBill
        // simply miss.
        Map<Long, DynamicObject> map = new HashMap<>();
        // A set removes repeated bank ids, so the toMap below never sees duplicate keys.
        Set<Long> accepterAccountIds = dynamicObjects.stream()
                .filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid")))
                .map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            DynamicObject[] banks = BusinessDataServiceHelper.load(
                    "bd_finorginfo",
                    "id,bebank,bank_cate",
                    new QFilter[]{qFilter});
            // Only id, bebank and bank_cate are loaded, which is all transferElcBill reads from
            // these rows.
            map = Arrays.stream(banks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
        }
        return map;
    }


    /**
     * Loads in two steps: accepter account bank to bd_finorginfo for its bebank, then those
     * bebanks from bd_bebank, keyed by bebank id.
     */
    private Map<Long, DynamicObject> getAcceptBeBank(List<DynamicObject> dynamicObjects) {
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> accepterAccountIds = dynamicObjects.stream()
                .filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid")))
                .map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id"))
                .collect(Collectors.toSet());
        // With no accepter accounts, no query runs and the empty map is returned.
        if (EmptyUtil.isNoEmpty(accepterAccountIds)) {
            QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
            DynamicObject[] banks = BusinessDataServiceHelper.load(
                    "bd_finorginfo",
                    "id,bebank",
                    new QFilter[]{qFilter});

            if (EmptyUtil.isNoEmpty(banks)) {
                Set<Long> beBankIds = Arrays.stream(banks).filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("bebank"))).map(o -> o.getDynamicObject("bebank").getLong("id")).collect(Collectors.toSet());
                // Returns early when none of the loaded institutions has a bebank, which avoids an
                // "in" query with an empty list.
                if (beBankIds.size() == 0) {
                    return map;
                }
                QFilter qFilter2 = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
                DynamicObject[] bebanks = BusinessDataServiceHelper.load(
                        "bd_bebank",
                        "id,union_number,other_code",
                        new QFilter[]{qFilter2});
                // Carries union_number and other_code; transferElcBill reads other_code.
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }


    /**
     * 获取承兑行行名行号信息
     *
     * @param dynamicObjects
     * @return
     */
    private Map<Long, DynamicObject> getBeBanks(List<DynamicObject> dynamicObjects) {
        // Applies the same conditions transferElcBill uses before its lookup (accepter institution
        // present, bank settlement, bank category present), so ids line up with that lookup.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> beBankIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype")) && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
            DynamicObject[] bebanks = BusinessDataServiceHelper.load(
                    "bd_bebank",
                    "id,other_code",
                    new QFilter[]{qFilter});
            // An empty query result keeps the empty map instead of collecting from an empty array.
            if (EmptyUtil.isNoEmpty(bebanks)) {
                map = Arrays.stream(bebanks).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }

        }
        return map;
    }

    /**
     * 获取银行对照设置
     *
     * @param dynamicObjects
     * @return
     */
    private Map<Long, DynamicObject> getBankcgsetting(List<DynamicObject> dynamicObjects) {
        // Uses the same filter as getBeBanks but collects bank category ids, loading number and
        // type_code from bd_bankcgsetting.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankCatIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg")) && SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype")) && EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[0]));
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load(
                    "bd_bankcgsetting",
                    "id,number,type_code",
                    new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bankcgsettings)) {
                map = Arrays.stream(bankcgsettings).collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * 通过id-电票参数 查询曾经根据该原票生成的数据 -电票
     *
     * @return key:原票id  value:该原票下的电票
     */
    private Map<Long, List<DynamicObject>> getPaybills(List<DynamicObject> dynamicObjects) {
        // Keyed by source draft id; each value lists that draft's reusable electronic bills.
        Map<Long, List<DynamicObject>> map = new HashMap<>(4);
        // Empty input returns an empty map without querying.
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return map;
        }
        Set<Long> payIds = dynamicObjects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Matches electronic bills by source draft id for the whole batch in one query.
        QFilter qFilter = new QFilter("sourceid", "in", payIds.toArray(new Long[0]));
        //过滤掉原票打回回传的电票
        qFilter.and(new QFilter("backflag", "!=", "1"));
        qFilter.and(new QFilter("ticketstatus", "!=", EleDraftBillStatusEnum.DESTROY.getValue()));
        // Only id and sourceid are loaded, so a reused bill carries only these fields when it is
        // saved in payBillToElePayBill.
        DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,sourceid", qFilter.toArray());
        if (EmptyUtil.isEmpty(payEleBills)) {
            return map;
        }
        // Groups by sourceid, keeping the query's order within each list; transferElcBill takes
        // the first element.
        for (DynamicObject payEleBill : payEleBills) {
            Long sourceid = payEleBill.getLong("sourceid");
            if (map.containsKey(sourceid)) {
                List<DynamicObject> list = map.get(sourceid);
                list.add(payEleBill);
                map.put(sourceid, list);
            } else {
                List<DynamicObject> list = new ArrayList<>(4);
                list.add(payEleBill);
                map.put(sourceid, list);
            }
        }
        return map;
    }


    /**
     * Maps the trade bill's tradetype to the bank operation. A null tradetype throws
     * NullPointerException in the String switch instead of reaching default.
     */
    ElcDraftBillOpEnum transferOpEnum(String bizType) {

        // Five trade types are supported; any other value gives null, which the caller turns into
        // a "not support" result.
        switch (bizType) {
            case "endorse":
                return ElcDraftBillOpEnum.NOTEENDORSE;
            case "discount":
                return ElcDraftBillOpEnum.NOTEDISCOUNT;
            case "pledge":
                return ElcDraftBillOpEnum.PLEDGENOTE;
            case "rlspledge":
                return ElcDraftBillOpEnum.REMOVEPLEDGE;
            case "collect":
                return ElcDraftBillOpEnum.PRESENTPAYMENT;
            // Returning null rather than throwing lets draftTradeBillToEleRecBill answer
            // unsupported types with an error result.
            default:
                return null;
        }
    }
}
