/*
 * Edit-form plugin for a draft trade bill that guards and launches the draft-change flow. Before
 * any operation in RELOAD_OP_KEYS on an endorse-type bill, beforeDoOperation uses haveBillIsChange
 * to compare the page's changed entries with the stored bill, and cancels if they differ. For
 * changedraft it also refuses repaid, reject-refunded or draft-allocation-sourced bills. After
 * changedraft, afterDoOperation gathers the failing entries, stops if any of their drafts is
 * already in change, and opens cdm_draftbillchange in a new main tab. After a successful
 * querychangerecord it lists change records matched by this bill's number.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * <p>
 * 票据交易单换票编辑界面
 *
 */
public class TradeBillChangeDraftEdit extends AbstractTmcBillEdit {

    /**
     * Operations on an endorse bill that first require the page data to still match the stored
     * bill; changedraft also goes through its own extra checks below.
     */
    private static final String[] RELOAD_OP_KEYS = {"submit", "audit", "unaudit", "submitele", "drawbillsave", "canceldrawbill", "repay", "syncebstatus", "rejectrefund", "changedraft"};

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject data = getModel().getDataEntity(true);
        //背书交易才校验是否有票据变更
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(data.getString("tradetype")) && Arrays.asList(RELOAD_OP_KEYS).contains(operateKey)) {
            // A stale page is rejected before anything else, and the return skips the changedraft
            // checks because the operation is already cancelled.
            if (haveBillIsChange()) {
                getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。", "TradeBillChangeDraftEdit_2", "tmc-cdm-formplugin"));
                args.setCancel(true);
                return;
            }
            if ("changedraft".equals(operateKey)) {
                //校验是否是拒收退票，或者失败重付据
                if (isRepayOrRejectRefund(data)) {
                    getView().showTipNotification(ResManager.loadKDString("已经失败重付或拒收退票的单据不支持换票操作。", "TradeBillChangeDraftEdit_3", "tmc-cdm-formplugin"));
                    args.setCancel(true);
                } else if (isFromDraftAllocate(data)) {
                    getView().showTipNotification(ResManager.loadKDString("来源是票据调度的单据不支持换票操作。", "TradeBillChangeDraftEdit_6", "tmc-cdm-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        DynamicObject data = getModel().getDataEntity(true);
        if ("changedraft".equals(operateKey)) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            // Only entries whose transstatus is failing are candidates for a change; if there are
            // none, the user is told there is nothing to change.
            List<DynamicObject> tranFailEntries = entries.stream().filter(e -> "failing".equals(e.getString("transtatus"))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(tranFailEntries)) {
                getView().showTipNotification(ResManager.loadKDString("没有可换票据。", "TradeBillChangeDraftEdit_5", "tmc-cdm-formplugin"));
                return;
            }
            // Draft ids, not entry ids, are what haveBillDoingChange compares against the stored
            // bill's in-change flags.
            List<Object> transFailIdList = tranFailEntries.stream().map(e -> e.getDynamicObject("draftbill").getPkValue()).collect(Collectors.toList());

            if(haveBillDoingChange(transFailIdList)){
                getView().showTipNotification(ResManager.loadKDString("所选票据正在换票，请完成换票后再操作。", "TradeBillChangeDraftEdit_1", "tmc-cdm-formplugin"));
                return;
            }
            // Keyed by draft id, each value carries the entry's billlogid, billamt and its own
            // entry id as tradeEntryId. If two failing entries point at the same draft, only the
            // last one's data is kept.
            Map<Object, Map<String, Object>> needToChangeBillMap = new HashMap<>(16);
            tranFailEntries.forEach(entry -> {
                Map<String, Object> dataMap = new HashMap<>(8);
                Object pkValue1 = entry.getDynamicObject("draftbill").getPkValue();
                dataMap.put("billlogid", entry.get("billlogid"));
                dataMap.put("billamt", entry.get("billamt"));
                dataMap.put("tradeEntryId", entry.getPkValue());
                needToChangeBillMap.put(pkValue1, dataMap);
            });

            Map<String, Object> param = new HashMap<>();
            Map<String, Object> customParam = new HashMap<>();
            // The bill id is read from the model as text and parsed, so the change form receives
            // it as a Long alongside the needToChangeBills map.
            Long pkValue = Long.parseLong(getModel().getValue("id").toString());
            customParam.put("id", pkValue);
            customParam.put("needToChangeBills", needToChangeBillMap);
            param.put("customParam", customParam);
            param.put("formId", "cdm_draftbillchange");
            param.put("showType", ShowType.MainNewTabPage);
            CdmCommonHelper.showWebBill(param, this);
        }
        if ("querychangerecord".equals(operateKey)) {
            // The list opens only if at least one cdm_draftbillchange record has tradebillno equal
            // to this bill's number, and the same filter restricts the rows shown.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            String tradeBillNo = data.getString("billno");
            QFilter qFilter = new QFilter("tradebillno", "=", tradeBillNo);
            if (EmptyUtil.isNoEmpty(tradeBillNo) && QueryServiceHelper.exists("cdm_draftbillchange", new QFilter[]{qFilter})) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillFormId("cdm_draftbillchange");
                List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
                qFiltersCol.add(qFilter);
                getView().showForm(showParameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("本单据暂无换票记录。", "TradeBillChangeDraftEdit_4", "tmc-cdm-formplugin"));
            }
        }
    }

    /**
     * True when the bill is flagged either as repaid after failure or as refunded after rejection;
     * either one blocks changedraft.
     */
    private boolean isRepayOrRejectRefund(DynamicObject tradeBill) {
        boolean isRepay = tradeBill.getBoolean("isrepay");
        boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
        return isRepay || isRejectRefund;
    }

    /**
     *  选中票据中有处于换票中的票据即算正在换票
     * @param selectBillIds 本次换票选中的票据id集合
     * @return  本次换票的单据有的正在换票，不能进行换票操作
     */
    private boolean haveBillDoingChange(List<Object> selectBillIds){
        // Reads the stored bill rather than the page, so isinchange flags saved after the page
        // loaded are still seen.
        DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "cdm_drafttradebill");
        DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            // Example: with selected drafts [A, B], a stored entry for B with isinchange true
            // returns true at once.
            if(entry.getBoolean("isinchange") && selectBillIds.contains(entry.getDynamicObject("draftbill").getPkValue())){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares drafts on changed entries (changeflag true) between the stored bill and the page by
     * draft id. A bill not yet loaded from the database is never reported as changed.
     */
    private boolean  haveBillIsChange(){
        DynamicObject data = getModel().getDataEntity(true);
        if(!data.getDataEntityState().getFromDatabase()){
            return false;
        }
        DynamicObject tradeBillDB = TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "cdm_drafttradebill");
        DynamicObjectCollection entriesDB = tradeBillDB.getDynamicObjectCollection("entrys");
        //数据库最新票据数据集合  changeFlag 为1的为换过票的票据 以便判断数据库中的票据和保存的时候道德票据不一样
        Map<Long, DynamicObject> isChangeBillIdToBillMapDB = entriesDB.stream().filter(entry -> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));
        // With no changed entries stored, nothing can have diverged, whatever the page holds.
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMapDB) || isChangeBillIdToBillMapDB.size() == 0) {
            return false;
        }
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
        //页面查出来的票据  changeFlag 为1的为换过票的票据 以便判断数据库中的票据和保存的时候道德票据不一样
        Map<Long, DynamicObject> isChangeBillIdToBillMap = entries.stream().filter(entry -> entry.getBoolean("changeflag")).collect(Collectors.toMap(e -> e.getDynamicObject("draftbill").getLong("id"), x -> x));
        if (EmptyUtil.isEmpty(isChangeBillIdToBillMap) || isChangeBillIdToBillMap.size() == 0) {
            // Storage has changed entries but the page has none, so the page predates a change.
            return true;
        } else  {
            //判断当前页面保存的票据和数据库中的票据是否一模一样
            for (Long billId : isChangeBillIdToBillMap.keySet()) {
                // Every changed draft on the page must also be changed in storage; together with
                // the size check below, the two id sets must be equal. Example: page {1,2} and
                // stored {1,2,3} pass this loop but fail on size 2 versus 3.
                if(!isChangeBillIdToBillMapDB.containsKey(billId)){
                    return  true;
                }
            }

            //一样的换票票据  数据改变了，判断换票的数量改变了，票不变
            if(isChangeBillIdToBillMapDB.size() != isChangeBillIdToBillMap.size()){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the bill's source field against the draft-allocation source value; such bills cannot
     * be changed.
     */
    private boolean isFromDraftAllocate(DynamicObject data) {
        return StringUtils.equals(SourceEnum.CDM_DRAFT_ALLOCATE.getValue(), data.getString("source"));
    }
}
