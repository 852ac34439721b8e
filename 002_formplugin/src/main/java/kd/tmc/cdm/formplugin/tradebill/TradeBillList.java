/*
 * List plugin for draft trade bills (cdm_drafttradebill) that adds checks and follow-up steps
 * around list buttons and operations. afterDoOperation refreshes the list after selected
 * operations and, after a successful track-down, opens a tracking view of electronic receivable
 * deals made from the bill's drafts. beforeItemClick asks for confirmation before unaudit when
 * vouchers exist, and for the draw-bill button it may first open a modal to collect a finish date,
 * which closedCallBack saves before running drawbillsave. beforeDoOperation checks discount bills
 * on submit, and the confirm flag, shared with confirmCallBack, lets the re-invoked operation skip
 * these checks once.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 票据交易列表插件
 *
 */
public class TradeBillList extends AbstractTmcBillBaseList {

    private static Log logger = LogFactory.getLog(TradeBillList.class);

    //为 false 时跳过提交前的确认提示
    private boolean confirm = true;

    /**
     * Operation keys after which afterDoOperation refreshes the list, so changed bill states show
     * at once; adding a key here is enough to refresh after it.
     */
    private static final String[] needUpdateOpKeyArr = {"submitele", "drawbillsave", "canceldrawbill", "syncebstatus"};

    /**
     * Runs after every list operation: refreshes for the keys above, and for a successful
     * relationtrackdown builds the downstream tracking view from the bill's entry drafts.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // 刷新列表界面
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

        if ("relationtrackdown".equals(operateKey) && opResult.isSuccess()) {
            if (args.getOperationResult().getSuccessPkIds().size() > 0) {

                // Only the first successful primary key is traced, so with several bills selected
                // only one bill's downstream deals are shown.
                Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
                // Loads just the id, source id and each entry's draftbill reference, which is all
                // the trace needs.
                DynamicObject electronicSignDeal = TmcDataServiceHelper.loadSingle(pkValue, "cdm_drafttradebill", "id,sourceid,entrys.draftbill");
                List<Long> idList = new ArrayList<>(8);
                // When the bill cannot be loaded, idList stays empty and the "in" filter below
                // matches no deals.
                if (electronicSignDeal != null) {
                    DynamicObjectCollection entrys = electronicSignDeal.getDynamicObjectCollection("entrys");

                    for (DynamicObject dynamicObject : entrys) {
                        idList.add(dynamicObject.getDynamicObject("draftbill").getLong("id"));
                    }

                }

                // Receivable deals point back to the draft bill through sourceid, so deals are
                // found by matching sourceid to the collected draft ids.
                QFilter sourceIdFilter = new QFilter("sourceid", "in", idList);
                DynamicObject[] receivableBill = TmcDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid", new QFilter[]{sourceIdFilter});

                List<Long> ids = new ArrayList<>(8);

                for (DynamicObject dynamicObject : receivableBill) {
                    ids.add(Long.valueOf(dynamicObject.getLong("id")));
                }

                // When no deal is found the tuple list stays empty and showTrackParameter is still
                // called with that empty list.
                List<Tuple<String, List<Long>>> tuples = new ArrayList<>();
                if (!EmptyUtil.isEmpty(ids)) {
                    tuples.add(new Tuple("cdm_electronic_rec_deal", ids));
                }
                TmcBotpHelper.showTrackParameter(tuples, this.getView());

            }
        }

    }

    /**
     * Handles two toolbar buttons before their operations run: tblunaudit gets a voucher
     * confirmation and bar_drawbill gets status and finish-date checks; other keys pass through.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblunaudit": {
                // With no row selected only a tip is shown; the event is not cancelled here.
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                // 所选单据中已生成凭证的，反审核前需要确认
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                // Together with the next filter this selects only the chosen bills that already
                // have a voucher (isvoucher = "1").
                QFilter qFilter1 = new QFilter("id", "in", idsSet);
                QFilter qFilter2 = new QFilter("isvoucher", "=", "1");

                // A plain query is enough here since only bill numbers are read for the message.
                DynamicObjectCollection cdmPayBillList = QueryServiceHelper.query("cdm_drafttradebill", "id,isvoucher,billno", new QFilter[]{qFilter1, qFilter2});
                if (null != cdmPayBillList && cdmPayBillList.size() > 0) {
                    // Bill numbers go into a set, so duplicates collapse and the order in the
                    // message is not defined.
                    Set<String> filterIds = cdmPayBillList.stream().map((e) -> e.getString("billno")).collect(Collectors.toSet());
                    logger.info("isVoucher list is:" + filterIds);

                    // Empty delimiter: every number is followed by ";\r\n" itself, e.g. bills A
                    // and B give "A;\r\nB;\r\n".
                    StringJoiner msg = new StringJoiner("");
                    for (String idstr : filterIds) {
                        msg.add(idstr);
                        msg.add(";\r\n");
                    }
                    String billnoStr = msg.toString();
                    // Yes/No box; the answer comes back to confirmCallBack under this callback id,
                    // which invokes unaudit on Yes.
                    this.getView().showConfirm(String.format(ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "TradeBillList_2",
                                    "tmc-cdm-formplugin", new Object[0]), billnoStr), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK", this));
                    // Cancels this click so unaudit does not run now; it only runs through the Yes
                    // branch of confirmCallBack.
                    evt.setCancel(true);
                    break;
                }
                // No selected bill has a voucher, so the click goes on without a prompt.
                break;
            }
            case "bar_drawbill": {
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                /*
                  交易状态为成功的单据不允许确认完成；
                  背书交易中，非电子票、允许修改日期、成功回写且来源不是票据调拨的单据，需要先填写交易完成日期
                 */
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter qFilter1 = new QFilter("id", "in", idsSet);
                // Loads the full objects because company, drafttype and other references are read
                // below.
                DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source,draftbilltranstatus,billno", new QFilter[]{qFilter1});
                // willUpdateSet gathers the ids of bills that need a finish date; dateSet gathers
                // their distinct business dates for the modal.
                Set<Long> willUpdateSet = new HashSet<>();
                Set<Date> dateSet = new HashSet<>();
                for (DynamicObject cdmPayBill : cdmPayBillList) {
                    String draftbilltranstatus = cdmPayBill.getString("draftbilltranstatus");
                    // A bill whose trade status is "success" stops the whole click; the first such
                    // bill is named and the rest are not checked.
                    if (EmptyUtil.isNoEmpty(draftbilltranstatus) && "success".equals(draftbilltranstatus)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据 %s:票据交易状态为空或交易失败才允许确认完成"
                                , "TradeBillDrawBillValidator_9", "tmc-cdm-formplugin", new Object[0]), cdmPayBill.getString("billno")));
                        evt.setCancel(true);
                        return;
                    }
                    String tradetype = cdmPayBill.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        // The cdm app id and both parameters are looked up again for each endorse
                        // bill, per the bill's company.
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        // The parameter value is cast to boolean and unboxed, so it must come back
                        // as a Boolean.
                        boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, cdmPayBill.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean isElect = Objects.equals(cdmPayBill.getDynamicObject("drafttype").get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = cdmPayBill.getBoolean("electag");
                        boolean issucwriteback = (boolean) TmcParameterHelper.getAppParameter(appId, cdmPayBill.getDynamicObject("company").getLong("id"), "issucwriteback");
                        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(cdmPayBill.getString("source"));
                        // A bill needs a date unless it is both electronic medium and
                        // electag-marked; both parameters must be on and the source must not be
                        // cdm-draftallocate. E.g. electronic medium with electag false, both
                        // parameters true, another source: the bill qualifies.
                        if ((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate) {
                            willUpdateSet.add(cdmPayBill.getLong("id"));
                            dateSet.add(cdmPayBill.getDate("bizdate"));
                        }
                    }

                }

                // If any bill qualifies, drawbillsave is deferred to closedCallBack after the date
                // is saved; otherwise it runs now.
                if (EmptyUtil.isNoEmpty(willUpdateSet)) {
                    //需要交易完成日期，先弹窗填写，回调中保存日期后再执行出票
                    fillBizFinishDate(dateSet, willUpdateSet);
                    break;
                } else {
                    logger.info("willUpdateSet is null");
                    callDraftSave();
                    break;
                }
            }
            default:
                break;
        }

    }

    /**
     * 确认框回调：按回调标识执行反审核、提交或保存
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // confirm is set back to true on every callback first, so a No answer leaves the next
        // operation fully checked.
        super.confirmCallBack(messageBoxClosedEvent);
        confirm = true;
        // Yes on the voucher prompt runs unaudit, which the item click had cancelled.
        if ("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SUBMITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Cleared just before re-invoking submit so beforeDoOperation skips its discount
            // checks for this one call.
            confirm = false;
            this.getView().invokeOperation("submit");
        }
        if ("CONFIRM_SAVEDISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Same one-shot skip as submit, applied when the save callback id is answered Yes.
            confirm = false;
            this.getView().invokeOperation("save");
        }
    }


    /**
     * Opens the finish-date form as a modal whose close returns through closedCallBack under
     * "cdm_bizfinishdate_back".
     */
    private void fillBizFinishDate(final Set<Date> dateSet, Set<Long> willUpdateSet) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_bizfinishdate");
        para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
        // The business date is passed only when all qualifying bills share one, e.g. two bills on
        // the same date give one entry; two different dates pass nothing.
        if (EmptyUtil.isNoEmpty(dateSet) && dateSet.size() == 1) {
            List<Date> dateList = new ArrayList<>(dateSet);
            //业务日期唯一时传入弹窗
            para.setCustomParam("bizdate", dateList.get(0));
        }

        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }

    /**
     * Takes the date from the finish-date modal, writes it to the qualifying endorse bills, saves
     * them and then runs drawbillsave; other close actions are left to the parent.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
            // Returned data is cast to ParamMap; null means the modal closed without data and
            // nothing is saved or drawn.
            ParamMap dataMap = (ParamMap) returnData;
            if (dataMap != null) {
                IListView listview = (IListView) this.getView();
                // Bills are re-read from the current selection rather than from willUpdateSet, so
                // the conditions are checked again below.
                ListSelectedRowCollection selectedRows = listview.getSelectedRows();

                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter qFilter1 = new QFilter("id", "in", idsSet);
                DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source", new QFilter[]{qFilter1});
                // The modal returns its date under the key "finishdate".
                Date payDate = (Date) dataMap.get("finishdate");

                for (DynamicObject cdmBill : cdmPayBillList) {
                    String tradetype = cdmBill.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        boolean isAllowmodifydate = (boolean) TmcParameterHelper.getAppParameter(appId, cdmBill.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean isElect = Objects.equals(cdmBill.getDynamicObject("drafttype").get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = cdmBill.getBoolean("electag");
                        boolean issucwriteback = (boolean) TmcParameterHelper.getAppParameter(appId, cdmBill.getDynamicObject("company").getLong("id"), "issucwriteback");
                        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(cdmBill.getString("source"));
                        // Same test as in beforeItemClick; the two must stay in step or a date is
                        // set on different bills than the ones that asked for it.
                        if ((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate) {
                            cdmBill.set("bizfinishdate", payDate);
                        }
                    }
                }
                // The save runs in a new transaction opened by requiresNew and bounded by the
                // try-with-resources block.
                try (TXHandle tx = TX.requiresNew()) {
                    TmcDataServiceHelper.save(cdmPayBillList);
                }

            }
            // drawbillsave runs only after the dates have been saved, so the draw sees the finish
            // date.
            if (dataMap != null) {
                logger.info("list closedCallBack");
                callDraftSave();
            }
        }
    }

    /**
     * Runs drawbillsave on the list; on failure only the message is logged, and on success
     * afterDoOperation refreshes the list since this key is in the refresh set.
     */
    private void callDraftSave() {
        OperateOption op = OperateOption.create();
        OperationResult operationResult = this.getView().invokeOperation("drawbillsave", op);
        if (!operationResult.isSuccess()) {
            logger.info("list operationResult.getMessage:" + operationResult.getMessage());
            return;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // One-shot skip: a cleared flag is set back and this operation passes unchecked, e.g. the
        // submit re-invoked from confirmCallBack.
        if (!confirm) {
            confirm = true;
            return;
        }
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // Selected bills are loaded with the full entity type for every operation, though only
        // submit uses them below.
        Object[] pkArr = selectedRows.getPrimaryKeyValues();
        Set<Object> set = new HashSet<>();
        StringJoiner msg = new StringJoiner("");
        StringJoiner msgStr = new StringJoiner("");
        StringJoiner allMsg = new StringJoiner("");
        DynamicObject[] drafttradebills = BusinessDataServiceHelper.load(pkArr, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));

        // Only submit is checked; other operations pass unchanged.
        if ("submit".equals(opKey)) {

            /**
             * 1.获取有无交易合同号
             * 2.选择的票据是否是贴现票据
             * 3.判断为贴现单据后看是否有交易合同号，如果没有且银行类别为BC-0032，判断为电子,的是否维护交易合同号
             *
             */

            for (DynamicObject drafttradebill : drafttradebills) {
                // 是否是贴现票据
                if (isDiscountBill(drafttradebill)) {
                    // Companies of discount bills are collected so one query finds which of them
                    // have the direct-connection setting.
                    set.add(drafttradebill.getDynamicObject("company").getPkValue());
                }
            }

            // Company ids from that query; ids of the bills below are compared against this list.
            ArrayList<Long> inElecticdirconset = isInElecticdirconset(set.toArray());
            for (DynamicObject drafttradebill : drafttradebills) {
                // 是否有交易合同号
                String busicontractno = drafttradebill.getString("busicontractno");
                Long company = drafttradebill.getDynamicObject("company").getLong("id");
                DynamicObject draftType = drafttradebill.getDynamicObject("drafttype");
                // 贴现票据
                if (isDiscountBill(drafttradebill)) {
                    DynamicObject reBody = drafttradebill.getDynamicObject("recbody");
                    String number = null;
                    String billMedium = draftType.getString("billmedium");
                    if (!ObjectUtils.isEmpty(reBody)) {
                        DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bank_cate)) {
                            number = bank_cate.getString("number");
                        }
                    }
                    // Lists the bill when all hold: no contract number, receiving bank category
                    // "BC-0032", electronic medium and the company in the set found above.
                    if (StringUtils.isEmpty(busicontractno) && number != null && number.equals("BC-0032") && BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && inElecticdirconset.contains(company)) {
                        msg.add(drafttradebill.getString("billno"));
                        msg.add(";\r\n");
                    } else {
                        // 判断实付贴现利息和试算结果
                        boolean isNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(drafttradebill);
                        if (!isNeedConfirm) {
                            msgStr.add(drafttradebill.getString("billno"));
                            msgStr.add(";\r\n");
                        }
                    }
                }
            }

            String billnoStr = msg.toString();
            String billSaveStr = msgStr.toString();
            // Each non-empty list adds one sentence, so the box can carry both kinds of warning.
            if (billnoStr != null && billnoStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？", "TradeBillList_1",
                        "tmc-cdm-formplugin", new Object[0]), billnoStr));
            }
            if (billSaveStr != null && billSaveStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)实付贴现利息与贴现试算结果不一致，是否继续？", "TradeBillList_1_1",
                        "tmc-cdm-formplugin", new Object[0]), billSaveStr));
            }
            String allMsgStr = allMsg.toString();
            // Any warning cancels this submit and shows an OK/Cancel box; confirm is cleared, so
            // until confirmCallBack runs the next operation skips these checks.
            if (allMsgStr != null && allMsgStr.length() > 0) {
                this.getView().showConfirm(allMsgStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMITBILLTRADELIST_CALLBACK", this));
                confirm = false;
                args.setCancel(true);
            }
        }
    }

    //是否是贴现票据
    private boolean isDiscountBill(DynamicObject drafttradebill) {
        // A null trade type counts as not a discount.
        String tradtype = drafttradebill.getString("tradetype");
        return tradtype != null && tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue());
    }

    /**
     * 查询在电票直连设置中配置了该直连渠道的公司
     *
     * @param company 公司id集合
     * @return 已设置的公司id列表
     */
    private ArrayList<Long> isInElecticdirconset(Object[] company) {
        // Looks up electronic direct-connection settings for the given companies on one fixed
        // channel id and returns their company ids; a company with several rows appears several
        // times.
        List<Long> ishave = new ArrayList<>(8);
        QFilter orgFilter = new QFilter("company", "in", company);
        // The channel is matched by a fixed id, so only settings for that one channel count.
        orgFilter.and("directconnchannel", "=", 544782186595789012L);
        DynamicObject[] electricDirects = BusinessDataServiceHelper.load("cdm_electicdirconset", "defaultaccount,company", orgFilter.toArray());

        // With no matching settings the empty list is returned, so no bill goes into the
        // contract-number warning.
        if (electricDirects == null || electricDirects.length < 1) {
            return (ArrayList<Long>) ishave;
        }

        for (DynamicObject electricDirect : electricDirects) {
            ishave.add(electricDirect.getDynamicObject("company").getLong("id"));
        }

        // The cast holds because the list was built as an ArrayList.
        return (ArrayList<Long>) ishave;
    }
}
