/*
 * Drives the receipt-claim notice workflow for electronic draft sign-handling records on a list
 * page: opening the linked claim-center bill, issuing claim notices and cancelling them. After a
 * successful "noticeclaim" operation, afterDoOperation loads the affected records and passes them
 * to noticeClaim. That method pushes claim-center bills for records whose claim rule yields
 * participant data, and opens a confirm dialog for the rest; confirmCallBack then opens a
 * participant form, and closedCallBack pushes those records once the form returns. Record ids
 * travel between these steps in page-cache keys because each callback runs in a later request.
 * Participant data is kept per record id in the shared static app cache. After a successful
 * "cancelnoticeclaim" operation, cancelNotice checks each record, deletes its claim-center bill
 * inside transactions and sends cancel messages.
 */
package kd.tmc.cdm.formplugin.elcDraft;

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
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ClaimAuthorityEnum;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.common.helper.PermissionHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 电票票据收款认领待处理列表
 */
public class EleDraftRecClaimList extends AbstractTmcBillBaseList {
    /**
     * One static app cache shared by every instance of this list. Keys are record id strings,
     * mapped to rule tag or participant JSON, plus id + "rulesname" mapped to the rule name. This
     * class only writes to it and never reads it back.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    /**
     * Handles only the "signnoticebill" column. It loads the focused row's record, takes its
     * claim-notice bill number, and opens the claim-center bill with that number read-only in a
     * new main tab. Nothing opens if the number is empty or no bill matches.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("signnoticebill".equals(fieldName)) {
            // Cancels the platform's default hyperlink handling, so only the form opened below is
            // shown.
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            // The focused row's primary key identifies the record whose claim-notice number is
            // read next.
            Object focusRowPkId = list.getFocusRowPkId();
            //列表处理      获取电子汇票处理对象信息
            DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(focusRowPkId, "cdm_electronic_sign_deal",
                    "id,signnoticebill");
            //获取收/付款认领通知单编号
            String signNoticeBillNo = eleBill.getString("signnoticebill");
            if (!StringUtils.isEmpty(signNoticeBillNo)) {
                QFilter filter = new QFilter("billno", "=", signNoticeBillNo);
                DynamicObject claimCenterBill = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus",
                        new QFilter[] {filter});

                // A lookup by bill number can return nothing, for example when the claim-center
                // bill was deleted by a cancel; the form is opened only when a bill was found.
                if (!CasHelper.isEmpty(claimCenterBill)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(claimCenterBill.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * Reacts only to the two notice operations, and only when the operation result reports
     * success. Only the successful primary keys are reloaded as full records, so rows that failed
     * the operation never reach noticeClaim or cancelNotice.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
        //通知认领
        if ("noticeclaim".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(args.getOperationResult().getSuccessPkIds().toArray(),
                    mainEntityType);
            //电票认领通知,若查找到重新发起通知的数据，则清除上次签收意见,弹框确认
            boolean signOpinionNull = Arrays.stream(electRecBills).anyMatch(o -> StringUtils.isEmpty(o.getString("signopinion")));
            if (signOpinionNull) {
                this.noticeClaim(electRecBills);
                BillList billList = this.getControl("billlistap");
                billList.clearSelection();
                billList.refresh();
            } else {
                // Reached only when every record already has a sign opinion. The ids are stored
                // comma-joined because the confirmation answer arrives in confirmCallBack, in a
                // later request, where they are split back into longs.
                this.getPageCache().put("noticeClaimClearIds", Arrays.stream(electRecBills)
                        .map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
                this.getView().showConfirm(ResManager.loadKDString(
                        "选择票据已发起通知签收，但已被拒收，重新发起通知将清空上一次签收意见，是否继续？", "EleDraftRecClaimList_0",
                        "tmc-cdm-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("noticeClaimClearConfirm", this));
            }
        }
        // The cancel path runs immediately, with no confirmation; cancelNotice does its own
        // permission check and per-record validation.
        if ("cancelnoticeclaim".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(args.getOperationResult().getSuccessPkIds().toArray(),
                    mainEntityType);
            cancelNotice(electRecBills);
        }
    }

    /**
     * 通知认领操作
     *
     * @param electRecBills 表单数据
     */
    private void noticeClaim(DynamicObject[] electRecBills) {
        List<DynamicObject> notifiedList = new ArrayList<>(10);
        List<DynamicObject> unNotifiedList = new ArrayList<>(10);
        //短期缓存参与认领人信息
        List<DynamicObject> hasNoticeRuleList = new ArrayList<>(10);
        List<DynamicObject> noNoticeRuleList = new ArrayList<>(10);
        Map<String, String> hasNoticeRule = new HashMap<>();
        //检查分类
        for (DynamicObject electRecBill : electRecBills) {
            // An empty claim-notice bill number is what marks a record as not yet notified.
            // confirmCallBack relies on this when it clears the field before calling this method
            // again.
            if (StringUtils.isEmpty(electRecBill.getString("signnoticebill"))) {
                unNotifiedList.add(electRecBill);
            } else {
                notifiedList.add(electRecBill);
            }
        }
        //按认领方案发起通知收款
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        //针对未发起收款通知的流水发起收款通知
        for (DynamicObject unNotified : unNotifiedList) {
            // A null result means no claim rule applies, so the record must get participants
            // chosen by hand.
            DynamicObject ruleResult = ElectRecClaimRuleHelper.getClaimInfoByRecPayRule(unNotified.getLong("id"), "electicket", "claim");
            if (ruleResult == null) {// 无法匹配到电票认领方案信息
                noNoticeRuleList.add(unNotified);
                continue;
            }
            // Normalises a missing tag to an empty string, so the emptiness checks below treat
            // null and blank the same way.
            String tag = ruleResult.get("e_savenotifi_TAG") == null ? "" : ruleResult.getString("e_savenotifi_TAG");
            // A record counts as matched only when the handling scheme is "ticket" and a tag
            // exists. Its tag is cached under its id before the push operation below runs.
            if ("ticket".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(tag)) {
                String idStr = unNotified.getPkValue().toString();
                //匹配上方案的直接跳转到已通知
                hasNoticeRuleList.add(unNotified);
                //存入缓存
                cache.put(idStr, tag);
            } else {
                noNoticeRuleList.add(unNotified);
            }

            // The rule name is cached independently of the tag. A record enters hasNoticeRule, and
            // so gets a notice message, only when both a rule name and a tag are present. A
            // matched record with an empty rule name is still pushed but receives no message from
            // noticeMessage.
            if ("ticket".equals(ruleResult.get("e_handlescheme")) && !StringUtils.isEmpty(ruleResult.getString("e_rulesname"))) {
                cache.put(unNotified.getPkValue().toString() + "rulesname", ruleResult.get("e_rulesname"));
                if (!StringUtils.isEmpty(tag)) {
                    hasNoticeRule.put(unNotified.getPkValue().toString(), tag);
                }
            }
        }
        OperateOption option = OperateOption.create();
        // Passes "ishasright" as an operation variable to the push operation.
        option.setVariableValue("ishasright", "true");
        // Only matched records are pushed here; unmatched ones are pushed later by closedCallBack,
        // once participants are chosen.
        Object[] hasNoticeRuleIds = hasNoticeRuleList.stream().map(DataEntityBase::getPkValue).toArray();
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow(
                "pushclaimcenterbill", "cdm_electronic_sign_deal", hasNoticeRuleIds, option);
        // Each error or validation entry becomes a line "pk: message" in the detail text shown
        // later. On success the pushed ids are stored instead; that key is only ever removed
        // elsewhere in this class, never read.
        if (!operationResult.isSuccess()) {
            for (IOperateInfo iOperateInfo : operationResult.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(String.format(
                        ResManager.loadKDString("%1$s：%2$s \r\n", "EleDraftRecClaimList_2", "tmc-cdm-formplugin"),
                        iOperateInfo.getPkValue(), iOperateInfo.getMessage()));
            }
        } else {
            this.getPageCache().put("hasNoticeRuleIds", hasNoticeRuleList.stream()
                    .map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
        }
        // Any unmatched record leads to the confirm dialog. The detail text lists, in order, push
        // failures, already-notified records, matched records and unmatched records, one line per
        // bill number.
        if (!noNoticeRuleList.isEmpty()) {
            //弹出弹框选择参与人
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("noticeClaimConfirm", this);
            String confirmMessage = "";
            notifiedList.forEach(detail ->
                    recPayRuleFailMessage.append(String.format(
                            ResManager.loadKDString("%s：已发起过认领通知，无需再通知认领。\r\n", "ClaimRecWorkbenchList_4",
                                    "tmc-cdm-formplugin"), detail.get("billno")))
            );
            hasNoticeRuleList.forEach(detail -> recPayRuleFailMessage.append(String.format(
                    ResManager.loadKDString("%s：通知认领操作成功。\r\n", "ClaimRecWorkbenchList_5",
                            "tmc-cdm-formplugin"), detail.get("billno"))));
            noNoticeRuleList.forEach(detail -> recPayRuleFailMessage.append(String.format(
                    ResManager.loadKDString("%s：无法按方案通知认领，可能是未进行规则设置，或未适配到方案。可指定参与认领用户信息后发起通知。\r\n",
                            "ClaimRecWorkbenchList_1", "tmc-cdm-formplugin"), detail.get("billno"))));
            // Chooses between the three-count and four-count summary. Example: 5 records, none
            // notified, 3 matched, 2 unmatched gives "共5条记录，已按规则通知认领3条，需指定参与认领用户信息2条". With 1
            // notified, the four-count form also reports "无需通知1条".
            if (notifiedList.isEmpty()) {
                confirmMessage = String.format(ResManager.loadKDString(
                        "共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？", "ClaimRecWorkbenchList_0",
                        "tmc-cdm-formplugin"), electRecBills.length, hasNoticeRuleList.size(), noNoticeRuleList.size());
            } else {//存在已发起过认领通知的数据
                confirmMessage = String.format(ResManager.loadKDString(
                        "共%1$s条记录，无需通知%2$s条，已按规则通知认领%3$s条，需指定参与认领用户信息%4$s条，" +
                                "确认是否继续？", "ClaimRecWorkbenchList_6", "tmc-cdm-formplugin"), electRecBills.length,
                        notifiedList.size(), hasNoticeRuleList.size(), noNoticeRuleList.size());
            }

            // Messages to rule-matched participants are sent before the dialog, so they go out
            // whether or not the user confirms.
            noticeMessage(hasNoticeRule);
            this.getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, confirmCallBacks);
            // Stored after the dialog is requested but within the same request. closedCallBack
            // later splits these ids to cache participant data and push them.
            this.getPageCache().put("noNoticeRuleIds", noNoticeRuleList.stream()
                    .map(e -> e.get("id").toString()).collect(Collectors.joining(",")));
        } else {
            // Reached only when every not-yet-notified record was matched. A summary is shown if
            // some records were already notified or the push reported errors. Example: 4 records,
            // 1 already notified gives "共4条记录，已通知认领3条，无需通知1条", since the middle count is all
            // not-yet-notified records.
            if (!notifiedList.isEmpty() || !StringUtils.isEmpty(recPayRuleFailMessage.toString())) {//存在至少一条未按规则通知
                notifiedList.forEach(detail -> recPayRuleFailMessage.append(String.format(
                        ResManager.loadKDString("%s：已发起过收款认领通知，无需再通知认领。\r\n", "EleDraftRecClaimList_3",
                                "tmc-cdm-formplugin"), detail.get("billno"))));
                this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条记录，已通知认领%2$s条，无需通知%3$s条",
                                "EleDraftRecClaimList_4", "tmc-cdm-formplugin"),
                        electRecBills.length, unNotifiedList.size(), notifiedList.size()),
                        recPayRuleFailMessage.toString(), MessageTypes.Default);
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功", "EleDraftRecClaimList_5", "tmc-cdm-formplugin"));
            }
            // Sends messages for matched records, then drops the pushed-id key, because no
            // participant dialog will follow in this branch.
            noticeMessage(hasNoticeRule);
            this.getPageCache().remove("hasNoticeRuleIds");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * "noticeClaimConfirm" + Yes opens the modal participant form, whose result returns to
     * closedCallBack under action "noticetype". "noticeClaimClearConfirm" + Yes reloads the stored
     * ids, clears the previous notice and sign fields, saves the records and reruns noticeClaim on
     * them. Any other answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if ("noticeClaimConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));
            this.getView().showForm(formParameter);
        } else if ("noticeClaimClearConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String noticeClaimClearString = this.getPageCache().get("noticeClaimClearIds");
            // Ids were stored comma-joined by afterDoOperation; each part is parsed with
            // Long.valueOf.
            String[] noticeClaimClearArray = noticeClaimClearString.split(",");
            Long[] noticeClaimClearIds = Arrays.stream(noticeClaimClearArray).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
            DynamicObject[] electRecBills = BusinessDataServiceHelper.load(noticeClaimClearIds, mainEntityType);
            // Clearing "signnoticebill" makes noticeClaim classify these records as not yet
            // notified, so they go through rule matching again.
            Arrays.stream(electRecBills).forEach(detail -> {
                detail.set("signnoticebill", null);
                detail.set("signopinion", null);
                detail.set("noticetime", null);
                detail.set("username", null);
                detail.set("remark", null);
            });
            // The cleared fields are persisted before noticeClaim runs, so the rule lookup and
            // push operate on saved records that no longer have the old notice data.
            SaveServiceHelper.save(electRecBills);
            this.noticeClaim(electRecBills);
            // The key is removed only after noticeClaim returns, so a failure inside noticeClaim
            // leaves it in place.
            this.getPageCache().remove("noticeClaimClearIds");
        }
    }

    /**
     * 短期缓存--参与认领人信息
     *
     * @param closedCallBackEvent 窗体反馈信息事件类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the participant form's close is handled. Closing it with no returned data exits
        // early and leaves "noNoticeRuleIds" in the page cache.
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {
            try {
                Object returnData = closedCallBackEvent.getReturnData();
                if (EmptyUtil.isEmpty(returnData)) {
                    return;
                }
                // The participant form is expected to return a map; it is serialised once and the
                // same JSON is cached for every unmatched record.
                Map<String, Object> noticeData = (Map<String, Object>) returnData;
                String noNoticeString = SerializationUtils.toJsonString(noticeData);
                String noNoticeRuleString = this.getPageCache().get("noNoticeRuleIds");
                String[] noNoticeRuleArray = noNoticeRuleString.split(",");
                for (String noNoticeRuleId : noNoticeRuleArray) {
                    // Participant JSON is written for every id before the push operation runs for
                    // those same ids.
                    cache.put(noNoticeRuleId, noNoticeString);
                }
                Long[] noNoticeRuleIds = Arrays.stream(noNoticeRuleArray).mapToLong(Long::valueOf)
                        .boxed().toArray(Long[]::new);
                OperationResult pushResult = TmcOperateServiceHelper.execOperateWithoutThrow(
                        "pushclaimcenterbill", "cdm_electronic_sign_deal",
                        noNoticeRuleIds, OperateOption.create()
                );
                // A failed push shows the per-bill results and refreshes, but keeps both
                // page-cache keys; only the success path clears them.
                if (!pushResult.isSuccess()) {
                    CasHelper.showOperationResultMulti(pushResult, ResManager.loadKDString("通知认领",
                            "RecClaimBillList_7", "tmc-cdm-formplugin"), this.getView());
                    this.getView().invokeOperation("refresh");
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "操作成功", "EleDraftRecClaimList_5", "tmc-cdm-formplugin"));
                this.getPageCache().remove("hasNoticeRuleIds");
                this.getPageCache().remove("noNoticeRuleIds");
                this.getView().invokeOperation("refresh");
            } catch (Exception e) {
                // On any exception the unmatched-id key is dropped before rethrowing, so a later
                // form close cannot reuse those ids.
                this.getPageCache().remove("noNoticeRuleIds");
                throw e;
            }
        }
    }

    /**
     * 取消认领通知
     *
     * @param electRecBills 电票处理
     */
    private void cancelNotice(DynamicObject[] electRecBills) {
        checkOpPerm(ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin"), electRecBills);
        OperationResult result = new OperationResult();
        result.setBillCount(electRecBills.length);
        List<String> noticedBillNos = new ArrayList<>();
        // Maps each claim-center bill number back to the draft record's bill number, so error
        // messages name the draft record rather than the claim-center bill.
        Map<String, String> billNoMap = new HashMap<>();

        for (DynamicObject electRecBill : electRecBills) {
            String signNoticeBill = electRecBill.getString("signnoticebill");
            if (StringUtils.isNotEmpty(signNoticeBill)) {
                noticedBillNos.add(signNoticeBill);
                billNoMap.put(signNoticeBill, electRecBill.getString("billno"));
            } else {
                result.addErrorInfo(CasHelper.getOperateErrorInfo(electRecBill.getPkValue(),
                        String.format(ResManager.loadKDString("只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！"
                                        + "单据编号：编号：%s取消通知认领失败", "RecClaimBillList_36",
                                "tmc-cdm-formplugin"), electRecBill.getString("billno")),
                        ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
            }
        }
        Set<Object> claimCenterIds = new HashSet<>(4);
        //电票认领，反写认领方案的本单认领编号
        Set<Object> electSignIds = new HashSet<>(4);
        Map<Object, Object> centerSourceMap = new HashMap<>(4);
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(claimCenterIds.size());
        StringBuilder message = new StringBuilder();
        // Month is printed without padding and day padded to two digits; used only for the trade
        // time in the content message.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");

        // Skips the query when no selected record was ever notified; then only the errors above
        // are reported.
        if (noticedBillNos.size() > 0) {
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,claimstatus,sourceid,currency,mergestatus,isunclaim,reamount," +
                            "oppunit,description,tradetime,tradedetailno,claimnoticebillno," +
                            "receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
                    new QFilter[]{new QFilter("billno", "in", noticedBillNos)});

            for (DynamicObject noticeBill : noticeBills) {
                String mergeStatus = noticeBill.getString("mergestatus");
                // Only merge status "0" may be cancelled; the checks run in order and the first
                // failure decides the error message.
                if (!"0".equals(mergeStatus)) {
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString("只有未合并状态的收款认领单，才能取消通知认领！"
                                            + "单据编号：%s取消通知认领失败", "RecClaimBillList_9", "tmc-cdm-formplugin"),
                                    billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
                } else if (noticeBill.getBoolean("isunclaim")) {
                    result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString("通知单已经进行了未认领入账操作，单据编号：%s"
                                            + "取消通知认领失败", "RecClaimBillList_24", "tmc-cdm-formplugin"),
                                    billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
                } else {
                    // Any claim bill whose claim number equals this claim-center bill number
                    // blocks cancelling.
                    QFilter qFilter = new QFilter("claimno", "=", noticeBill.getString("billno"));
                    DynamicObject[] claimBillIds = BusinessDataServiceHelper.load("cas_claimbill", "id",
                            new QFilter[]{qFilter});
                    //不存在未处理的认领单时 才可以取消通知认领
                    if (claimBillIds.length > 0) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString("只有已发起收款认领通知，且不存在未处理的认领单，" +
                                                "才能取消通知认领！单据编号：%s取消通知认领失败", "RecClaimBillList_41",
                                        "tmc-cdm-formplugin"), billNoMap.get(noticeBill.getString("billno"))),
                                ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
                    } else if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                        result.addErrorInfo(CasHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                                String.format(ResManager.loadKDString(
                                        "只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。" +
                                                "单据编号“%s”取消通知认领失败。", "RecClaimBillList_25",
                                        "tmc-cdm-formplugin"), billNoMap.get(noticeBill.getString("billno"))),
                                ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
                    } else {
                        // Reached only after all four checks pass. The id is queued for deletion
                        // and remembered with its source id for the write-back.
                        claimCenterIds.add(noticeBill.getPkValue());
                        electSignIds.add(noticeBill.get("sourceid"));
                        centerSourceMap.put(noticeBill.getPkValue(), noticeBill.get("sourceid"));

                        // Entry rows are grouped by claim type into user, user-group, organisation
                        // and role id lists, the same four keys noticeMessage builds. Rows of any
                        // other type are left out.
                        DynamicObjectCollection claimEntityColl = noticeBill.getDynamicObjectCollection("entryentity1");
                        Map<String, List<Object>> typeValue = new HashMap<>();
                        typeValue.put("userids", claimEntityColl.stream()
                                .filter(dy ->
                                        StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList())
                        );
                        typeValue.put("usergroupids", claimEntityColl.stream()
                                .filter(dy ->
                                        StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList())
                        );
                        typeValue.put("orgids", claimEntityColl.stream()
                                .filter(dy ->
                                        StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList())
                        );
                        typeValue.put("roleids", claimEntityColl.stream()
                                .filter(dy ->
                                        StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype")))
                                .map(dy -> dy.get("claimtypeid")).collect(Collectors.toList())
                        );
                        // The title is formatted with the currency sign and the amount at 2
                        // decimals; the content follows below.
                        List<Object> noticeMes = new ArrayList<>();
                        // 消息格式一 1笔收款（金额：{0}{1}）已取消通知认领
                        noticeMes.add(String.format(ResManager.loadKDString("1笔收款（金额：%1$s%2$s）已取消通知认领",
                                        "RecClaimBillList_15", "tmc-cdm-formplugin"),
                                noticeBill.getDynamicObject("currency").getString("sign"),
                                CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2)));
                        typeValue.put("title", noticeMes);
                        noticeMes = new ArrayList<>();
                        //  格式二  以下收款已取消通知认领。{换行)  收款金额：{0}{1}{换行}  对方户名：{2} {换行} 摘要：{3} {换行}
                        // 交易时间： {4}{换行} 待签收单据编号 ：{5}
                        if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                            // The trade-time variant has six placeholders; the fallback below
                            // omits trade time and has five.
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n"
                                            + "对方户名：%3$s\r\n摘要：%4$s\r\n交易时间：%5$s\r\n待签收单据编号 ：%6$s",
                                    "RecClaimBillList_19", "tmc-cdm-formplugin"),
                                    noticeBill.getDynamicObject("currency").getString("sign"),
                                    CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2),
                                    noticeBill.getString("oppunit"),
                                    noticeBill.getString("description"),
                                    sdf.format(noticeBill.getDate("tradetime")),
                                    noticeBill.getString("tradedetailno")));
                        } else {
                            noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s"
                                            + "\r\n对方户名：%3$s\r\n摘要：%4$s\r\n待签收单据编号 ：%5$s",
                                    "RecClaimBillList_20", "tmc-cdm-formplugin"),
                                    noticeBill.getDynamicObject("currency").getString("sign"),
                                    CasHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2),
                                    noticeBill.getString("oppunit"),
                                    noticeBill.getString("description"),
                                    noticeBill.getString("tradedetailno")));
                        }
                        typeValue.put("content", noticeMes);
                        // Payloads are keyed by claim-center id, so only those actually deleted
                        // can be picked out later.
                        claimType.put(noticeBill.getPkValue(), typeValue);
                    }
                }
            }
        }

        if (claimCenterIds.size() > 0) {
            OperationResult execOperate;
            // The delete runs in its own new transaction; its errors are merged into the shared
            // result.
            try (TXHandle tx = TX.requiresNew()) {
                execOperate = TmcOperateServiceHelper.execOperateWithoutThrow(
                        "delete", "cas_claimcenterbill", claimCenterIds.toArray(),
                        OperateOption.create());
                for (Object errorInfo : execOperate.getAllErrorInfo()) {
                    result.addErrorInfo((OperateErrorInfo) errorInfo);
                }
                if (!execOperate.getSuccessPkIds().isEmpty()) {
                    // The write-back runs in a second new transaction. If it throws, both
                    // transactions are marked for rollback and the success list is cleared, so no
                    // cancel message is sent. The error is attached to whichever id the set's
                    // iterator yields first.
                    try (TXHandle tx2 = TX.requiresNew()) {
                        try {
                            //反写认领方案的本单认领编号
                            ElectRecClaimRuleHelper.cancelWriteClaimNo(execOperate.getSuccessPkIds().stream()
                                    .map(centerSourceMap::get).toArray());
                        } catch (Exception e) {
                            tx2.markRollback();
                            tx.markRollback();
                            execOperate.getSuccessPkIds().clear();
                            result.addErrorInfo(CasHelper.getOperateErrorInfo(claimCenterIds.iterator().next(), e.getMessage(),
                                    ResManager.loadKDString("取消通知认领", "RecClaimBillList_8", "tmc-cdm-formplugin")));
                        }
                    }
                }
            }

            // Keeps message payloads only for bills whose deletion succeeded and was not rolled
            // back.
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimCenterIds.size());
            List<Object> successPkId = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkId.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            if (claimTypeTemp.size() > 0) {
                RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
            }
        }

        // The list is refreshed in both branches; the success notification appears only when no
        // check or operation reported an error.
        if (result.getAllErrorInfo().size() > 0) {
            ((ListView) this.getView()).refresh();
            CasHelper.showOperationResultMulti(result, ResManager.loadKDString("取消通知认领",
                    "RecClaimBillList_8", "tmc-cdm-formplugin"), this.getView());
        } else {
            ((ListView) this.getView()).refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RecClaimBillList_2", "tmc-cdm-formplugin"));
        }
    }

    /**
     * Does nothing for an empty array. It reads the permission item of the "cancelnoticeclaim"
     * operation from metadata, whatever name is passed in, and checks it for each distinct company
     * of the records. It stops at the first company without permission and throws KDBizException
     * naming opKeyName.
     */
    private void checkOpPerm(String opKeyName, DynamicObject[] electRecBills) {
        if (CasHelper.isEmpty(electRecBills)) {
            return;
        }
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cdm_electronic_sign_deal", "cancelnoticeclaim");
        Object permission = operateMetaMap.get("permission");
        boolean hasPerm = true;
        Set<Long> orgIds = new HashSet<>(electRecBills.length);
        for (DynamicObject receivablebill : electRecBills) {
            // Company ids go into a set, so ten records of one company cost a single permission
            // check.
            orgIds.add(receivablebill.getDynamicObject("company").getLong("id"));
        }
        for (Long org : orgIds) {
            hasPerm = PermissionHelper.checkCurrentUserPermission(org,
                    "cdm_electronic_sign_deal", permission + "");
            if (!hasPerm) {
                break;
            }
        }

        if (!hasPerm) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有%s的权限！",
                    "RecWorkbenchPlugin_5", "tmc-cdm-formplugin"), opKeyName));
        }
    }

    /**
     * 消息推送通知(指定用户信息)
     *
     * @param ruleNotice 单据ID与认领参与人信息
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            Map<String, Object> map = SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            Map<String, List<Object>> typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>) map.get("orgids"));
            typeValue.put("roleids", (List<Object>) map.get("roleids"));
            typeValue.put("userids", (List<Object>) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }
}
