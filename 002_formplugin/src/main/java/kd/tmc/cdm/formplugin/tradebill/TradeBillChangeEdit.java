/*
 * Backs the edit form of a bill-exchange document that holds drafts already exchanged
 * (havechange_entry) and drafts waiting to be exchanged (bechange_entry). On creation, header
 * fields are copied from the trade bill named by the id custom parameter, and waiting rows are
 * built from the needToChangeBills parameter. After binding, both entries get their draft amount
 * and sub-bill range columns refreshed from cdm_draftbillf7. Drafts join the exchanged entry
 * through the selectbill operation, whose list form returns its rows in closedCallBack. New
 * selections, draft or amount edits and row deletions in that entry rerun sumDraftAmtAndCount, so
 * the header total and count track the rows.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.abstracts.tradebill.DraftTradeFactory;
import kd.tmc.cdm.business.abstracts.tradebill.EndorseDraftTrade;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.property.TradeBillChangeProp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.StringUtils;

public class TradeBillChangeEdit extends AbstractTmcBillEdit {

    /**
     * Lower bound of one cent for an exchanged amount typed into billamt; validateSplitAmount
     * pairs it with the draft's face amount as the upper bound.
     */
    private static final BigDecimal SPLIT_AMOUNT = new BigDecimal("0.01");

    /**
     * Hooks the draftbill picker before it opens, so it shows a captioned, multi-select list
     * limited by the same filters selectBill uses, which come from the current tradetype.
     */
    protected void initControlEvi() {
        BasedataEdit draftBillF7 = getControl("draftbill");
        draftBillF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("收票登记", "TradeBillTplEdit_5",
                    "tmc-cdm-formplugin", new Object[0]));
            showParameter.setMultiSelect(true);
            showParameter.getListFilterParameter().setQFilters(getDraftQFilters());
        });


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Each time data is bound, copies the draft amount and sub-bill range of each row's draft
        // into display columns of both entries.
        handleTradeBillChangeDataForDetails();
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理交易数据和待背书的数据
        handleTradeBillChangeData();

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only selectbill is handled here; it opens the draft list, and the chosen rows come back
        // later in closedCallBack under the same action id.
        switch (operateKey) {
            case "selectbill":
                selectBill();
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "selectbill":
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                // An empty selection leaves the entry untouched.
                if (EmptyUtil.isEmpty(rows)) {
                    return;
                }
                // The chosen drafts' primary keys become new havechange_entry rows, then the total
                // and count are recomputed over the whole entry, earlier rows included.
                batchFillHaveChangeBillEntry(rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
                sumDraftAmtAndCount("havechange_entry");
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change record is read, so the row index and old value refer to the first
        // affected row when several change at once.
        ChangeData[] valSet = e.getChangeSet();
        Object propValue = valSet[0].getNewValue();
        Object oldValue = valSet[0].getOldValue();
        int rowIndex = valSet[0].getRowIndex();
        switch (propName) {
            case "billamt":
                DynamicObject draftBill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
                // An amount cannot be checked without its draft, because the draft's amount is the
                // upper limit, so the edit only raises a notification.
                if (EmptyUtil.isEmpty(draftBill)) {
                    this.getView().showErrorNotification(new CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }

                // 重置换票金额为 0.01 ~ 流入票金额
                boolean result = validateSplitAmount(draftBill, oldValue, propValue, rowIndex);
                // A rejected amount has already been set back to its old value, so the totals are
                // left as they were.
                if (result) {
                    return;
                }

                sumDraftAmtAndCount("havechange_entry");
                break;
            case "draftbill":
                // Setting or clearing a draft changes which rows count, since rows with no draft
                // are skipped by the sum.
                sumDraftAmtAndCount("havechange_entry");
                break;
            default:
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String key = e.getEntryProp().getName();
        switch (key) {
            // Only deletions in the exchanged entry trigger a recount; in this class,
            // bechange_entry totals are computed only when the form is created.
            case "havechange_entry":
                sumDraftAmtAndCount("havechange_entry");
                break;
            default:
        }
    }


    /**
     * @description: 校验可拆分票包换票流出最低1分钱
     * @param draftBill
     * @param oldValue
     * @param newValue
     * @param rowIndex
     * @return: boolean
     */

    private boolean validateSplitAmount(DynamicObject draftBill, Object oldValue, Object newValue, int rowIndex) {
        // Accepts an amount from 0.01 up to the draft's amount, both ends inclusive, and returns
        // true when it rejected the value. For a draft of 100.00, entries of 100.00 or 0.01 pass,
        // while 0.005 fails the lower check and 150 fails the upper one. In each failing case, the
        // message shows 100.00 as the limit, and the row's billamt is set back to oldValue.
        BigDecimal billAmount = draftBill.getBigDecimal("amount");
        boolean reset = false;
        if (EmptyUtil.isNoEmpty(newValue)) {
            BigDecimal splitAmt = (BigDecimal) newValue;
            if (SPLIT_AMOUNT.compareTo(splitAmt) > 0 || billAmount.compareTo(splitAmt) < 0) {
                reset = true;
            }
        } else {
            // A cleared amount counts as out of range.
            reset = true;
        }
        if (reset) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。",
                    "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), billAmount));
            this.getModel().setValue("billamt", oldValue, rowIndex);
        }
        return reset;
    }

    /**
     * 刷新已换票和待换票分录的票据明细
     *
     */
    private void handleTradeBillChangeDataForDetails() {
        // 交易单据ID
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long pkValue = (Long) customParams.get("id");
        // Returns when an id is present, so this refresh runs only for forms opened without a
        // trade-bill id, the reverse of the guard in handleTradeBillData.
        if (EmptyUtil.isNoEmpty(pkValue)) {
            return;
        }

        // 已换票汇总信息
        DynamicObjectCollection haveChangeEntries = this.getModel().getEntryEntity("havechange_entry");
        // 待换票汇总信息
        DynamicObjectCollection beChangeEntries = this.getModel().getEntryEntity("bechange_entry");

        // Draft ids from both entries go into one list so a single query serves them. Rows without
        // a draft add nothing, and a draft in both entries is fetched once, since the in filter
        // matches each record once.
        List<Long> draftBillIds = new ArrayList<>(beChangeEntries.size() + haveChangeEntries.size());
        draftBillIds.addAll(haveChangeEntries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill"))).map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList()));
        draftBillIds.addAll(beChangeEntries.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("b_draftbill"))).map(e -> e.getDynamicObject("b_draftbill").getLong("id")).collect(Collectors.toList()));

        DynamicObjectCollection draftList = QueryServiceHelper.query("cdm_draftbillf7",
                "id,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
                new QFilter[]{new QFilter("id", "in", draftBillIds)});
        // Starts as an empty map, so when the query finds nothing each row is simply skipped.
        Map<Long, DynamicObject> draftMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(draftList)) {
            draftMap = draftList.stream().collect(Collectors.toMap(d -> d.getLong("id"), x -> x));
        }
        // Only the display copies are written; each row's draftbill and billamt stay as stored.
        for (DynamicObject e : haveChangeEntries) {
            DynamicObject draft = EmptyUtil.isEmpty(e.getDynamicObject("draftbill")) ? null : draftMap.get(e.getDynamicObject("draftbill").getLong("id"));
            if (EmptyUtil.isEmpty(draft)) {
                continue;
            }
            e.set("billamountfield", draft.getBigDecimal("amount"));
            e.set("subbillrangefield", draft.getString("subbillrange"));
            e.set("subbillquantityfield", draft.getLong("subbillquantity"));
            e.set("subbillstartflagfield", draft.getLong("subbillstartflag"));
            e.set("subbillendflagfield", draft.getLong("subbillendflag"));
        }

        for (DynamicObject e : beChangeEntries) {

            DynamicObject draft = EmptyUtil.isEmpty(e.getDynamicObject("b_draftbill")) ? null : draftMap.get(e.getDynamicObject("b_draftbill").getLong("id"));
            if (EmptyUtil.isEmpty(draft)) {
                continue;
            }
            e.set("b_billamountfield", draft.getBigDecimal("amount"));
            e.set("b_subbillrangefield", draft.getString("subbillrange"));
            e.set("b_subbillquantityfield", draft.getLong("subbillquantity"));
            e.set("b_subbillstartflagfield", draft.getLong("subbillstartflag"));
            e.set("b_subbillendflagfield", draft.getLong("subbillendflag"));
        }

        // The rows were changed with set on their data objects, so both grids are refreshed to
        // show the new values.
        this.getView().updateView("havechange_entry");
        this.getView().updateView("bechange_entry");
    }


    /**
     * @description: 将需要进行换票(背书)的单据生成单据明细
     * @param needToChangeBillMap 票据id对应的换票数据
     * @return: void
     */
    private void batchFillBeChangeBillEntry(Map<Object, Map<String, Object>> needToChangeBillMap) {
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        // Map keys may be any object whose text is a long number; they are parsed to Long for the
        // query and again to match each loaded draft back to its entry.
        List<Long> draftListIds = needToChangeBillMap.keySet().stream().map(k -> Long.parseLong(k.toString())).collect(Collectors.toList());
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7",
                "id,amount,draftbilltype,draftbillstatus,eledraftstatus,issplit,eledraftstatusnew,availableamount,subbillrange,subbillquantity,subbillstartflag,subbillendflag",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        // Columns are declared in the order in which each addRow below supplies its values. Adding
        // or moving a field here needs the same change to the addRow argument list.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("b_draftbill");
        vs.addField("b_billamt");
        vs.addField("b_billamountfield");
        vs.addField("b_subbillrangefield");
        vs.addField("b_subbillquantityfield");
        vs.addField("b_subbillstartflagfield");
        vs.addField("b_subbillendflagfield");
        vs.addField("b_oldstatus");
        vs.addField("b_billoldelestatus");
        vs.addField("b_billlogid");
        vs.addField("b_tradeentryid");
        Arrays.stream(drafts).filter(Objects::nonNull).forEach(draft -> {
            boolean isSplitAndEleBill = isSplitAndEleBill(draft);
            // For split electronic drafts, the prior electronic status comes from
            // eledraftstatusnew; for all others, it comes from eledraftstatus.
            String billEleOldStatus = isSplitAndEleBill ? draft.getString("eledraftstatusnew") : draft.getString("eledraftstatus");
            BigDecimal draftAmount = draft.getBigDecimal("amount");
            String subRange = draft.getString("subbillrange");
            long quantity = draft.getLong("subbillquantity");
            long startFlag = draft.getLong("subbillstartflag");
            long endFlag = draft.getLong("subbillendflag");

            // Finds this draft's values by comparing parsed keys one entry at a time. The value
            // map carries billlogid, billamt and tradeEntryId.
            Map<String, Object> dataMap = needToChangeBillMap.entrySet().stream()
                    .filter(en -> Long.parseLong(en.getKey().toString()) == draft.getLong("id"))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            // A missing billlogid or tradeEntryId becomes 0 and a missing billamt becomes zero, so
            // the row is still created.
            Long logId = Long.parseLong(dataMap.getOrDefault("billlogid", 0L).toString());
            BigDecimal billamt = (BigDecimal) dataMap.getOrDefault("billamt", BigDecimal.ZERO);
            Long tradeEntryId = Long.parseLong(dataMap.getOrDefault("tradeEntryId", 0L).toString());


            // b_billamt takes the amount passed in through the map, while b_billamountfield holds
            // the draft's full amount.
            vs.addRow(draft.getPkValue(),
                    billamt,
                    draftAmount,
                    subRange,
                    quantity,
                    startFlag,
                    endFlag,
                    draft.getString("draftbillstatus"),
                    billEleOldStatus,
                    logId,
                    tradeEntryId
            );
        });
        // Appends one row per loaded draft; ids with no record in cdm_draftbillf7 produce no row.
        model.batchCreateNewEntryRow("bechange_entry", vs);

    }

    /**
     * @description: 增加已经换票
     * @param draftListIds 流入票据list
     * @return: void
     */
    private void batchFillHaveChangeBillEntry(List<Object> draftListIds) {
        // 填充已换票entry
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        // Loads the chosen drafts with the same field list as the waiting entry, so both entries
        // carry the same kind of detail.
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7",
                "id,amount,draftbilltype,draftbillstatus,eledraftstatus,issplit,eledraftstatusnew,availableamount,subbillrange,subbillquantity,subbillstartflag,subbillendflag",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbill");
        vs.addField("billamt");
        vs.addField("billamountfield");
        vs.addField("subbillrangefield");
        vs.addField("subbillquantityfield");
        vs.addField("subbillstartflagfield");
        vs.addField("subbillendflagfield");
        vs.addField("oldstatus");
        vs.addField("billoldelestatus");
        Arrays.stream(drafts).filter(Objects::nonNull).forEach(draft -> {
            boolean isSplitAndEleBill = isSplitAndEleBill(draft);
            String billEleOldStatus = isSplitAndEleBill ? draft.getString("eledraftstatusnew") : draft.getString("eledraftstatus");
            // The exchanged amount starts at the draft's available amount rather than its face
            // amount. The user may change it later within 0.01 and the face amount, as
            // validateSplitAmount checks.
            BigDecimal transAmount = draft.getBigDecimal("availableamount");
            BigDecimal draftAmount = draft.getBigDecimal("amount");
            String subRange = draft.getString("subbillrange");
            long quantity = draft.getLong("subbillquantity");
            long startFlag = draft.getLong("subbillstartflag");
            long endFlag = draft.getLong("subbillendflag");


            // Values follow the nine fields declared above, in that order.
            vs.addRow(draft.getPkValue(),
                    transAmount,
                    draftAmount,
                    subRange,
                    quantity,
                    startFlag,
                    endFlag,
                    draft.getString("draftbillstatus"),
                    billEleOldStatus);
        });
        model.batchCreateNewEntryRow("havechange_entry", vs);
    }

    private boolean isSplitAndEleBill(DynamicObject draftBill) {
        // True only when the draft has issplit set and the form's drafttype has the electronic
        // billmedium; with no drafttype chosen, the result is false.
        DynamicObject draftType = (DynamicObject) this.getModel().getValue("drafttype");
        return draftBill.getBoolean("issplit") && EmptyUtil.isNoEmpty(draftType)
                && StringUtils.equals(draftType.getString("billmedium"), BillMediumEnum.ELECTRIC.getValue());
    }

    /**
     * 汇总分录的票据金额和张数
     */
    private void sumDraftAmtAndCount(String entryKey) {
        // Any key other than havechange_entry is treated as bechange_entry and uses the b_
        // prefixed fields.
        boolean isHaveChange = StringUtils.equals("havechange_entry", entryKey);
        String draftBillKey = isHaveChange ? "draftbill" : "b_draftbill";
        String billamtKey = isHaveChange ? "billamt" : "b_billamt";

        DynamicObject tradeChangeBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryList = tradeChangeBill.getDynamicObjectCollection(entryKey);
        // Rows without a draft are skipped in both the sum and the count. For rows of 30.00, 20.00
        // and one with no draft, the total is 50.00 and the count is 2.
        BigDecimal amount = entryList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject(draftBillKey)))
                .map(o -> o.getBigDecimal(billamtKey))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        int count = entryList.stream().filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject(draftBillKey)))
                .toArray().length;

        // The header fields are chosen by the same flag, so the exchanged and waiting totals never
        // overwrite each other.
        this.getModel().setValue(isHaveChange ? "havechangeamount" : "bechangeamount", amount);
        this.getModel().setValue(isHaveChange ? "havechangecount" : "bechangecount", count);
    }

    private void selectBill() {
        // Opens the cdm_draftbillf7 list with the current tradetype as a custom parameter and the
        // filters from getDraftQFilters, matching the draftbill picker.
        ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
        param.setShowTitle(false);
        param.setCustomParam("tradetype", this.getModel().getValue("tradetype"));
        param.setCaption(ResManager.loadKDString("收票登记", "TradeBillTplEdit_5",
                "tmc-cdm-formplugin", new Object[0]));
        param.getListFilterParameter().setQFilters(getDraftQFilters());
        param.setMultiSelect(true);
        // The selectbill action id routes the returned rows to closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, "selectbill"));
        this.getView().showForm(param);
    }


    private void handleTradeBillChangeData() {
        // Header values are set before the waiting rows are built, so isSplitAndEleBill sees the
        // drafttype copied from the trade bill.
        handleTradeBillData();
        handleBeChangeBillData();
    }

    private void handleTradeBillData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long pkValue = (Long) customParams.get("id");
        // A new form with no id keeps its defaults, and nothing is loaded.
        if (EmptyUtil.isEmpty(pkValue)) {
            return;
        }
        // 填充单据信息
        DynamicObject tradeBill = BusinessDataServiceHelper.loadSingle(pkValue, "cdm_drafttradebill", String.join(",", TradeBillChangeProp.TRADE_BILL_SELECT_PROPERTIES));
        IBillModel model = (IBillModel) this.getModel();
        model.setValue("tradetype", tradeBill.get("tradetype"));
        model.setValue("tradebillno", tradeBill.get("billno"));
        model.setValue("company",tradeBill.get("company"));
        model.setValue("drafttype", tradeBill.get("drafttype"));
        model.setValue("currency",tradeBill.get("currency"));
        model.setValue("sourcebillid", pkValue);
    }

    private void handleBeChangeBillData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each entry maps a draft id to that draft's billlogid, billamt and tradeEntryId values,
        // as read by batchFillBeChangeBillEntry.
        Map<Object, Map<String, Object>> needToChangeBillMap = (Map<Object, Map<String, Object>>) customParams.get("needToChangeBills");
        if (EmptyUtil.isEmpty(needToChangeBillMap)) {
            return;
        }
        // 填充待换票的信息
        batchFillBeChangeBillEntry(needToChangeBillMap);
        // 填充票据张数票据总金额信息
        sumDraftAmtAndCount("bechange_entry");
    }

    /**
     * @description: 票据选择的过滤条件
     * @return: java.util.List<kd.bos.orm.query.QFilter>
     */
    private List<QFilter> getDraftQFilters() {
        // Returns null when tradetype matches no enum value or the factory gives no handler.
        // Otherwise the handler, cast to EndorseDraftTrade, builds the filters from the current
        // model.
        DraftTradeTypeEnum type = DraftTradeTypeEnum.getByValue((String) this.getModel().getValue("tradetype"));
        if (EmptyUtil.isEmpty(type)) {
            return null;
        }
        EndorseDraftTrade endorseDraftTrade = (EndorseDraftTrade) DraftTradeFactory.getDraftTrade(type);
        if (EmptyUtil.isEmpty(endorseDraftTrade)) {
            return null;
        }
        return endorseDraftTrade.getDraftChangeBillQFilters(this.getModel());
    }

}
