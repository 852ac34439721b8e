/*
 * Handles two list toolbar actions on receivable bills: sending a receipt claim notice and
 * cancelling one. itemClick sends the selected ids to noticeClaim or cancelNotice. Both load the
 * rows through getSelectRow and check permission through checkOpPerm before doing anything else.
 * noticeClaim validates each bill and matches claim rules. It runs "pushandsave" at once for bills
 * a rule covers. For the rest it asks for confirmation and opens a claim-user form, and
 * confirmCallBack and closedCallBack finish that work. Those steps share state through the page
 * cache keys "successIds" and "failids" and through the static app cache keyed by bill id.
 * cancelNotice deletes the claim center bills inside one new transaction and writes the receivable
 * bills back inside a second one. It then sends cancel messages only for the deletions that
 * succeeded.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.ClaimAuthorityEnum;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PermissionHelper;
import kd.tmc.cdm.common.helper.RecClaimBillHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.cdm.common.helper.RecClaimRuleHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * List plugin for the receivable bill list page. Its callbacks depend on the page cache entries
 * that noticeClaim writes, so they must run after it on the same page.
 */
public class RecClaimBillList extends AbstractTmcBillBaseList {
    private static final Log logger = LogFactory.getLog(RecClaimBillList.class);
    /**
     * The app cache is static, so entries written during noticeClaim can be read later by
     * confirmCallBack and closedCallBack. Keys are receivable bill id strings holding the
     * notification channel JSON, plus id + "rulesname" holding the matched rule name.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");
    /**
     * Resource project id passed to every ResManager.loadKDString call, so localized texts resolve
     * under this plugin.
     */
    private static final String SYSTEMTYPE = "tmc-cdm-formplugin";

    /**
     * Runs the base handling first, then acts only on the two claim keys. Any other item key falls
     * through the switch and does nothing more here.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        // With no selected row the method returns quietly and shows no message, so neither action
        // ever receives an empty id array.
        if (EmptyUtil.isEmpty(selectids)) {
            return;
        }
        switch (operateKey) {
            case "noticeclaim":
                // 通知认领
                noticeClaim(selectids);
                break;
            case "cancelnotice":
                // 取消通知认领
                cancelNotice(selectids);
                break;
        }
    }

    /**
     * 校验操作权限
     * @param operKey
     * @param operkeyname
     * @param receivablebills
     */
    private void checkOpPerm(String operKey, String operkeyname, DynamicObject[] receivablebills) {
        // An empty bill array skips the check entirely. The callers then go on with nothing to
        // process.
        if (CasHelper.isEmpty(receivablebills)) {
            return;
        }
        // Reads the permission item bound to the given operation key in the cdm_receivablebill
        // metadata. That item is what is checked per organization below.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_receivablebill", operKey);
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        // Permission is checked once per distinct company, not once per bill. For example, three
        // bills from companies 1, 1 and 2 cause two checks.
        Set<Long> orgIds = new HashSet(receivablebills.length);
        for (DynamicObject receivablebill : receivablebills) {
            orgIds.add(receivablebill.getDynamicObject("company").getLong("id"));
        }
        logger.info("checkOpPerm is start :" + SerializationUtils.toJsonString(orgIds));
        // The loop stops at the first company lacking the permission. The exception below then
        // aborts the calling action before any data is changed.
        for (Long org : orgIds) {
            hasPerm = PermissionHelper.checkCurrentUserPermission(org, "cdm_receivablebill", permission + "");
            if (!hasPerm) {
                break;
            }
        }
        if (!hasPerm) {
            logger.info(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "RecWorkbenchPlugin_5", SYSTEMTYPE, new Object[0]), operkeyname));
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "RecWorkbenchPlugin_5", SYSTEMTYPE, new Object[0]), operkeyname));
        }
    }

    /**
     * 取消通知认领
     * @param selectids
     * @return void
     */
    private void cancelNotice(Object[] selectids) {
        // The bills are loaded again from the database, so the checks below use stored values
        // rather than what the list grid shows.
        DynamicObject[] recvingBills = getSelectRow(selectids);
        // 校验当前用户功能权限
        checkOpPerm("cancelnotice", ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE), recvingBills);
        OperationResult result = new OperationResult();
        result.setBillCount(recvingBills.length);
        // Distinct notice numbers to look up. Several receivable bills can carry the same notice
        // number, and the set queries it once.
        Set<String> noticeNos = new HashSet<>();
        //通知单号与收款单号对应，用于提示单号
        Map<String,Set<String>> billNoMap = new HashMap<>();
        for (DynamicObject recvingBill : recvingBills) {
            String claimBillno = recvingBill.getString("claimnoticebillno");
            String recvingBillString = recvingBill.getString("billno");
            //有通知单号才能取消通知认领
            if (CasHelper.isNotEmpty(claimBillno)){
                String billno = recvingBill.getString("claimnoticebillno");
                noticeNos.add(billno);
                if (billNoMap.containsKey(billno)){
                    billNoMap.get(billno).add(recvingBillString);
                }else {
                    Set<String> billnoSet = new HashSet<>();
                    billnoSet.add(recvingBillString);
                    billNoMap.put(billno, billnoSet);
                }
            }else {
                result.addErrorInfo(CasHelper.getOperateErrorInfo(recvingBill.getPkValue(),
                        String.format(ResManager.loadKDString("只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！应收票据（单据编号：%s）取消通知认领失败", "RecClaimBillList_37", SYSTEMTYPE, new Object[0]),
                                recvingBill.getString("billno")),
                        ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0])));
            }
        }
        //认领通知单id
        Set<Object> claimIds = new HashSet<>();
        //应收单据明细id
        Set<Object> detailIds = new HashSet<>();
        //电子签收id
        Set<Object> eleSignIds = new HashSet<>();
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(claimIds.size());
        Map<String, List<Object>> typeValue = null;
        List<Object> noticeMes = null;
        DynamicObjectCollection dycoll = null;
        StringBuilder title = new StringBuilder();
        // Formats the trade time in message content. With this pattern a trade time on 5 March
        // renders the month as "3" and the day as "05".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        //根据通知单号查询到通知数据信息
        if (noticeNos.size()>0){
            // Loads the claim center bills by number. billNoMap always has an entry for each
            // returned number, because the query uses exactly its keys.
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,billno,claimstatus,sourceid,sourcetype,currency,mergestatus,isunclaim,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
                    new QFilter[] { new QFilter("billno", "in", noticeNos) });
            // The checks run in a fixed order: merge status must be "0", no unclaimed posting may
            // exist, no cas_claimbill may reference the notice, and the claim status must be
            // waiting. The first check that fails produces the errors, and only a bill passing all
            // four is cancelled.
            for (DynamicObject noticeBill : noticeBills) {
                String mergestatus = noticeBill.getString("mergestatus");
                //合并状态不为未合并的不能取消通知认领
                if (!"0".equals(mergestatus)){
                    Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                    for (String recBillNo : recBillNos) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString("只有未合并状态的收款认领单，才能取消通知认领！单据编号：%s取消通知认领失败", "RecClaimBillList_9", SYSTEMTYPE, new Object[0]),
                                        recBillNo), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0])));
                    }
                }else if (noticeBill.getBoolean("isunclaim")){
                    Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                    for (String recBillNo : recBillNos) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString("通知单已经进行了未认领入账操作，单据编号：%s取消通知认领失败", "RecClaimBillList_24", SYSTEMTYPE, new Object[0]),
                                        recBillNo), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0])));
                    }
                }else {
                    // Any cas_claimbill whose claimno equals this notice number blocks the
                    // cancellation, whatever that claim bill's state is.
                    QFilter qFilter = new QFilter("claimno", "=", noticeBill.getString("billno"));
                    DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimbill", "id" ,new QFilter[] { qFilter });
                    if (load.length>0){
                        //只有发起收款认领通知（没有未处理的认领单）的才可以进行取消通知认领
                        Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                        for (String recBillNo : recBillNos) {
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                    String.format(ResManager.loadKDString("只有已发起收款认领通知，且不存在未处理的认领单，才能取消通知认领！应收票据（单据编号：%s）取消通知认领失败", "RecClaimBillList_24_1", SYSTEMTYPE, new Object[0]),
                                            recBillNo), ResManager.loadKDString("取消通知认领", "RecClaimBillList_24_2", SYSTEMTYPE, new Object[0])));
                        }
                    }else {
                        if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                            Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
                            for (String recBillNo : recBillNos) {
                                result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                        String.format(ResManager.loadKDString("只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。单据编号“%s”取消通知认领失败。", "RecClaimBillList_25", SYSTEMTYPE, new Object[0]),
                                                recBillNo), ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0])));
                            }
                        } else {
                            // Accepted notices are collected for deletion. Their source id goes to
                            // detailIds when the source is a receivable bill and to eleSignIds
                            // when it is an electronic sign deal. Any other source type adds to
                            // neither set.
                            claimIds.add(noticeBill.getPkValue());
                            if ("cdm_receivablebill".equals(noticeBill.get("sourcetype"))) {
                                detailIds.add(noticeBill.get("sourceid"));
                            } else if ("cdm_electronic_sign_deal".equals(noticeBill.get("sourcetype"))) {
                                eleSignIds.add(noticeBill.get("sourceid"));
                            }

                            // 认领标识类型
                            dycoll = noticeBill.getDynamicObjectCollection("entryentity1");

                            // 各通道值
                            typeValue = new HashMap<>();
                            typeValue.put("userids",
                                    dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(),dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                            typeValue.put("usergroupids",
                                    dycoll.stream()
                                    .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(),dy.getString("claimtype")))
                                    .map(dy -> dy.get("claimtypeid"))
                                    .collect(Collectors.toList()));
                            typeValue.put("orgids",
                                    dycoll.stream()
                                            .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(),dy.getString("claimtype")))
                                            .map(dy -> dy.get("claimtypeid"))
                                            .collect(Collectors.toList()));
                            typeValue.put("roleids",
                                    dycoll.stream()
                                            .filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(),dy.getString("claimtype")))
                                            .map(dy -> dy.get("claimtypeid"))
                                            .collect(Collectors.toList()));
                            // 消息内容
                            noticeMes = new ArrayList<>();
                            // The title list holds one line with the currency sign and the amount
                            // rounded to two decimals. For example, an amount of 1234.5 is shown
                            // as 1234.50 after the sign.
                            noticeMes.add(String.format(
                                    ResManager.loadKDString("1笔收款（金额：%1$s%2$s）已取消通知认领", "RecClaimBillList_15", SYSTEMTYPE, new Object[0]),
                                    noticeBill.getDynamicObject("currency").getString("sign"),
                                    CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2)));
                            // 获取到标题
                            typeValue.put("title", noticeMes);
                            // A fresh list is needed here because the title list object is already
                            // stored in typeValue.
                            noticeMes = new ArrayList<>();
                            //辨别交易时间是否有值，有值的在通知认领内容哪里多拼接一个交易时间
                            if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                                noticeMes.add(String.format(
                                        ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n交易时间：%5$s\r\n应收票据单据编号 ：%6$s",
                                                "RecClaimBillList_17", SYSTEMTYPE, new Object[0]),
                                        noticeBill.getDynamicObject("currency").getString("sign"),
                                        CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2),
                                        noticeBill.getString("oppunit"), noticeBill.getString("description"),
                                        sdf.format(noticeBill.getDate("tradetime")),
                                        noticeBill.getString("tradedetailno")));
                            } else {
                                noticeMes.add(String.format(
                                        ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n应收票据单据编号 ：%5$s",
                                                "RecClaimBillList_18", SYSTEMTYPE, new Object[0]),
                                        noticeBill.getDynamicObject("currency").getString("sign"),
                                        CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2),
                                        noticeBill.getString("oppunit"), noticeBill.getString("description"),
                                        noticeBill.getString("tradedetailno")));
                            }
                            // 获取到内容
                            typeValue.put("content", noticeMes);
                            // Keyed by claim center bill id, so the cancel messages can later be
                            // filtered by the ids the delete operation reports as successful.
                            claimType.put(noticeBill.getPkValue(), typeValue);
                        }
                    }
                }
            }
        }
        // The transactions run only when at least one notice passed every check. Otherwise only
        // the collected errors are shown.
        if (claimIds.size() > 0) {
            logger.info("will open two tx");
            OperationResult execOperate = null;
            // 查询应收票据上的认领通知单号
            Set<String> recClaimnoticebillnoSet = getClaimBillno(detailIds, false);
            Set<String> souClaimnoticebillnoSet = getClaimBillno(eleSignIds, true);
            // The delete runs in its own new transaction. If it fails with error entries, only the
            // first error is reported, the delete is rolled back and the success ids are cleared,
            // so no cancel message is sent. A failure that reports no error entries still goes on
            // to the write-back.
            try (TXHandle tx = TX.requiresNew()){
                execOperate = TmcOperateServiceHelper
                        .execOperateWithoutThrow("delete", "cas_claimcenterbill", claimIds.toArray(), OperateOption.create());
                if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
                    result.addErrorInfo((OperateErrorInfo) execOperate.getAllErrorInfo().get(0));
                    tx.markRollback();
                    execOperate.getSuccessPkIds().clear();
                } else {
                    // The write-back runs in a separate new transaction nested inside the
                    // delete's. If it throws, both transactions are marked for rollback so a
                    // deleted notice never stays with unreverted bills. The error is attached to
                    // the first claim id only.
                    try (TXHandle tx2 = TX.requiresNew()){
                        try {
                            RecClaimBillHelper.cancelWriteClaimNo(detailIds.toArray(), eleSignIds.toArray(), recClaimnoticebillnoSet, souClaimnoticebillnoSet);
                        } catch (Exception e) {
                            logger.error("second tx exception :", e);
                            tx2.markRollback();
                            tx.markRollback();
                            // 所有成功的列表要干掉
                            execOperate.getSuccessPkIds().clear();
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(claimIds.iterator().next(), e.getMessage(),
                                    ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0])));
                        }
                    }

                }
            }
            // 发送通知
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimIds.size());
            List<Object> successPkid = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkid.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            if (null != claimTypeTemp && claimTypeTemp.size() > 0) {
                RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
            }
        }
        // The list is refreshed in both branches, because some bills may have changed even when
        // others failed. The serialized result is kept in the page cache under "operationresult"
        // alongside the multi-result dialog.
        if (result.getAllErrorInfo().size() > 0) {
            ((ListView) this.getView()).refresh();
            this.getPageCache().put("operationresult", DataEntitySerializer.serializerToString(result));
            CasHelper.showOperationResultMulti(result,
                    ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", SYSTEMTYPE, new Object[0]),
                    this.getView());
        } else {
            ((ListView) this.getView()).refresh();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE, new Object[0]));
        }
    }

    /**
     * 查询应收票据的认领通知单号：
     * isSource为true时按来源单据id查询应收票据，否则按应收票据id查询
     * @param detailIds
     * @param isSource
     * @return
     */
    private Set<String> getClaimBillno(Set<Object> detailIds, boolean isSource) {
        // Non-blank String ids are parsed, so "1001" becomes 1001L. Every other id is cast to Long
        // directly, and the assert only takes effect when assertions are enabled.
        List<Long> longRecBillIds = new ArrayList<>(8);
        for (Object recvingId : detailIds) {
            if (recvingId instanceof String && !StringUtils.isBlank(recvingId)){
                longRecBillIds.add(Long.valueOf(recvingId.toString()));
            }else {
                assert recvingId instanceof Long;
                longRecBillIds.add((Long) recvingId);
            }
        }
        // isSource picks the match field. Electronic sign deal ids are matched against the bill's
        // sourcebillid, and receivable bill ids against its own id.
        QFilter qFilter = null;
        if (isSource){
            qFilter = new QFilter("sourcebillid", "in", longRecBillIds);
        }else {
            qFilter = new QFilter("id", "in", longRecBillIds);
        }
        DynamicObject[] recvings = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno", new QFilter[] { qFilter });
        Set<String> claimnoticebillnoSet = new HashSet<>();
        for (DynamicObject recving : recvings) {
            String claimnoticebillno = recving.getString("claimnoticebillno");
            // Empty notice numbers are skipped, and the set drops duplicates shared by several
            // bills.
            if (EmptyUtil.isNoEmpty(claimnoticebillno)){
                claimnoticebillnoSet.add(claimnoticebillno);
            }
        }
        return claimnoticebillnoSet;
    }

    // 通知认领
    private void noticeClaim(Object[] ids) {
        // The start time is logged here and again at the end, giving the total duration of the
        // action.
        long startTimeTobook = System.currentTimeMillis();
        logger.info("noticeClaim is start :" + SerializationUtils.toJsonString(ids) + ",startTimeTobook:"+startTimeTobook);
        DynamicObject[] receivablebills = getSelectRow(ids);
        // 校验当前用户功能权限
        checkOpPerm("noticeclaim", ResManager.loadKDString("通知认领", "RecClaimBillList_7", SYSTEMTYPE, new Object[0]), receivablebills);
        List<DynamicObject> noticeds = new ArrayList<DynamicObject>(10);
        List<DynamicObject> unnotices = new ArrayList<DynamicObject>(10);
        Set<Long> orgSet = new HashSet<Long>(10);
        // With one selected bill, the first failed check shows a notification and returns at once.
        // With several bills, every failed check adds a line to errorMsg and the loop continues,
        // so one bill can produce several lines.
        boolean isMoreBills = receivablebills.length > 1;
        List<String> errorMsg = new ArrayList<>();
        logger.info("curr bill is start");
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // The notice-claim system parameter is read once per distinct company rather than once per
        // bill.
        Set<Long> companyIdSet = Arrays.stream(receivablebills).map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        logger.info("companyIdSet size:"+SerializationUtils.toJsonString(companyIdSet));
        Map<Long,String> companyIdAndSysMap = new HashMap<>(6);
        for (Long companyId:companyIdSet){
            String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "noticeclaimallowstatus");
            companyIdAndSysMap.put(companyId,noticeClaimAllowStatus);
        }
        // Looks up, for all selected ids in one batch, which bills already have a confirmed
        // receipt. Only the presence of a bill's id as a key is used below.
        Map<Long, Boolean> billIdAndExsitMap = DraftHelper.existsRecBillByBatch(ids);
        for (DynamicObject receivablebill : receivablebills) {
            String source = receivablebill.getString("source");
            // 来自cas的 收款登账来源单据不能再发起通知认领
            if ("cas".equalsIgnoreCase(source)) {
                if (!isMoreBills) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("收款单下推的收票登记不能再发起通知认领", "RecClaimBillList_28", SYSTEMTYPE, new Object[0]));
                    return;
                } else {
                    errorMsg.add(String.format(
                            ResManager.loadKDString("%s：收款单下推的收票登记不能再发起通知认领", "RecClaimBillList_40", SYSTEMTYPE, new Object[0]),
                            receivablebill.get("billno")));
                }
            }
            //判断该数据是否是票据调度产生的票据登记
            Long draftEntryId = receivablebill.getLong("allocbillentryid");
            // A non-empty allocation entry id marks a bill produced by draft allocation, and such
            // a bill cannot be noticed.
            if (EmptyUtil.isNoEmpty(draftEntryId)){
                if (!isMoreBills) {
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("%s：票据调度产生的收票登记不能通知认领。", "RecClaimBillList_38", SYSTEMTYPE, new Object[0]),
                                    receivablebill.get("billno")));
                    return;
                } else {
                    errorMsg.add(String.format(
                            ResManager.loadKDString("%s：票据调度产生的收票登记不能通知认领。", "RecClaimBillList_38", SYSTEMTYPE, new Object[0]),
                            receivablebill.get("billno")));
                }
            }
            // Only bills whose bill status equals the audited value pass this check.
            if (!StringUtils.equals(BillStatusEnum.AUDIT.getValue(), receivablebill.getString("billstatus"))) {
                if (!isMoreBills) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未审核或已退票的的数据不能通知认领", "RecClaimBillList_10", SYSTEMTYPE, new Object[0]));
                    return;
                } else {
                    errorMsg.add(
                            String.format(
                                    new StringBuilder("%s:").append(ResManager.loadKDString("未审核或已退票的的数据不能通知认领", "RecClaimBillList_10", SYSTEMTYPE, new Object[0])).toString(),
                                    receivablebill.get("billno")));
                }
            }
            // The set accumulates companies across the loop, and once a second company appears
            // every later bill also fails. For example, with companies 1, 1, 2, 1 the third and
            // fourth bills get this error.
            orgSet.add(receivablebill.getDynamicObject("company").getLong("id"));
            if (orgSet.size() > 1) {
                if (!isMoreBills) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("不支持多个资金组织的应收票据批量通知认领。", "RecClaimBillList_39", SYSTEMTYPE, new Object[0]));
                    return;
                } else {
                    errorMsg.add(String.format(
                            new StringBuilder("%s:")
                                    .append(ResManager.loadKDString("不支持多个资金组织的应收票据批量通知认领。", "RecClaimBillList_39", SYSTEMTYPE, new Object[0]))
                                    .toString(),
                            receivablebill.get("billno")));
                }
            }
            boolean electTag = receivablebill.getBoolean("electag");
            String draftTranStatus = receivablebill.getString("draftbilltranstatus");
            // Only an electronic bill is checked here. A non-electronic bill is still held to the
            // "success" transaction status by the check further below.
            if (electTag && !"success".equals(draftTranStatus)) {
                if (!isMoreBills) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE, new Object[0]));
                    return;
                } else {
                    errorMsg.add(String.format(
                            new StringBuilder("%s:")
                                    .append(ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领", "RecClaimBillList_26", SYSTEMTYPE, new Object[0]))
                                    .toString(),
                            receivablebill.get("billno")));
                }
            }
            String draftbillstatus = receivablebill.getString("draftbillstatus");
            // A missing or empty parameter value for the bill's company means notice claim is not
            // allowed at all.
            String noticeClaimAllowStatus = companyIdAndSysMap.get(receivablebill.getLong("company.id"));
            if (EmptyUtil.isEmpty(noticeClaimAllowStatus)){
                String showErrorMsg = ResManager.loadKDString("系统参数限定不允许发起通知认领", "RecClaimBillList_33", SYSTEMTYPE, new Object[0]);
                if (!isMoreBills) {
                    this.getView().showErrorNotification(showErrorMsg);
                    return;
                } else {
                    errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
                }
            } else if (!noticeClaimAllowStatus.contains(draftbillstatus) || !"success".equals(draftTranStatus)){
                String errorTips = getErrorTips(noticeClaimAllowStatus);
                String showErrorMsg = String.format(
                        ResManager.loadKDString("票据状态为%s，且交易状态为交易成功的票据才可以通知认领", "RecClaimBillList_31", SYSTEMTYPE, new Object[0]),errorTips);
                if (!isMoreBills) {
                    this.getView().showErrorNotification(showErrorMsg);
                    return;
                } else {
                    errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
                }
            }
            // 已生成收款单的票据不能通知认领
            if (billIdAndExsitMap.containsKey(receivablebill.getLong("id"))) {
                if (!isMoreBills) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("票据已生成收款单并确认收款，不能通知认领。", "RecClaimBillList_29", SYSTEMTYPE, new Object[0]));
                    return;
                } else {
                    errorMsg.add(String.format(new StringBuilder("%s:")
                                    .append(ResManager.loadKDString("票据已生成收款单并确认收款，不能通知认领。", "RecClaimBillList_29", SYSTEMTYPE, new Object[0])).toString(),
                            receivablebill.get("billno")));
                }
            }
            // This check queries once per bill inside the loop, unlike the batch lookups above. A
            // non-empty result means the draft is already linked to receipt processing.
            Set<Long> draftIds=new HashSet<>(8);
            draftIds.add(receivablebill.getLong("id"));
            Set<Long> longSet = LockDraftHelper.draftIsQuoteRecs(draftIds);
            if (!EmptyUtil.isEmpty(longSet)){
                String showErrorMsg = ResManager.loadKDString("该票据已经关联收款处理，无需通知认领", "RecClaimBillList_34", SYSTEMTYPE, new Object[0]);
                if (!isMoreBills) {
                    this.getView().showErrorNotification(showErrorMsg);
                    return;
                } else {
                    errorMsg.add(String.format(new StringBuilder("%s:").append(showErrorMsg).toString(), receivablebill.get("billno")));
                }
            }
            // Bills already holding a notice number are only reported as needing no new notice.
            // Only the unnoticed bills go on to rule matching.
            if (EmptyUtil.isEmpty(((String) receivablebill.get("claimnoticebillno")))) {
                unnotices.add(receivablebill);
            } else {
                noticeds.add(receivablebill);
            }
        }
        logger.info("curr bill is end");
        // In multi-bill mode any single error stops the whole batch before anything is pushed. All
        // messages are shown together, each ended by ";" and a line break.
        if (errorMsg.size() > 0 && isMoreBills) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String msg : errorMsg) {
                stringBuilder.append(msg).append(";").append("\r\n");
            }
            batchInputTip("", stringBuilder.toString());
            return;
        }
        List<DynamicObject> failIds = new ArrayList<DynamicObject>(10);
        List<DynamicObject> successIds = new ArrayList<DynamicObject>(10);
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        Map<String, String> ruleNotice = new HashMap<>();
        logger.info("will unnotices is start");
        if (EmptyUtil.isNoEmpty(unnotices)) {
            logger.info("unnotices size is:"+unnotices.size());
            Set<Long> comapnySet = unnotices.stream().map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
            Set<Long> unnoticeIdSet = unnotices.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            // Finds the "recticket" claim rule for each company, then matches every unnoticed bill
            // against its company's rule in one batch.
            Map<Long, DynamicObject> companyIdAndRuleMap = RecClaimRuleHelper.getMatchingRuleBatch(comapnySet, "recticket", true);
            Map<Long, DynamicObject> billIdAnMatchMap = RecClaimRuleHelper.isMatchRuleBatch(companyIdAndRuleMap, unnoticeIdSet);
            logger.info("curr unnotices is start");
            for (DynamicObject unnotice : unnotices) {
                Long id = unnotice.getLong("id");
                long orgId = unnotice.getDynamicObject("company").getLong("id");
                DynamicObject ruleResult = null;
                // A bill's match result is used only when its company has a rule. Without a rule,
                // ruleResult stays null and the bill fails.
                if (null != companyIdAndRuleMap.get(orgId)) {
                    ruleResult = billIdAnMatchMap.get(id);
                }
                // 未适配到认领方案 有可以是未进行规则的设置，也有可能是未适配到
                if (EmptyUtil.isEmpty(ruleResult)) {
                    logger.info("ruleResult is null");
                    failIds.add(unnotice);
                    continue;
                }
                if (ruleResult != null) {
                    Object tag = ruleResult.get("e_savenotifi_TAG");
                    // A bill counts as handled by rule when the scheme is "ticket" and a
                    // notification tag exists. The tag is cached under the bill id for the later
                    // callbacks and kept in ruleNotice for the immediate message.
                    if (("ticket".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(tag))) {
                        successIds.add(unnotice);
                        String idStr = id.toString();
                        cache.put(idStr, tag);
                        ruleNotice.put(idStr, tag.toString());
                    } else {
                        failIds.add(unnotice);
                    }

                    // 设置了，认领方案的就直接进行推送和保存
                    if (("ticket".equals(ruleResult.get("e_handlescheme")) && !EmptyUtil.isEmpty(ruleResult.get("e_rulesname")))) {
                        failIds.remove(unnotice);
                        if (!successIds.contains(unnotice)) {
                            successIds.add(unnotice);
                        }
                        cache.put(id.toString() + "rulesname", ruleResult.get("e_rulesname"));
                    }
                }
            }
            logger.info("curr unnotices is end");
        }
        OperationResult result = null;
        // Rule-matched bills are pushed and saved right away, before any confirmation. Their ids
        // go into the page cache so a later callback can send their notice messages.
        if (!successIds.isEmpty()) {
            Object[] successPkIds = successIds.stream().map(e -> e.get("id")).toArray();
            logger.info("successPkIds is:"+SerializationUtils.toJsonString(successPkIds));
            long beginPushTime = System.currentTimeMillis();
            result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", successPkIds, OperateOption.create());
            logger.info("pushandsave is end"+(System.currentTimeMillis()-beginPushTime));
            getPageCache().put("successIds", String.join(",", successIds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList())));
        }
        // When some bills had no usable rule, the user is asked to continue and pick the claim
        // users. The detail text lists every bill as already noticed, succeeded or failed.
        if (!failIds.isEmpty()) {
            logger.info("failIds is not emtry");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("claimconfirm", this);
            //最后汇总的提示提醒
            String confirmMessage = "";
            noticeds.stream()
                    .forEach(detail -> recPayRuleFailMessage.append(String.format(
                            ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "RecClaimBillList_4", SYSTEMTYPE, new Object[0]),
                            detail.get("billno"))));
            successIds.stream()
                    .forEach(detail -> recPayRuleFailMessage.append(String.format(
                            ResManager.loadKDString("%s：通知认领操作成功。\r\n", "RecClaimBillList_5", SYSTEMTYPE, new Object[0]),
                            detail.get("billno"))));
            failIds.stream()
                    .forEach(detail -> recPayRuleFailMessage.append(String.format(
                            ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n", "RecClaimBillList_1", SYSTEMTYPE,
                                    new Object[0]),
                            detail.get("billno"))));

            // The counts use the full selection size. For example, 5 selected, 1 already noticed,
            // 2 by rule and 2 failing give the totals 5, 1, 2 and 2 in the second template.
            if (noticeds.isEmpty()){
                confirmMessage = String.format(
                        ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？", "RecClaimBillList_0", SYSTEMTYPE, new Object[0]),
                        ids.length, successIds.size(), failIds.size());
            }else {
                confirmMessage = String.format(
                        ResManager.loadKDString("共%1$s条记录，无需通知%2$s条，已按规则通知认领%3$s条，需指定参与认领用户信息%4$s条，确认是否继续？", "RecClaimBillList_6", SYSTEMTYPE, new Object[0]),
                        ids.length, noticeds.size(), successIds.size(), failIds.size());
            }
            this.getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBacks);
            List<String> failIdsList = failIds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList());
            logger.info("failIdsList is:"+SerializationUtils.toJsonString(failIdsList));
            // The failed ids are kept for closedCallBack, which pushes them once the claim-user
            // form returns. Messages for the rule successes are also left to the callbacks.
            getPageCache().put("failids", String.join(",", failIdsList));
        } else {
            // With no failures, every unnoticed bill ended in successIds. That is why all
            // unnotices are listed below as succeeded.
            if (noticeds.isEmpty()) {
                logger.info("noticeds is empty");
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE, new Object[0]));
            } else {
                List<String> noticedsList = noticeds.stream().map(e -> e.get("id").toString()).collect(Collectors.toList());
                logger.info("noticedsList is:"+SerializationUtils.toJsonString(noticedsList));
                noticeds.stream()
                        .forEach(detail -> recPayRuleFailMessage.append(String.format(
                                ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "RecClaimBillList_4", SYSTEMTYPE, new Object[0]),
                                detail.get("billno"))));
                unnotices.stream()
                        .forEach(detail -> recPayRuleFailMessage.append(String.format(
                                ResManager.loadKDString("%s：通知认领操作成功。\r\n", "RecClaimBillList_5", SYSTEMTYPE, new Object[0]),
                                detail.get("billno"))));
                this.getView()
                        .showMessage(String
                                        .format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条",
                                                "RecClaimBillList_3", SYSTEMTYPE, new Object[0]), receivablebills.length,
                                                unnotices.size(), noticeds.size()),
                                recPayRuleFailMessage.toString(), MessageTypes.Default);
            }
            // Messages go out only when pushandsave actually ran. The "successIds" entry is then
            // removed so no callback sends them a second time.
            if (result != null) {
                noticeMessage(ruleNotice);
                getPageCache().remove("successIds");
            }
            ((ListView) this.getView()).refresh();
        }
        logger.info("noticeClaim is end :"+(System.currentTimeMillis()-startTimeTobook));
    }

    /**
     * 获取错误提示
     * @param noticeClaimAllowStatus
     * @return
     */
    private String getErrorTips(String noticeClaimAllowStatus){
        // Turns each allowed status value into its display name followed by the "or" separator.
        // Values not among the six known statuses are skipped.
        List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
        StringBuilder errorTips = new StringBuilder();
        for (String allowStatus : allowStatusList) {
            if (StringUtils.equals(allowStatus, DraftBillStatusEnum.REGISTERED.getValue())) {
                errorTips.append(DraftBillStatusEnum.REGISTERED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.PLEDGED.getValue())) {
                errorTips.append(DraftBillStatusEnum.PLEDGED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.COLLOCATED.getValue())) {
                errorTips.append(DraftBillStatusEnum.COLLOCATED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.ENDORSED.getValue())) {
                errorTips.append(DraftBillStatusEnum.ENDORSED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.DISCOUNTED.getValue())) {
                errorTips.append(DraftBillStatusEnum.DISCOUNTED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }else if (StringUtils.equals(allowStatus, DraftBillStatusEnum.COLLECTED.getValue())) {
                errorTips.append(DraftBillStatusEnum.COLLECTED.getName()).append(ResManager.loadKDString("或", "RecClaimBillList_30", SYSTEMTYPE, new Object[0]));
            }
        }
        // Drops the last character, which is the trailing separator. For example, two known values
        // yield "NameA或NameB".
        return errorTips.substring(0, errorTips.length() - 1);
    }

    //批量输出操作结果信息
    private void batchInputTip(String title, String content) {
        // Opens the operation result form modally, passing the title and the content as custom
        // parameters.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        // The content is prefixed with an opening div whose style wraps and scrolls long text.
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        parameters.setCustomParam("errorMsg", buf.append(content));
        this.getView().showForm(parameters);
    }


    private void noticeMessage(Map<String, String> ruleNotice) {
        // Builds the message input keyed by receivable bill id string. Unlike the cancel path,
        // only the four channel lists are set here, with no title or content.
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        Map<String, List<Object>> typeValue = null;
        // 成功通知认领的信息
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // Each value is the channel JSON cached earlier, either a rule's notification tag or
            // the data returned by the claim-user form.
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>) map.get("orgids"));
            typeValue.put("roleids", (List<Object>) map.get("roleids"));
            typeValue.put("userids", (List<Object>) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Continuing opens the claim-user form. Any other outcome, including a different callback
        // id, takes the else branch and only sends the deferred rule messages.
        if (e.getCallBackId().equals("claimconfirm") && e.getResult() == MessageBoxResult.Yes) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();

            // The selected rows are reloaded from the list control rather than from "failids".
            // They are used only to pass an organization to the form.
            DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id, billno, claimnoticebillno , receredtype , company",
                    new QFilter[] { new QFilter("id", "in", selectedRows.getPrimaryKeyValues()) });
            if (EmptyUtil.isNoEmpty(receivablebills)) {
                // noticeClaim rejects selections spanning several companies, so the first row's
                // company stands for all of them.
                formParameter.setCustomParam("orgId", receivablebills[0].getDynamicObject("company").getPkValue());
            }
            this.getView().showForm(formParameter);

        } else {
            // When the user declines, the bills already pushed by rule still get their notice
            // messages, read back from the static cache by id.
            String successString = getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                Map<String, String> ruleNotice = new HashMap<>(successIds.length);
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
                noticeMessage(ruleNotice);
            }
            getPageCache().remove("successIds");
            ((ListView) this.getView()).refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the return of the claim-user form opened from confirmCallBack.
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Closing the form without data returns early. "successIds" then stays in the page
            // cache and the rule messages remain unsent.
            if (EmptyUtil.isEmpty(returnData)) {
                return;
            }
            Map<String, Object> noticeData = (Map<String, Object>) returnData;
            String jsonString = SerializationUtils.toJsonString(noticeData);
            // The failed ids come from the page cache entry written in noticeClaim, so this
            // callback depends on that run.
            String failidString = getPageCache().get("failids");
            String[] failids = failidString.split(",");
            Map<String, String> ruleNotice = new HashMap<>(failids.length);
            // The same claim-user JSON is cached under every failed id before pushandsave runs,
            // and it also becomes each bill's message channel data.
            for (int i = 0; i < failids.length; i++) {
                cache.put(failids[i], jsonString);
                ruleNotice.put(failids[i], jsonString);
            }
            Long[] ids = Arrays.stream(failids).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            logger.info("closedCallBack ids is:"+SerializationUtils.toJsonString(ids));
            OperationResult pushResult = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "cdm_receivablebill", ids, OperateOption.create());
            if (pushResult.isSuccess()) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", SYSTEMTYPE, new Object[0]));
            } else {
                // On partial failure, only the bills that were actually pushed keep their message
                // entry. The result dialog shows the failures.
                List<String> pushSuccessIds = pushResult.getSuccessPkIds().stream().map(Object::toString).collect(Collectors.toList());
                ruleNotice.keySet().retainAll(pushSuccessIds);
                CasHelper.showOperationResultMulti(pushResult,
                        ResManager.loadKDString("通知认领", "RecClaimBillList_7", SYSTEMTYPE, new Object[0]),
                        this.getView());
            }
            // Rule-matched bills from the first step are added, so one message batch covers both
            // groups.
            String successString = getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
            }
            noticeMessage(ruleNotice);
            getPageCache().remove("successIds");
            ((ListView) this.getView()).refresh();
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the notice number column is handled here. Cancelling the event stops the default
        // hyperlink action for that column.
        if ("claimnoticebillno".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            // 获取到认领通知收款单id 获取到单据编号，然后根据单据编号去查认领通知详情，然后进行跳转查看
            DynamicObject recving = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cdm_receivablebill", "id,claimnoticebillno");
            String recBillNo = recving.getString("claimnoticebillno");
            // Nothing opens when the bill has no notice number or no claim center bill carries it.
            // Otherwise that bill opens read-only in a new main tab.
            if (!StringUtils.isEmpty(recBillNo)){
                QFilter filter = new QFilter("billno", "=", recBillNo);
                DynamicObject recbillDo = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus",new QFilter[] { filter });
                if (!CasHelper.isEmpty(recbillDo)){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(recbillDo.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 获取被选中的单据
     *
     * @param ids
     * @return
     */
    public DynamicObject[] getSelectRow(Object[] ids) {
        // Loads the fields that both actions check, such as statuses, source, company and notice
        // number. Ids that match no stored bill simply yield no element.
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill", "id," +
                "billstatus,"+"draftbillstatus, billno, claimnoticebillno ,allocbillentryid, receredtype , company,mergestatus,electag,draftbilltranstatus,source",
                new QFilter[] { new QFilter("id", "in", ids) });
        return receivablebills;
    }
}
