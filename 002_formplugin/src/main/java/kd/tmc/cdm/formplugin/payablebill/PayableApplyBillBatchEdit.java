/*
 * Drives the edit form of a batch bill-issuing application whose entry rows each describe one
 * draft, reacting to form lifecycle events, toolbar items, operations, field changes and pop-up
 * callbacks. The draft bill type's settlement type and medium decide which fields are shown and
 * mandatory. The "credit" and "guarantee" parts of the billing type decide how each row's amount
 * splits into credit usage and surety, and header totals are re-summed over rows not marked
 * invalid. F7 listeners filter pick lists and register callback ids that closedCallBack dispatches
 * on. The skip flag and page-cache keys carry state from a programmatic setValue or a confirm
 * dialog to the events it triggers.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 开票申请单-批量单据 编辑界面插件
 */
public class PayableApplyBillBatchEdit extends AbstractTmcBillEdit {

    /**
     * Shared logger for the entry-import payload and for the drawer-bank lookups in
     * draweraccountChange.
     */
    private static final Log logger = LogFactory.getLog(PayableApplyBillBatchEdit.class);

    /**
     * Key of the entry grid whose rows are the individual drafts; every row-indexed setValue and
     * every re-summed total in this class refers to it.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * While true, the next propertyChanged for payeetype, receiver, amount, amounttotal or
     * entry_suretyamount returns at once and resets the flag. It is set just before a programmatic
     * setValue so that write does not re-run its own validation or recalculation.
     */
    private boolean skip = false;

    /**
     * Fills defaults for a new bill: the current row's expiry date, the company's base currency,
     * every row's drawer name, the default draft number, a mandatory receiver, the accepter
     * account chosen by settlement type, and acceptance dates.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a Boolean true in IGNORE_RELOADDATAMODEL skips all defaults; a missing variable
        // lets them run.
        Object obj = this.getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != obj && (boolean) obj) {
            return;
        }
        // Derives the current row's expiry date from the draft type's default term and the issue
        // date, but only if the row has none or a later one.
        issuedateChange();
        // The base currency and the drawer names both come from the header company, so both steps
        // are skipped when it is empty.
        DynamicObject companyDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("company");
        if (!EmptyUtil.isEmpty(companyDO)) {
            // The currency is only overwritten when the helper finds a base currency for the
            // company's id.
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }
            DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Every existing row gets the company name as its drawer name, not only the current
            // row.
            for (int i = 0; i < collection.size(); i++) {
                this.getModel().setValue("drawername", companyDO.getString("name"), i);
            }
        }
        //设置默认的单号
        getDefaultDraftNo();
        ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);
        // 根据结算方式判断 ：如果是银行承兑，同承兑人开户银行默认该单位在本系统维护的账户
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        // Without a draft bill type the accepter account and acceptance-date handling are skipped
        // entirely.
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            // For bank acceptance the accepter account is first set to "0" and then to the
            // accepting financial organisation object. Business acceptance uses the accepter
            // company object instead, and other settlement types leave the field untouched.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                this.getModel().setValue("accepteraccount", "0");
                DynamicObject accepterfinorg = (DynamicObject) this.getModel().getValue("accepterfinorg");
                this.getModel().setValue("accepteraccount", accepterfinorg);
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                // 商业承兑  ：承兑人账号为 付方企业的账户
                DynamicObject acceptercompany = (DynamicObject) this.getModel().getValue("acceptercompany");
                this.getModel().setValue("accepteraccount", acceptercompany);
            }
            // For business or bank acceptance this also copies each row's issue date into its
            // acceptance date; other types hide the acceptance date.
            setAcceptDateMust(draftBillType);
        }
    }

    /**
     * 设置默认保证金数据
     */
    private void setDefaultSuretyMoney() {
        // Reads iseditsuretyamount and either lets users type surety per row, hiding and clearing
        // the header surety, or locks the row surety and shows a header surety computed from the
        // total. Example: amounttotal 50000 and promisrate 30 give 50000 × 0.3 = 15000.
        boolean isEditSuretyAmount = (boolean) getModel().getValue("iseditsuretyamount");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (isEditSuretyAmount) { // 保证金金额可编辑
            for (int i = 0; i < entrys.size(); i++) {
                getView().setEnable(true, i, new String[]{"entry_suretyamount"});
            }
            getView().setVisible(false, new String[]{"suretymoney"});
            // Clearing suretymoney stops a stale header figure from surviving once surety is
            // entered per row.
            getModel().setValue("suretymoney", null);
        } else {
            for (int i = 0; i < entrys.size(); i++) {
                getView().setEnable(false, i, new String[]{"entry_suretyamount"});
            }
            BigDecimal promisRate = (BigDecimal) getModel().getValue("promisrate");
            BigDecimal amountTotal = (BigDecimal) getModel().getValue("amounttotal");
            // Both promisrate and amounttotal must hold values, since they are used without a null
            // check. Dividing the rate by 100 is exact, so 12.5 becomes 0.125 with no rounding.
            BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
            getView().setVisible(true, new String[]{"suretymoney"});
            getModel().setValue("suretymoney", suretyMoney);
        }
    }

    /**
     * After data is bound, sets acceptance-date visibility and applies the draft type's field
     * layout without changing any values. It reloads the real credit usage when a credit limit is
     * chosen, and fills surety defaults only when the bill is opened as new.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAcceptDate();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        // The visibility-only variant is used so that binding a saved bill does not reset its
        // expiry date or drawer company, as draftbilltypeChange would.
        draftbilltypeChangeNew(draftbilltype);
        Object creditlimit = this.getModel().getValue("creditlimit");
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            // The bill's own id is the value that credit-usage records hold as their source bill
            // id.
            long billId = this.getModel().getDataEntity().getLong("id");
            loadCreditUse(billId);
        }
        // 新增状态时，设置金额根据保证金比例设置的保证金信息
        if (BillOperationStatus.ADDNEW.equals(((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus())) {
            // Only new bills get computed surety defaults and the matching row lock; opened bills
            // keep their stored figures.
            setDefaultSuretyMoney();
        }
    }

    /** 根据来源单据ID取未释放的授信占用记录，带出授信实际币别和实际占用额度 */
    private void loadCreditUse(Long sourceBillId) {
        // Loads the cfm_credituse records of this bill that are not yet released (isrelease "0")
        // and copies one record's currency and real amount into the credit currency and
        // amount-of-credit fields. If none is found, the fields keep their values; a null id
        // returns at once.
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt", new QFilter[]{source_qFilter, isrele_qFilter});
        if (EmptyUtil.isNoEmpty(creditUses)) {
            // Only the first matching record is used, even if several are unreleased.
            DynamicObject creditUs = creditUses[0];
            Long currency = creditUs.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUs.getBigDecimal("realamt");
            // 授信实际占用额度的币别
            this.getModel().setValue("creditcurrency", currency);
            // 授信实际占用额度汇总
            this.getModel().setValue("amountofcredit", realamt);
        }
    }

    /**
     * Shows acceptdate only for business or bank acceptance types. When no draft type is set, the
     * current visibility is left as it is.
     */
    private void setAcceptDate(){
        DynamicObject draftBillType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (!EmptyUtil.isEmpty(draftBillType)){
            String settlementType = draftBillType.getString("settlementtype");
            if ((!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) && (!StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()))) {
                getView().setVisible(false, new String[]{"acceptdate"});
            } else {
                getView().setVisible(true, new String[]{"acceptdate"});
            }
        }
    }

    /**
     * Uses the same visibility rule as setAcceptDate. For business or bank acceptance it also
     * overwrites each row's acceptance date with that row's issue date. The acceptance date stays
     * optional in either branch.
     */
    private void setAcceptDateMust(DynamicObject draftBillType) {
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if ((!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) && (!StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()))) {
                getView().setVisible(false, new String[]{"acceptdate"});
                // 非商业/银行承兑不显示承兑日期
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
            } else {
                getView().setVisible(true, new String[]{"acceptdate"});
                // 商业/银行承兑则设置承兑日期为非必录
                ((DateEdit) this.getView().getControl("acceptdate")).setMustInput(false);
                // With no entry rows, no dates are copied.
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (!EmptyUtil.isEmpty(entrys)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        Date issueDate = (Date)this.getModel().getValue("issuedate", i);
                        this.getModel().setValue("acceptdate", issueDate, i);
                    }
                }
            }
        }
    }

    /**
     * For a discarded bill, hides delete, save, submit, audit, submitdraft, track, print and
     * refresh, so none of these can be started from the toolbar.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null status is read as an empty string so the comparison cannot throw.
        String billstatus = (this.getModel().getValue("billstatus") == null) ? "" : this.getModel().getValue("billstatus").toString();
        if (StringUtils.equals(billstatus, BillStatusEnum.DISCARD.getValue())){
            this.getView().setVisible(false, new String[]{"bar_del","bar_save","bar_submit","bar_audit","submitdraft","bar_track","bar_print","bar_refresh"});
        }
    }

    /**
     * 新增行、作废行、删除行后处理分录字段及合计
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Post-processes entry operations. newentry fills defaults on the new row, invalidnetry
        // marks the selected rows invalid and saves the bill, and deleteentry re-sums the totals.
        String operateKey = args.getOperateKey();
        // The code treats the current row as the newly added one: the row-less setValue calls and
        // the index read below all target it.
        if (operateKey.equals("newentry")) {
            issuedateChange();
            DynamicObject companyDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("company");
            if (!EmptyUtil.isEmpty(companyDO)) {
                // 新增分录时，出票人默认带入出票单位
                this.getModel().setValue("drawername", companyDO.getString("name"));
            }
            //设置默认的单号
            getDefaultDraftNo();
            ((FieldEdit) this.getView().getControl("receiver")).setMustInput(true);
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            Date issueDate = (Date)this.getModel().getValue("issuedate", index);
            // A new row starts with its acceptance date equal to its issue date.
            this.getModel().setValue("acceptdate", issueDate,index);
        }
        // Only a successful invalidnetry operation is processed; a failed one leaves the rows
        // unchanged.
        if (operateKey.equals("invalidnetry") && args.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (selectRows != null && selectRows.length > 0) {
                // If any surety bill (fbd_suretybill) has an entry whose debt bill id is this
                // bill, voiding is refused for all selected rows and nothing is marked.
                Long id = (Long)this.getModel().getValue("id");
                QFilter debtBillIdFilter = new QFilter("entry.debtbillid", "=", id);
                DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill", "id", new QFilter[] { debtBillIdFilter });
                if (!EmptyUtil.isEmpty(suretyBills)) {
                    getView().showTipNotification(ResManager.loadKDString(
                    "只能对开票登记为否且作废为否且存入保证金为否的分录操作作废",
                    "PayableApplyBillBatchEdit_15",
                    "tmc-cdm-formplugin"));
                    return;
                }
                // Stops at the first selected row that is already payable or already invalid; one
                // such row blocks the whole selection.
                boolean hasPayable = false;
                for (int selectRow : selectRows) {
                    hasPayable = ((DynamicObject)entity.get(selectRow)).getBoolean("payable") || ((DynamicObject)entity.get(selectRow)).getBoolean("invalid");
                    if (hasPayable) {
                        break;
                    }
                }
                if (hasPayable) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "只能对开票登记为否且作废为否的分录操作作废",
                            "PayableApplyBillBatchEdit_3_4",
                            "tmc-cdm-formplugin"));
                } else {
                    // The invalid flag is written directly on the entry objects rather than
                    // through the model's setValue.
                    for (int selectRow : selectRows) {
                        DynamicObject dynamicObject = (DynamicObject)entity.get(selectRow);
                        dynamicObject.set("invalid", true);
                    }
                    DynamicObject creditlimit = (DynamicObject)this.getModel().getValue("creditlimit");
                    String billstatus = (String)this.getModel().getValue("billstatus");
                    if (EmptyUtil.isNoEmpty(creditlimit)) {
                        // The credit total is re-summed only when a credit limit is chosen.
                        // Example: rows of 100, 200 and 300 with the 200 row invalid give 400.
                        BigDecimal allAmountofcredit = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        this.getModel().setValue("creditamount", allAmountofcredit);
                    }
                    // The amount total always excludes invalid rows, whether or not a credit limit
                    // exists.
                    BigDecimal amounttotal = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    this.getModel().setValue("amounttotal", amounttotal);
                    // The bill is saved at once, so the void is persisted without a separate save,
                    // and the refresh loads the stored state back into the form.
                    SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
                    this.getView().invokeOperation("refresh");
                    // Credit usage on the limit is only updated for submitted or audited bills
                    // that have a credit limit, using the creditamount read after the refresh.
                    if (EmptyUtil.isNoEmpty(creditlimit) && (BillStatusEnum.SUBMIT.getValue().equals(billstatus) || BillStatusEnum.AUDIT.getValue().equals(billstatus))) {
                        BigDecimal creditamount = (BigDecimal)this.getModel().getValue("creditamount");
                        Long pk = (Long)this.getModel().getValue("id");
                        // Reports this bill's new credit amount under the
                        // cdm_payablebill_ap_manual entity name.
                        CreditLimitServiceHelper.updateCreditLimitUse("cdm_payablebill_ap_manual", pk, creditamount, true);
                    }
                    getView().showSuccessNotification(ResManager.loadKDString(
                            "作废成功",
                            "PayableApplyBillBatchEdit_3_3",
                            "tmc-cdm-formplugin"));
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString(
                        "请选择要作废的开票申请明细",
                        "PayableApplyBillBatchEdit_3_2",
                        "tmc-cdm-formplugin"));
            }
        }
        // Deleting rows re-sums both totals over the remaining rows that are not invalid; with no
        // rows left, both become zero.
        if ("deleteentry".equals(operateKey)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (entrys == null || entrys.size() < 1) {
                this.getModel().setValue("amounttotal", BigDecimal.ZERO);
                this.getModel().setValue("creditamount", BigDecimal.ZERO);
                return;
            }
            BigDecimal amounttotal = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Writing amounttotal also reaches the amounttotal case of propertyChanged, which
            // recomputes the header surety from it.
            this.getModel().setValue("amounttotal", amounttotal);
            BigDecimal allAmountofcredit = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.getModel().setValue("creditamount", allAmountofcredit);
        }
    }

    /**
     * 设置开票起始编号
     */
    private void getDefaultDraftNo() {
        // Resets every row's payable flag to '0', then stores in basedraftbillno the value
        // ChequeHelper.getMinChequeNoBy returns for the draft type, the row's drawer account and
        // the header currency. With a current row only that row is filled; otherwise every row is.
        // The number is cleared first, so it stays empty when the account or currency is missing.
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < collection.size(); i++) {
            this.getModel().setValue("payable", '0', i);
        }
        DynamicObject billType = (DynamicObject) this.getModel().getValue("draftbilltype");
        DynamicObject dataEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        // If no row entity is found for the current index, every row is filled by its own index
        // instead.
        if (EmptyUtil.isEmpty(dataEntity)) {
            for (int i = 0; i < collection.size(); i++) {
                dataEntity = (DynamicObject) collection.get(i);
                DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                billType = (DynamicObject) this.getModel().getValue("draftbilltype");
                this.getModel().setValue("basedraftbillno", null, i);
                if (acct != null && currency != null) {
                    // A draft type must be set whenever both an account and a currency are
                    // present, because its id is read without a check.
                    Object id = ChequeHelper.getMinChequeNoBy((String)billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                    this.getModel().setValue("basedraftbillno", id, i);
                }
            }
        } else {
            DynamicObject acct = dataEntity.getDynamicObject("draweraccount");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            billType = (DynamicObject) this.getModel().getValue("draftbilltype");
            this.getModel().setValue("basedraftbillno", null);
            if (acct != null && currency != null) {
                Object id = ChequeHelper.getMinChequeNoBy((String)billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
                this.getModel().setValue("basedraftbillno", id);
            }
        }
    }

    /**
     * Sets the current row's expiry date to the draft type's default expiry only when the row has
     * none yet or its date is later than that default, so an earlier date the user chose is kept.
     * If no default can be computed, nothing changes.
     */
    private void issuedateChange() {
        Date draftBillExpireDate = getDraftBillDefaultExpireDate();
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Needs a current row, because that index is used directly to read the row.
        Date date = entryentity.get(index).getDate("draftbillexpiredate");
        if ((date == null && draftBillExpireDate != null)
                || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * Computes the latest allowed expiry date from the draft type's validitytime and unit, counted
     * from the issue date. Returns null when no type or issue date is set, or when the unit is
     * neither month nor day.
     */
    private Date getDraftBillExpireDate() {
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getDataEntity()
                .getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issueDate = (Date) this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issueDate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issueDate, validitytime);
                // When adding months changes the day of month, as can happen at month ends, the
                // result is passed to getNextDay with minus its own day of month. For example, a
                // result on day 3 gets an offset of -3.
                if (draftbillexpiredate.getDate() != issueDate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issueDate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issueDate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * Same calculation as getDraftBillExpireDate, but based on the draft type's defaulttime and
     * defaultunit. It gives the expiry date proposed to the user, not the upper limit.
     */
    private Date getDraftBillDefaultExpireDate() {
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getDataEntity()
                .getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = (Date) this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // Same month-end adjustment as in getDraftBillExpireDate.
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        }
        return null;
    }

    /**
     * Validates a user-changed expiry date. A date later than the type's maximum, or not after the
     * first row's issue date, shows an error and resets the date to that maximum. Changes from or
     * to an empty date are not checked.
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date) changeSet[0].getNewValue();
        Date oldValue = (Date) changeSet[0].getOldValue();
        if (oldValue != null && newValue != null) {
            Date draftBillExpiredate = getDraftBillExpireDate();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // The issue date used for the comparison is always the first row's, whichever row
            // changed.
            DynamicObject entyrEntity = (DynamicObject) entryentity.get(0);
            Date issuedate = entyrEntity.getDate("issuedate");
            if (draftBillExpiredate != null && newValue.after(draftBillExpiredate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck());
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            } else if (draftBillExpiredate != null && issuedate != null && !newValue.after(issuedate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck2());
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            }
        }
    }

    /**
     * Resets the accepter account text on a draft type change: "0" for bank acceptance, empty for
     * everything else. Accepter bank name and number become read-only for business acceptance and
     * editable for all other types.
     */
    private void draftBillTypeDefault(Object draftBillType) {
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;
            String settlementType = draftBillTypeDy.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                this.getModel().setValue("accepteraccount", "0");
            } else {
                this.getModel().setValue("accepteraccount", "");
            }
            this.getView().setEnable(!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()),
                    new String[] { "accepterbankname", "accepterbankno" });
        }
    }

    /**
     * Applies a confirmed draft type change. It proposes the default expiry date, sets the field
     * layout for the settlement type and medium, and for non-cheque types feeds the header company
     * into drawercompany again. Removing the cached confirm answer at the end makes the next
     * change ask again.
     */
    private void draftbilltypeChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            // The default expiry date is only written when it can be computed.
            Date draftBillExpireDate = getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                // A billmedium of "1" selects the paper layout; any other value, including empty,
                // selects the electronic one.
                if ("1".equals(billMedium)) {
                    setBankPaperVisibleMustInput();
                } else {
                    setBankEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if ("1".equals(billMedium)) {
                    setBusinessPaperVisibleMustInput();
                } else {
                    setBusinessEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                setCheckVisibleMustInput();
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                // Promissory types also get a draft number right away, because the number lookup
                // uses the draft type id.
                setPromissoryVisibleMustInput();
                //设置默认的单号
                getDefaultDraftNo();
            }
            this.getModel().setValue("draftbilltype", draftbilltypeDO.getPkValue());
            // Cheque types skip the drawer company refresh; their layout hides the drawer company.
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                Object value = this.getModel().getValue("company");
                DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (EmptyUtil.isNoEmpty(entryentitys) && entryentitys.size() > 0) {
                    // Clearing drawercompany before setting it to the header company makes the
                    // second write a real change even if the row already held that company. The
                    // drawercompany case of propertyChanged then recomputes the drawer fields,
                    // currency and draft number.
                    this.getModel().setValue("drawercompany", null);
                    this.getModel().setValue("drawercompany", value);
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"company"});
            this.getPageCache().remove("draftbilltype_confirm");
        }
    }

    /**
     * 根据票据类型设置字段的可见性及必录性
     */
    private void draftbilltypeChangeNew(Object draftbilltype) {
        // Sets visibility and mandatory flags for the draft type exactly as draftbilltypeChange
        // does, but writes no values, which suits binding an existing bill.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                if ("1".equals(billMedium)) {
                    setBankPaperVisibleMustInput();
                } else {
                    setBankEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if ("1".equals(billMedium)) {
                    setBusinessPaperVisibleMustInput();
                } else {
                    setBusinessEleVisibleMustInput();
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                setCheckVisibleMustInput();
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                setPromissoryVisibleMustInput();
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{"company"});
        }
    }

    /**
     * Bank acceptance, paper medium. Shows the accepting financial organisation, accepter account,
     * bank name and number, drawer company and account; hides accepter company, drawer
     * organisation, drawer name and account name. Only drawer company and receiver bank are
     * mandatory. Each of the six layout methods sets the mandatory flag on the same eight fields,
     * so whichever runs last fully decides them.
     */
    private void setBankPaperVisibleMustInput() {
        // 银行承兑纸票
        this.getView().setVisible(false, new String[] { "acceptercompany" });
        this.getView().setVisible(false, new String[] { "drawerorg" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccountname" });
        this.getView().setVisible(true, new String[] { "company" });
        this.getView().setVisible(true, new String[] { "accepterfinorg" });
        this.getView().setVisible(true, new String[] { "accepteraccount" });
        this.getView().setVisible(true, new String[] { "accepterbankname" });
        this.getView().setVisible(true, new String[] { "accepterbankno" });
        this.getView().setVisible(true, new String[] { "drawercompany" });
        this.getView().setVisible(true, new String[] { "draweraccount" });

        // 显示必录
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 隐藏必录
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(false);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Bank acceptance, electronic medium. Same visibility as the paper layout, but drawer account,
     * drawer bank name and receiver account are also mandatory; payee type stays optional.
     */
    private void setBankEleVisibleMustInput() {
        // 银行承兑电票
        this.getView().setVisible(false, new String[] { "acceptercompany" });
        this.getView().setVisible(false, new String[] { "drawerorg" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccountname" });
        this.getView().setVisible(true, new String[] { "company" });
        this.getView().setVisible(true, new String[] { "accepterfinorg" });
        this.getView().setVisible(true, new String[] { "accepteraccount" });
        this.getView().setVisible(true, new String[] { "accepterbankname" });
        this.getView().setVisible(true, new String[] { "accepterbankno" });
        this.getView().setVisible(true, new String[] { "drawercompany" });
        this.getView().setVisible(true, new String[] { "draweraccount" });

        // 显示必录
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 隐藏必录
        ((ComboEdit) this.getControl("payeetype")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Business acceptance, paper medium. Hides the header company and the accepting financial
     * organisation and shows the accepter company instead. Accepter company, drawer company and
     * account, drawer bank name, payee type, receiver account and receiver bank are all mandatory.
     */
    private void setBusinessPaperVisibleMustInput() {
        // 商业承兑纸票
        this.getView().setVisible(false, new String[] { "company" });
        this.getView().setVisible(false, new String[] { "accepterfinorg" });
        this.getView().setVisible(false, new String[] { "drawerorg" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccountname" });
        this.getView().setVisible(true, new String[] { "acceptercompany" });
        this.getView().setVisible(true, new String[] { "accepteraccount" });
        this.getView().setVisible(true, new String[] { "accepterbankname" });
        this.getView().setVisible(true, new String[] { "accepterbankno" });
        this.getView().setVisible(true, new String[] { "drawercompany" });
        this.getView().setVisible(true, new String[] { "draweraccount" });
        // 显示必录
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 隐藏必录
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Business acceptance, electronic medium. Same mandatory fields as the paper layout, but the
     * header company stays visible while the accepting financial organisation is hidden.
     */
    private void setBusinessEleVisibleMustInput() {
        // 商业承兑电票
        this.getView().setVisible(false, new String[] { "drawerorg" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccountname" });
        this.getView().setVisible(false, new String[] { "accepterfinorg" });
        this.getView().setVisible(true, new String[] { "acceptercompany" });
        this.getView().setVisible(true, new String[] { "company" });
        this.getView().setVisible(true, new String[] { "accepteraccount" });
        this.getView().setVisible(true, new String[] { "accepterbankname" });
        this.getView().setVisible(true, new String[] { "accepterbankno" });
        this.getView().setVisible(true, new String[] { "drawercompany" });
        this.getView().setVisible(true, new String[] { "draweraccount" });
        // 显示必录
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(true);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(true);

        // 隐藏必录
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * Cheque layout. Hides every accepter field plus drawer company, name and account, and shows
     * the header company, drawer organisation, drawer account name and drawer bank name. Only
     * drawer organisation and payee type are mandatory.
     */
    private void setCheckVisibleMustInput() {
        //支票
        this.getView().setVisible(false, new String[] { "acceptercompany" });
        this.getView().setVisible(false, new String[] { "accepterfinorg" });
        this.getView().setVisible(false, new String[] { "accepteraccount" });
        this.getView().setVisible(false, new String[] { "accepterbankname" });
        this.getView().setVisible(false, new String[] { "accepterbankno" });
        this.getView().setVisible(false, new String[] { "drawercompany" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccount" });

        this.getView().setVisible(true, new String[] { "company" });
        this.getView().setVisible(true, new String[] { "drawerorg" });
        this.getView().setVisible(true, new String[] { "draweraccountname" });
        this.getView().setVisible(true, new String[] { "drawerbankname" });

        // 显示必录
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);

        // 隐藏必录
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(false);
    }

    /**
     * Promissory layout. Of the accepter and drawer fields, only drawer company and drawer account
     * stay visible, and the header company is hidden. Drawer company, account, bank name and payee
     * type are mandatory; receiver bank and account are not.
     */
    private void setPromissoryVisibleMustInput() {
        // 本票 显示 出票企业、出票人账户
        this.getView().setVisible(false, new String[] { "company" });
        this.getView().setVisible(false, new String[] { "acceptercompany" });
        this.getView().setVisible(false, new String[] { "accepterfinorg" });
        this.getView().setVisible(false, new String[] { "accepteraccount" });
        this.getView().setVisible(false, new String[] { "accepterbankname" });
        this.getView().setVisible(false, new String[] { "accepterbankno" });
        this.getView().setVisible(false, new String[] { "drawerorg" });
        this.getView().setVisible(false, new String[] { "drawername" });
        this.getView().setVisible(false, new String[] { "draweraccountname" });

        this.getView().setVisible(true, new String[] { "drawercompany" });
        this.getView().setVisible(true, new String[] { "draweraccount" });

        // 显示必录
        ((BasedataEdit) this.getControl("drawercompany")).setMustInput(true);
        ((BasedataEdit) this.getControl("draweraccount")).setMustInput(true);
        ((FieldEdit) this.getControl("drawerbankname")).setMustInput(true);
        ((ComboEdit) this.getControl("payeetype")).setMustInput(true);

        // 隐藏必录
        ((BasedataEdit) this.getControl("receiverbank")).setMustInput(false);
        ((FieldEdit) this.getControl("receiveraccount")).setMustInput(false);
        ((BasedataEdit) this.getControl("acceptercompany")).setMustInput(false);
        ((BasedataEdit) this.getControl("drawerorg")).setMustInput(false);
    }

    /**
     * 操作前检查
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        // Save and submit require a draft bill type, entryimport opens the import form, and
        // addsuretyentry requires currency and amount. Other operations pass without checks here.
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if (!"save".equals(opKey) && !"submit".equals(opKey)) {
            if ("entryimport".equals(opKey)) {
                entryImportStart();
            } else if ("addsuretyentry".equals(opKey)) {
                // The amount read without a row index is the current row's amount.
                if (EmptyUtil.isEmpty(this.getModel().getValue("currency"))
                        || EmptyUtil.isEmpty(this.getModel().getValue("amount"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "币别，开票金额不能为空", "PayableApplyBillBatchEdit_0",
                            "tmc-cdm-formplugin"));
                    // Cancelling stops the surety entry from being added.
                    args.setCancel(true);
                    return;
                }
            }
        } else {
            DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
            if (EmptyUtil.isEmpty(draftbilltype)) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "请选择票据类型", "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin"));
                // Cancelling blocks save or submit until a draft type is chosen.
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Handles the accepteraccount button for business acceptance. It hooks an F7 filter onto the
     * accepteraccountid picker that limits accounts to the accepter company's accounts with status
     * normal, then opens that picker. Other buttons and other settlement types do nothing.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String btnKey = control.getKey();
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            if ("accepteraccount".equals(btnKey) && SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                BasedataEdit baseData = (BasedataEdit)this.getControl("accepteraccountid");
                baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // The accepter company is read when the picker opens, so a later change of
                    // company is respected; with no accepter company, the filter compares against
                    // null.
                    Long accepterCompanyId = this.getModel().getValue("acceptercompany") == null ? null : ((DynamicObject)
                            this.getModel().getValue("acceptercompany")).getLong("id");
                    QFilter qFilter = new QFilter("company", "=", accepterCompanyId).and("acctstatus", "=", "normal");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                });
                baseData.click();
            }
        }

    }

    /**
     * After copying, refreshes the draft number, sets innercreditlimit, re-sums the totals over
     * rows not marked invalid, and clears each row's suretyinput flag.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //设置默认的单号
        getDefaultDraftNo();
        // A copied bill defaults to inner credit. For business acceptance, beforeF7Select then
        // takes the credit organisation from creditlimitcompany.
        this.getModel().setValue("innercreditlimit", true);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (entrys == null || entrys.size() < 1) {
            this.getModel().setValue("amounttotal", BigDecimal.ZERO);
            this.getModel().setValue("creditamount", BigDecimal.ZERO);
            return;
        }
        BigDecimal amounttotal = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("amounttotal", amounttotal);
        BigDecimal allAmountofcredit = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("creditamount", allAmountofcredit);
        for (int i = 0; i < entrys.size(); i++) {
            this.getModel().setValue("suretyinput", false, i);
        }
    }

    /**
     * Opens the cas_entryimport form modally, passing this bill's entity name and the entry key.
     * The cache flag marks an import in progress; closedCallBack removes it after handling the
     * rows returned under the same action id.
     */
    private void entryImportStart() {
        getPageCache().put("cdm_entryimportCache", "true");
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cas_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = getModel().getDataEntityType().getName();
        logger.info("billFormId: " + billFormId);
        Map<String,Object> params = new HashMap<>();
        params.put("BillFormId", billFormId);
        params.put("BillEntryId", ENTRY_ENTITY);
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
        getView().showForm(showForm);
    }

    /**
     * bar_del asks for confirmation when the bill's source is not hand registration and cancels
     * the click; the delete then runs from confirmCallBack on Yes. submitdraft asks for
     * confirmation when the billing type includes guarantee and there are no surety rows;
     * otherwise it invokes afterpush directly.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_del":
                // The source field must be set, because toString is called on it directly.
                String source = getModel().getValue("source").toString();
                if (!StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())) {
                    String message = String.format(new CdmBizResource().getRbSourceCheck(), SourceEnum.getName(source));
                    getView().showConfirm(message,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("delete", this));
                    evt.setCancel(true);
                }
                break;
            case "submitdraft":
                boolean incluleGuarantee = false;
                String billingType = getModel().getDataEntity().getString("billingtype");

                if (EmptyUtil.isNoEmpty(billingType) && StringUtils.contains(billingType, "guarantee")) {
                    EntryGrid entryGrid = (EntryGrid) getView().getControl("entry_surety");
                    // Rows of the entry_surety grid are counted from its entry data; a count of
                    // zero triggers the confirmation.
                    int size = entryGrid.getEntryData().getDataEntitys().length;
                    if (size < 1) {
                        incluleGuarantee = true;
                    }
                }
                if (incluleGuarantee) {
                    getView().showConfirm(ResManager.loadKDString("开票申请有未缴存的保证金，提交开票登记后只能在开票登记单据内操作存入保证金，是否继续？",
                                    "PayableApplyBillBatchEdit_3", "tmc-cdm-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm_close", this));
                    evt.setCancel(true);
                } else {
                    getView().invokeOperation("afterpush");
                }
                break;
        }
    }

    /**
     * Completes the three confirm dialogs raised in this class. delete invokes the delete
     * operation on Yes, draftbilltype_confirm applies or reverts a draft type change, and
     * confirm_close invokes afterpush on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("delete");
        } else if (StringUtils.equals("draftbilltype_confirm", messageBoxClosedEvent.getCallBackId())) {
            // The answer is cached first, so the propertyChanged events fired by the steps below
            // see it and do not prompt again.
            this.getPageCache().put("draftbilltype_confirm", String.valueOf(messageBoxClosedEvent.getResult().getValue()));
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Object draftbilltype = this.getModel().getValue("draftbilltype");
                // Yes applies the new type's layout and defaults, then writes zero into every
                // row's amount.
                draftbilltypeChange(draftbilltype);
                draftBillTypeDefault(draftbilltype);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                for (int i = 0; i < entryentity.size(); i++) {
                    this.getModel().setValue("amount", BigDecimal.ZERO, i);
                }
                // 清除缓存的原票据类型
                this.getPageCache().remove("draftbilltype");
            } else {
                // No restores the type that propertyChanged cached; an empty id means there was no
                // previous type.
                String oldDraftBillTypeId = this.getPageCache().get("draftbilltype");
                // 原票据类型为空时恢复为空
                if (StringUtils.isEmpty(oldDraftBillTypeId)) {
                    this.getModel().setValue("draftbilltype", null);
                } else {
                    // The cached id is stored as text and parsed back into a long.
                    this.getModel().setValue("draftbilltype", Long.parseLong(oldDraftBillTypeId));
                }
            }
        } else if (StringUtils.equals("confirm_close", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().invokeOperation("afterpush");
        }

    }

    /**
     * Central handler for field changes, dispatching on the field key. Only the first element of
     * the change set is read, for the new value, old value and row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        ChangeData[] changeData = e.getChangeSet();
        Object propValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        // Swallows exactly one change of these fields after a programmatic write that set skip,
        // and clears the flag.
        if (skip && (key.equals("payeetype") || key.equals("receiver") || key.equals("amount") || key.equals("amounttotal")
                || key.equals("entry_suretyamount"))) {
            skip = false;
            return;
        }
        switch (key) {
            case "issuedate":
                issuedateChange();
                break;
            case "draftbillexpiredate":
                draftbillexpiredateChange(e);
                break;
            // The first change of draftbilltype caches the previous type and asks for
            // confirmation; applying or reverting then happens in confirmCallBack. A cached answer
            // of "6" applies the type here, and any other cached answer is just cleared so the
            // next change asks again.
            case "draftbilltype": // 变更票据类型需先确认
                String result = this.getPageCache().get("draftbilltype_confirm");
                if ("6".equals(result)) {
                    draftbilltypeChange(draftbilltype);
                    draftBillTypeDefault(draftbilltype);
                } else if (EmptyUtil.isEmpty(result)) {
                    DynamicObject oldDraftBillType = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    String oldDraftBillTypeId = EmptyUtil.isEmpty(oldDraftBillType) ? "" : String.valueOf(oldDraftBillType.getPkValue());
                    this.getPageCache().put("draftbilltype", oldDraftBillTypeId);
                    this.getView().showConfirm(ResManager.loadKDString("修改票据类型会恢复默认的开票金额，是否继续？", "PayableApplyBillBatchEdit_1",
                            "tmc-cdm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("draftbilltype_confirm", this));
                } else {
                    this.getPageCache().remove("draftbilltype_confirm");
                }
                // The acceptance-date rule is applied for the current type in every branch of this
                // case.
                setAcceptDateMust((DynamicObject) draftbilltype);
                break;
            case "drawercompany":  // 出票单位，出票人默认带入出票单位
                // companyChange clears the drawer fields and refills them from the rows' drawer
                // companies. The draft number is then recomputed because the drawer account was
                // cleared.
                companyChange(draftbilltype);
                //设置默认的单号
                getDefaultDraftNo();
                // An empty company leaves the cleared fields as they are. Otherwise the company is
                // written back by key and its name becomes the drawer name.
                DynamicObject newValue = (DynamicObject)changeData[0].getNewValue();
                if (newValue == null) {
                    break;
                }

                this.getModel().setValue("drawercompany", newValue.getPkValue());
                this.getModel().setValue("drawername", newValue.get("name"));
                break;
            // A new drawer account refreshes the drawer bank name and number, and the draft
            // number, whose lookup uses the account.
            case "draweraccount":
                draweraccountChange(draftbilltype);
                getDefaultDraftNo();
                break;
            case "receiver": // 收款人信息，带出收方账号及收方银行
                receiverChange();
                break;
            case "drawerorg":
                drawerorgChange();
                break;
            // Changing the payee type clears every receiver field on the current row, then redraws
            // that row in the view.
            case "payeetype":
                this.getModel().setValue("receiver", null);
                this.getModel().setValue("receivername", null);
                this.getModel().setValue("receiveraccount", null);
                this.getModel().setValue("receiverbank", null);
                this.getModel().setValue("receiverbankno", null);
                this.getView().updateView(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                // Payee type "other" moves the mandatory flag from the picked receiver to the
                // typed receiver name; any other type moves it back.
                if ("other".equals(propValue)) {
                    ((TextEdit) this.getControl("receivername")).setMustInput(true);
                    ((BasedataEdit) this.getControl("receiver")).setMustInput(false);
                } else {
                    ((TextEdit) this.getControl("receivername")).setMustInput(false);
                    ((BasedataEdit) this.getControl("receiver")).setMustInput(true);
                }
                break;
            case "amount": // 开票金额分录
                // The header total is always re-summed over rows not marked invalid, before the
                // new value is checked.
                BigDecimal amounttotal = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("amounttotal", amounttotal);
                // A null or zero amount is rejected by writing the old value back; skip makes that
                // write bypass this case.
                if (null == propValue || BigDecimal.ZERO.compareTo((BigDecimal) propValue) == 0) {
                    skip = true;
                    this.getModel().setValue("amount", oldValue, rowIndex);
                } else {
                    // A valid amount clears the chosen credit limit, then recomputes the row's
                    // credit usage and surety. Example with a billing type containing credit and
                    // guarantee, bank or business acceptance and promisrate 20: an amount of 10000
                    // gives credit usage 8000 and surety 10000 − 8000 = 2000.
                    this.getModel().setValue("creditlimit", null);
                    fillEntryAmountofcreditByAmount(rowIndex);
                    setSuretyAmount(rowIndex);
                }
                break;
            case "entry_suretyamount":
                // Surety must lie between 0 and the row's amount, and the row needs a non-zero
                // amount first; a rejected value is replaced by the old one under skip. Example:
                // amount 5000 with surety 6000 is out of range.
                BigDecimal suretyAmount = (BigDecimal) this.getModel().getValue("entry_suretyamount", rowIndex);
                BigDecimal entryAmount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                // 分录开票金额为0时提示先填写开票金额
                if (entryAmount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "请先填写第%1s行分录开票金额", "CdmBizResource_181", "tmc-cdm-formplugin"),
                            rowIndex + 1), 2000);
                    skip = true;
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);
                    // 分录的保证金金额校验（0~分录开票金额）
                } else if (suretyAmount.compareTo(BigDecimal.ZERO) < 0 || suretyAmount.compareTo(entryAmount) > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "第%1s行分录保证金值范围为【0，%2s】", "CdmBizResource_179",
                            "tmc-cdm-formplugin"), rowIndex + 1, entryAmount), 2000);
                    skip = true;
                    this.getModel().setValue("entry_suretyamount", oldValue, rowIndex);
                }
                // Credit usage is then recomputed as amount minus surety, even after a rejected
                // value.
                setCreditAmount(rowIndex);
                break;
            // The accepter company's name becomes the accepter name. The company also becomes the
            // credit-limit company, even when it was cleared.
            case "acceptercompany": // 承兑人：根据承兑人携带过来的信息
                DynamicObject acceptercompanyDO = (DynamicObject) this.getModel().getDataEntity()
                        .getDynamicObject("acceptercompany");
                if (EmptyUtil.isNoEmpty(acceptercompanyDO)) {
                    this.getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                }
                this.getModel().setValue("creditlimitcompany", acceptercompanyDO);
                break;
            case "currency":
                getDefaultDraftNo();
                break;
            case "receiverbank": // 收方银行
                // Looks up the chosen bank as a bd_bebank record to fill its union number on the
                // current row.
                DynamicObject dataEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                        this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                DynamicObject receiverbankDO = dataEntity.getDynamicObject("receiverbank");
                if (EmptyUtil.isNoEmpty(receiverbankDO)) {
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), "bd_bebank");
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            case "accepterfinorg": // 承兑机构：带出承兑人名称、承兑人开户银行及行号
                // A chosen accepting financial organisation fills the accepter name, bank name and
                // bank number; clearing it empties them. The credit limit and every row's credit
                // usage are then reset, and the organisation becomes the credit-limit
                // organisation.
                DynamicObject accepterFinOrg = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (accepterFinOrg != null) {
                    this.getModel().setValue("acceptername", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                } else {
                    this.getModel().setValue("acceptername", null);
                    this.getModel().setValue("accepterbankname", null);
                    this.getModel().setValue("accepterbankno", null);
                }
                this.getModel().setValue("creditlimit", null);
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // With no rows, the header credit total is zeroed directly instead.
                if (entryentity == null || entryentity.size() < 1) {
                    this.getModel().setValue("creditamount", BigDecimal.ZERO);
                } else {
                    for (int i = 0; i < entryentity.size(); i++) {
                        this.getModel().setValue("entry_amountofcredit", BigDecimal.ZERO,i);
                    }
                }
                this.getModel().setValue("creditlimitorg", accepterFinOrg);
                break;
            case "accepteraccountid": // 承兑人账户
                // Fills the accepter account number and bank name from the chosen bank account.
                // The bank number comes from the financial institution's union number when it has
                // no linked bd_bebank record. Otherwise it comes from that record's union number,
                // or from its number if the union number is empty.
                DynamicObject bankAccount = (DynamicObject) this.getModel().getValue("accepteraccountid");
                // 选择后自动携带为该账户的账号、开户机构、开户机构联行行号
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    this.getModel().setValue("accepteraccount", bankAccount.getString("number"));
                    this.getModel().setValue("accepterbankname", bankAccount.getDynamicObject("bank").getString("name"));
                    if (bankAccount.getDynamicObject("bank") != null) {
                        // The bd_finorginfo record of the account's bank decides where the bank
                        // number comes from.
                        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingle(bankAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                        if (finOrgInfo.getDynamicObject("bebank") == null) {
                            this.getModel().setValue("accepterbankno", finOrgInfo.getString("union_number"));
                        } else {
                            DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfo.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                            String union_number = beBank.getString("union_number");
                            if (StringUtils.isEmpty(union_number)) {
                                this.getModel().setValue("accepterbankno", beBank.getString("number"));
                            } else {
                                this.getModel().setValue("accepterbankno", union_number);
                            }
                        }
                    }
                }
                break;
            case "creditlimit": // 授信额度清空时，同时清空授信实际币别、授信实际占用额度
                // Clearing the credit limit also clears the currency and amount it brought in.
                if(propValue==null) {
                    this.getModel().setValue("creditcurrency", null);
                    this.getModel().setValue("amountofcredit", null);
                }
                break;
            // A new billing type or surety rate recalculates every row's credit usage; a new rate
            // also recalculates the header surety.
            case "billingtype":
            case "promisrate":
                fillEntryAmountofcredit();
                if (EmptyUtil.equals(key, "promisrate")) {
                    setSuretyMoney();
                }
                break;
            case "amounttotal": // 开票金额合计
                // The header surety follows the total as amounttotal × promisrate / 100.
                setSuretyMoney();
                break;
            case "iseditsuretyamount":
                // Same switch as setDefaultSuretyMoney: either row surety is editable and the
                // header surety is hidden and cleared, or row surety is locked and the header
                // surety is computed from the total.
                boolean iseditsuretyamount = (boolean) getModel().getValue("iseditsuretyamount");
                DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (iseditsuretyamount) {
                    for (int i = 0; i < entrys.size(); i++) {
                        getView().setEnable(true, i, new String[]{"entry_suretyamount"});
                    }
                    getView().setVisible(false, new String[]{"suretymoney"});
                    getModel().setValue("suretymoney", null);
                } else {
                    for (int i = 0; i < entrys.size(); i++) {
                        getView().setEnable(false, i, new String[]{"entry_suretyamount"});
                    }
                    BigDecimal promisRate = (BigDecimal) getModel().getValue("promisrate");
                    BigDecimal amountTotal = (BigDecimal) getModel().getValue("amounttotal");
                    BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
                    getView().setVisible(true, new String[]{"suretymoney"});
                    getModel().setValue("suretymoney", suretyMoney);
                }
                break;
            case "entry_amountofcredit":
                // A row's credit usage may not exceed its amount; an excess value is replaced by
                // the old one. The header credit total and the row's surety are then recomputed.
                BigDecimal entry_amountofcredit = (BigDecimal) propValue;
                DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                BigDecimal amount = entity.getBigDecimal("amount");
                if (entry_amountofcredit.compareTo(amount) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("占用授信额度必须小于等于开票金额！",
                                    "PayableApplyBillBatchEdit_4",
                                    "tmc-cdm-formplugin"));
                    skip = true;
                    this.getModel().setValue("entry_amountofcredit", oldValue, rowIndex);
                }
                // The header credit total is re-summed over rows not marked invalid, even when the
                // entered value was rejected.
                BigDecimal allAmountofcredit = (BigDecimal) this.getModel()
                        .getEntryEntity(ENTRY_ENTITY).stream()
                        .filter(o -> !o.getBoolean("invalid"))
                        .map(v -> v.getBigDecimal("entry_amountofcredit"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("creditamount", allAmountofcredit);
                setSuretyAmount(rowIndex);
                break;
            case "creditamount":
                // The header credit total may not exceed the amount total; an excess is replaced
                // by zero, not by the old value. Example: a total of 8000 with credit 9000 becomes
                // 0.
                BigDecimal creditamount = (BigDecimal) propValue;
                BigDecimal totalamount = (BigDecimal) this.getModel().getValue("amounttotal");
                if (creditamount.compareTo(totalamount) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("实际占用授信金额必须小于等于票据金额合计！",
                                    "PayableApplyBillBatchEdit_6",
                                    "tmc-cdm-formplugin"));
                    this.getModel().setValue("creditamount", BigDecimal.ZERO);
                }
                break;
            case "creditlimitorg":
            case "creditlimitcompany":
                // Changing the organisation or company that grants the credit clears the chosen
                // credit limit.
                this.getModel().setValue("creditlimit", null);
                break;
            case "drawerbankname":
            default:
                break;
        }

    }

    /**
     * 设置保证金信息
     */
    private void setSuretyMoney() {
        // Header surety = amount total × rate / 100; for example, 20000 at 15 gives 3000. Both
        // values must be set.
        BigDecimal promisRate = (BigDecimal) getModel().getValue("promisrate");
        BigDecimal amountTotal = (BigDecimal) getModel().getValue("amounttotal");
        BigDecimal suretyMoney = amountTotal.multiply(promisRate.divide(new BigDecimal(100)));
        getModel().setValue("suretymoney", suretyMoney);
    }

    /**
     * Recomputes every row from the billing type. Without "credit", the credit limit and all row
     * credit usage are cleared, and with "guarantee" each row's surety becomes amount × rate %.
     * With "credit" and bank or business acceptance, credit usage is amount × (1 − rate %) when
     * "guarantee" is also present, else the full amount. An empty billing type changes nothing.
     */
    private void fillEntryAmountofcredit() {
        String billingType = getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
        if (!StringUtils.contains(billingType, "credit")) {
            this.getModel().setValue("creditlimit", null);
            for (int i = 0; i < entryentity.size(); i++) {
                this.getModel().setValue("entry_amountofcredit", BigDecimal.ZERO,i);
            }
            // 票据类型包含保证金且不包含授信
            if (StringUtils.contains(billingType, "guarantee")) {
                BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                for (int i = 0; i < entryentity.size(); i++) {
                    // 开票金额 = 分录金额，保证金 = 开票金额 * 保证金比例
                    BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                    // Example: an amount of 10000 at rate 20 gives 10000 × 0.20 = 2000 surety.
                    BigDecimal entry_suretyamount = amount.multiply(promisrate.multiply(new BigDecimal("0.01")));
                    this.getModel().setValue("entry_suretyamount", entry_suretyamount, i);
                }
            }
        } else {
            DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
            // Credit usage is only set for bank or business acceptance; other draft types, or no
            // type, leave the rows unchanged.
            if (draftbilltype != null) {
                String settlementtype = draftbilltype.getString("settlementtype");
                // 同时包含授信和保证金
                // 商业、银行承兑的分录授信占用额度 = 开票金额 - 保证金 （保证金 = 开票金额分录 * 保证金比例(默认值也可修改) ）
                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())
                        || StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                    if (StringUtils.contains(billingType, "guarantee")) {
                        BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                        for (int i = 0; i < entryentity.size(); i++) {
                            BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                            // Example: an amount of 10000 at rate 20 gives 10000 × 0.80 = 8000
                            // credit usage; the row's surety is not written here.
                            BigDecimal entry_amountofcredit = amount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                            this.getModel().setValue("entry_amountofcredit", entry_amountofcredit, i);
                        }
                    } else {
                        // 票据类型中只包含授信，不包含保证金。
                        // 授信占用额度（分录）= 开票金额
                        for (int i = 0; i < entryentity.size(); i++) {
                            BigDecimal amount = entryentity.get(i).getBigDecimal("amount");
                            this.getModel().setValue("entry_amountofcredit", amount, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置保证金
     */
    private void setSuretyAmount(int rowIndex) {
        // Only for billing types containing "guarantee": row surety = amount − credit usage. When
        // credit usage is empty or zero, it is first derived as amount × (1 − rate %). So 10000 at
        // rate 25 gives 7500 credit and 2500 surety, while an existing credit usage of 6000 gives
        // 4000 surety.
        String billingType = getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType) || !StringUtils.contains(billingType, "guarantee")) {
            return;
        }
        // 保证金<-授信字段发生变更的时候，重新设置保证金的值
        BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
        // 授信占用额度
        BigDecimal amountOfCredit = (BigDecimal) getModel().getValue("entry_amountofcredit", rowIndex);
        // 开票金额
        BigDecimal entryAmount = (BigDecimal) getModel().getValue("amount", rowIndex);
        //如果授信占用额度为空或者为0,根据汇票开票金额和保证金比例计算授信占用额度
        if (EmptyUtil.isEmpty(amountOfCredit) || BigDecimal.ZERO.compareTo(amountOfCredit) == 0) {
            amountOfCredit = entryAmount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
        }
        // 保证金金额 = 开票金额 - 授信占用额度
        BigDecimal suretyAmount = entryAmount.subtract(amountOfCredit);
        // skip keeps the entry_suretyamount case from validating this computed value and
        // recomputing credit usage from it.
        skip = true;
        this.getModel().setValue("entry_suretyamount", suretyAmount, rowIndex);
    }

    /**
     * 设置授信额度
     */
    private void setCreditAmount(int rowIndex) {
        // 开票业务类型包含授信时，按开票金额-保证金的值填充授信占用额度
        String billingType = getModel().getDataEntity().getString("billingtype");
        // Only for billing types containing "credit": the row's credit usage becomes amount −
        // surety (for example 10000 − 3000 = 7000), and the header credit total is re-summed over
        // rows not marked invalid.
        if (EmptyUtil.isEmpty(billingType) || !StringUtils.contains(billingType, "credit")) {
            return;
        }
        BigDecimal entry_suretyamount = (BigDecimal)this.getModel().getValue("entry_suretyamount", rowIndex);
        BigDecimal entryAmount = (BigDecimal)this.getModel().getValue("amount", rowIndex);
        //授信占用额度 = 开票金额 - 保证金
        BigDecimal amountOfCredit = entryAmount.subtract(entry_suretyamount);
        this.skip = true;
        this.getModel().setValue("entry_amountofcredit", amountOfCredit, rowIndex);
        BigDecimal allAmountofcredit = (BigDecimal)this.getModel().getEntryEntity(ENTRY_ENTITY).stream()
                .filter(o -> !o.getBoolean("invalid")).map(v -> v.getBigDecimal("entry_amountofcredit"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("creditamount", allAmountofcredit);
    }

    /**
     * Single-row version of the credit part of fillEntryAmountofcredit, run when a row's amount
     * changes. Without "credit", the credit limit is cleared and this row's usage is zeroed. With
     * it and bank or business acceptance, the usage is amount × (1 − rate %) or the whole amount.
     * Surety is left to setSuretyAmount.
     */
    private void fillEntryAmountofcreditByAmount(int rowindex) {
        String billingType = getModel().getDataEntity().getString("billingtype");
        if (EmptyUtil.isEmpty(billingType)) {
            return;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRY_ENTITY);
        if (!StringUtils.contains(billingType, "credit")) {
            this.getModel().setValue("creditlimit", null);
            this.getModel().setValue("entry_amountofcredit", BigDecimal.ZERO,rowindex);
        } else {
            DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
            if (draftbilltype != null) {
                String settlementtype = draftbilltype.getString("settlementtype");
                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())
                        || StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                    if (StringUtils.contains(billingType, "guarantee")) {
                        BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                        BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                        BigDecimal entry_amountofcredit = amount
                                .multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                        this.getModel().setValue("entry_amountofcredit", entry_amountofcredit, rowindex);
                    } else {
                        BigDecimal amount = entryentity.get(rowindex).getBigDecimal("amount");
                        this.getModel().setValue("entry_amountofcredit", amount, rowindex);
                    }
                }
            }
        }
    }

    /**
     * Fills the drawer bank name and union number from the chosen drawer organisation; clearing
     * the organisation leaves both fields unchanged.
     */
    private void drawerorgChange() {
        DynamicObject drawerorgDO = (DynamicObject) this.getModel().getValue("drawerorg");
        if (drawerorgDO == null) {
            return;
        }
        this.getModel().setValue("drawerbankname", drawerorgDO.getString("name"));
        this.getModel().setValue("drawerbankno", drawerorgDO.getString("union_number"));
    }

    /**
     * Refills the current row's receiver account, bank and bank number from the receiver's default
     * bank details. Suppliers and customers that are not internal organisations use their
     * entry_bank row flagged default, and users use their default er_payeer record. Other
     * receivers, including internal-organisation suppliers and customers, only get their name
     * copied.
     */
    private void receiverChange() {
        // The old account, bank and number are cleared first, so nothing stale remains when no
        // default is found.
        this.getModel().setValue("receiveraccount", null);
        this.getModel().setValue("receiverbank", null);
        this.getModel().setValue("receiverbankno", null);
        DynamicObject dataEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiverDO = dataEntity.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiverDO)) {
            this.getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            // 收款人为供应商、客户且不是内部组织时，取其默认银行信息
            DynamicObject innerOrg = null;
            if (StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) {
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(entityName,
                            "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number",
                            new QFilter[] { new QFilter("id", "=", receiverDO.getPkValue()) });
                    DynamicObjectCollection entryBanks = bank.getDynamicObjectCollection("entry_bank");
                    // If several bank rows are flagged default, the last one processed wins.
                    for (DynamicObject entryBank : entryBanks) {
                        boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            this.getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                this.getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(),
                                        bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }
            } else if (StringUtils.equals(entityName, "bos_user")) {
                // Users get their account and bank from the er_payeer record flagged default; if
                // none is found, the fields stay cleared.
                DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank,payeraccount",
                        new QFilter[] { new QFilter("payer.id", "=", receiverDO.getPkValue()),
                                new QFilter("isdefault", "=", "1") });
                if (EmptyUtil.isNoEmpty(payeerDO)) {
                    this.getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                    DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                    this.getModel().setValue("receiverbank", payerbankDO.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(),
                            payerbankDO.getDataEntityType().getName());
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
            }

        }
    }

    /**
     * Refills the current row's drawer account name, bank name and bank number. The bank comes
     * first from an am_accountmaintenance record matched by bank account number. Only when there
     * is none is the account's own bank used, with the same union-number fallback as for the
     * accepter account.
     */
    private void draweraccountChange(Object draftbilltype) {
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        DynamicObject dataEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject drawerAccount = dataEntity.getDynamicObject("draweraccount");
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            this.getModel().setValue("draweraccountname", drawerAccount.getString("name"));
            // Without a draft type, only the account name is filled.
            if (EmptyUtil.isEmpty(draftbilltype)) {
                return;
            }
            // 优先从账户维护中带出出票人开户银行及行号
            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", drawerAccount.getString("bankaccountnumber"));
            // Only the first matching maintenance record is used.
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname", new QFilter[] { accountNumberFilter });
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                accountmaintenances[0].getDynamicObject("billbank");
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    this.getModel().setValue("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }
                // The maintenance record's billbankname value is stored as the drawer bank number.
                this.getModel().setValue("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableApplyBillBatchEdit accountmaintenances not empty,billbank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname") );
            } else {
                // 如果从账户维护中取不到开户行就直接取账户的开户行
                if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    return;
                }
                // Fallback: the account's bank supplies the name, and its bd_finorginfo record
                // supplies the number.
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                this.getModel().setValue("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                    this.getModel().setValue("drawerbankno", finOrgInfoDO.getString("union_number"));
                } else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if (StringUtils.isEmpty(union_number)) {
                        this.getModel().setValue("drawerbankno", beBank.getString("number"));
                    } else {
                        this.getModel().setValue("drawerbankno", union_number);
                    }
                }
                logger.info("PayableApplyBillBatchEdit accountmaintenances is empty");
            }
        }
    }

    /**
     * Clears the current row's drawer name, account, account name, bank name and bank number, then
     * walks all rows. For each row with a drawer company, it writes that company's name as drawer
     * name, makes it the accepter for business acceptance, and sets the header currency to its
     * base currency. The row-less writes target the current row, so the last row with a drawer
     * company decides those values.
     */
    private void companyChange(Object draftbilltype) {
        this.getModel().setValue("drawername", null);
        this.getModel().setValue("draweraccount", null);
        this.getModel().setValue("draweraccountname", null);
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        // Without a draft type, only the clearing is done.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject payableApplyBill = this.getModel().getDataEntity();
            DynamicObjectCollection entryentity = payableApplyBill.getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject entity : entryentity) {
                DynamicObject companyDO = entity.getDynamicObject("drawercompany");
                if (EmptyUtil.isNoEmpty(companyDO)) {
                    this.getModel().setValue("drawername", companyDO.getString("name"));
                    // 商业承兑的时候，承兑人默认取出票单位
                    if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                        this.getModel().setValue("acceptercompany", companyDO);
                        this.getModel().setValue("acceptername", companyDO.getString("name"));
                    }

                        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
                        if (!EmptyUtil.isEmpty(baseCurrency)) {
                            this.getModel().setValue("currency", baseCurrency.getPkValue());
                        }
                }
            }
        }
    }

    /**
     * Registers the F7 listeners for company, drawer company, drawer account, receiver bank,
     * receiver and accepting financial organisation. It also registers the receiver-account
     * button, the credit-limit F7 check, and the accepteraccount click listener that click
     * handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 出票单位
        companyRegisterListener();
        drawerRegisterListener();
        // 出票人开户
        draweraccountRegisterListener();
        // 收款人开户
        receiveraccountRegisterListener();
        receiverbankRegisterListener();
        receiverRegisterListener();
        accepterFinOrgRegisterListener();
        creditlimitClick();
        this.addClickListeners("accepteraccount");
    }

    /**
     * Routes the credit-limit picker through beforeF7Select, which validates the bill and passes
     * the credit-use parameters; a missing control is ignored.
     */
    private void creditlimitClick() {
        logger.info("creditlimitClick is start");
        BasedataEdit creditLimitEdit = (BasedataEdit) this.getControl("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            creditLimitEdit.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    /**
     * 授信占用校验逻辑
     */
    private String creditLimitValidator() {
        // Returns the concatenated messages for a missing or zero credit total, a missing expiry
        // date and a missing currency. An empty string means the credit limit may be picked.
        StringBuilder message = new StringBuilder();
        if (EmptyUtil.isEmpty(this.getModel().getValue("creditamount"))
                || ((BigDecimal) this.getModel().getValue("creditamount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append(
                    ResManager.loadKDString("请先录入分录的占用授信额度！", "PayableApplyBillBatchEdit_11", "tmc-cdm-formplugin"));
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("draftbillexpiredate"))) {
            message.append(new CdmBizResource().getPbDraftbillexpiredateChecknull());
        }
        if (this.getModel().getValue("currency") == null) {
            message.append(new CdmBizResource().getPbCurrencyChecknull());
        }
        return message.toString();
    }

    /**
     * Only adds a close callback, so the picked organisation is written in closedCallBack.
     */
    private void accepterFinOrgRegisterListener() {
        BasedataEdit accepterFinOrg = (BasedataEdit) this.getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "accepterfinorg")));
    }

    /**
     * Adjusts the receiver picker's filters. It rewrites the org id inside the second nested
     * filter to the current row's drawer company, and for organisation payees it adds a
     * fisbankroll filter and the orgFuncId parameter.
     */
    private void receiverRegisterListener() {
        if (this.getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = (BasedataEdit)this.getControl("receiver");
            // payeetype is read once, when listeners are registered, not each time the picker
            // opens.
            String payeetype = this.getModel().getValue("payeetype") == null?"":this.getModel().getValue("payeetype").toString();
            if (receiver != null) {
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
                    DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                    DynamicObject drawercompanyDO = dataEntity.getDynamicObject("drawercompany");
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        // Uses the drawer company's id, or the header company's id when that id is
                        // null.
                        long orgID = drawercompanyDO.getPkValue() == null ? Long.parseLong(companyDO.getPkValue().toString()) : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                        if (!EmptyUtil.isEmpty(qFilters)) {
                            // The second nested filter is only edited when the first filter has
                            // more than one nested filter.
                            List<QFilter.QFilterNest> nests = qFilters.get(0).getNests(true);
                            if (!EmptyUtil.isEmpty(nests) && nests.size() > 1) {
                                QFilter qFilter = nests.get(1).getFilter();
                                String value = (String)qFilter.getValue();
                                if (!EmptyUtil.isEmpty(value)) {
                                    // The text before the first "=" is kept and the org id is
                                    // appended with a closing parenthesis, so "x=1)" with org id 5
                                    // becomes "x=5)".
                                    String[] values = value.split("=");
                                    qFilter.__setValue(values[0] + "=" + orgID + ")");
                                }
                            }
                        }
                    }
                    // Organisation payees get the fisbankroll "1" filter appended to the existing
                    // ones, plus the orgFuncId parameter as given.
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll","=","1");
                        showParameter.setCustomParam("orgFuncId","08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * Only registers the receiverbank close callback, which receiverbankCloseCallback handles.
     */
    private void receiverbankRegisterListener() {
        if (this.getModel().getProperty("receiverbank") != null) {
            BasedataEdit receiverbank = (BasedataEdit)this.getControl("receiverbank");
            if (receiverbank != null) {
                receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * The receiver account field's button opens the receiver's bank account list through
     * showBankInfo.
     */
    private void receiveraccountRegisterListener() {
        TextEdit receiveraccount = (TextEdit)this.getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableApplyBillBatchEdit.this.showBankInfo();
            }
        });
    }

    /**
     * Dispatches pop-up results by action id: the credit limit JSON, the base draft number,
     * imported rows, and the picker callbacks registered by the listeners.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals("creditlimit", actionId)) { // 授信额度流水号
            // The credit limit picker returns a JSON string parsed into CreditLimitF7ResBean; any
            // other return type is ignored. Its limit id, business amount, target currency and
            // exchanged amount fill the credit fields.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData,
                        CreditLimitF7ResBean.class);
                Long creditLimitId = res.getCreditLimitId();
                this.getModel().setValue("creditlimit", creditLimitId);
                // Writing creditamount passes through the creditamount case of propertyChanged,
                // which zeroes it if it exceeds the amount total.
                this.getModel().setValue("creditamount", res.getRealBizAmt());
                this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
                this.getModel().setValue("amountofcredit", res.getExchangeAmt());
            }
        } else if (StringUtils.equals("basedraftbillno", actionId) && null != returnData) { // 设置base单号
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
            // Only the first selected row's key is used.
            this.getModel().setValue("basedraftbillno", ((ListSelectedRow) rows.get(0)).getPrimaryKeyValue());
        } else if (StringUtils.equals("cas_entryimport", actionId) && null != returnData) {
            logger.info("EntryImport >> Data>> " + SerializationUtils.toJsonString(returnData));
            // The returned map must hold the imported rows under "rowDatas".
            entryImportDataHandler((Map<String, Object>)returnData);
            getPageCache().remove("cdm_entryimportCache");
        } else {
            // Every other action id expects a list selection. A null result does nothing, and only
            // the first selected row is used.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows != null) {
                ListSelectedRow row = rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch (actionId) {
                        case "drawercompany":// 出票单位
                            drawercompanyCloseCallback(row);
                            break;
                        case "draweraccount":// 出票人账号
                            draweraccountCloseCallback(row);
                            break;
                        case "receiveraccount":// 收款人账号
                            receiveraccountCloseCallback(row, "receiver", "receiveraccount");
                            break;
                        case "receiverbank":// 收方银行行号
                            receiverbankCloseCallback(row);
                            break;
                        case "company":// 付款单位
                            companyCloseCallBack(row);
                            break;
                        case "accepterfinorg": // 承兑机构
                            this.getModel().setValue("accepterfinorg", row.getPrimaryKeyValue());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the header company from the picked row and switches the currency to the company's base
     * currency when one is found.
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) row.getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            this.getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }

    /**
     * Sets the receiver bank and fills its union number from the bd_bebank record.
     */
    private void receiverbankCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if (EmptyUtil.isNoEmpty(bdBebankDO)) {
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Uses the list row's name as the drawer name.
     */
    private void drawercompanyCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("drawercompany", row.getPrimaryKeyValue());
        this.getModel().setValue("drawername", row.getName());
    }

    /**
     * The list row's number becomes the drawer account name shown in the row.
     */
    private void draweraccountCloseCallback(ListSelectedRow row) {
        this.getModel().setValue("draweraccountname", row.getNumber());
        this.getModel().setValue("draweraccount", row.getPrimaryKeyValue());
    }

    /**
     * Handles a bank account picked from showBankInfo's list. Suppliers and customers with no
     * internal organisation, or with one while the header company is internal, take account and
     * bank from their own bank row via dealSupplierOrCustomer. Users take the number and the
     * er_payeer bank. Everything else, including organisations, takes the number and the
     * bd_accountbanks bank.
     */
    private void receiveraccountCloseCallback(ListSelectedRow row, String user, String account) {
        Object entryKey = row.getEntryPrimaryKeyValue();
        DynamicObject dataEntity = (DynamicObject) this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = dataEntity.getDynamicObject(user);
        String entityName = receiver.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        // isInternalOrg stays false unless the field is the receiver and the receiver is a
        // supplier or customer.
        boolean isInternalOrg = false;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(receiver);
            IDataModel model = this.getModel();
            DynamicObject draftTradeBill = model.getDataEntity();
            if (user.equalsIgnoreCase("receiver")) {
                isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            }
        }
        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))
                && innerOrg != null && isInternalOrg) {
            dealSupplierOrCustomer(user, account, entryKey, receiver);
        } else if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer"))
                && innerOrg == null) {
            dealSupplierOrCustomer(user, account, entryKey, receiver);
        } else if (StringUtils.equals(entityName, "bos_user")) {
            this.getModel().setValue(account, row.getNumber());
            if (user.equalsIgnoreCase("receiver")) {
                fillUserData(row);
            }
        } else {
            this.getModel().setValue(account, row.getNumber());
            if (user.equalsIgnoreCase("receiver")) {
                fillOther(row);
            }
        }
    }

    /**
     * Loads the picked bd_accountbanks record; its bank's union number fills receiverbankno. The
     * bank's linked bd_bebank, if any, becomes the receiver bank; otherwise the receiver bank is
     * cleared.
     */
    private void fillOther(ListSelectedRow row) {
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                this.getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    this.getModel().setValue("receiverbank", bebankDO.getPkValue());
                } else {
                    this.getModel().setValue("receiverbank", null);
                }
            }
        }
    }

    /**
     * Loads the picked er_payeer record and fills the receiver bank and its union number from the
     * payee's bank.
     */
    private void fillUserData(ListSelectedRow row) {
        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
        if (EmptyUtil.isNoEmpty(payeerDO)) {
            DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
            this.getModel().setValue("receiverbank", payerbankDO);
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(),
                    payerbankDO.getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Sets the receiver bank from a supplier or customer bank row, even when empty, and fills its
     * union number by loading that bank's record.
     */
    private void fillSupplierOrCustomer(DynamicObject entry) {
            this.getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
            if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {
                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(),
                        entry.getDynamicObject("bank").getDataEntityType().getName());
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
            }
    }


    /**
     * Only registers the company close callback, which companyCloseCallBack handles.
     */
    private void companyRegisterListener() {
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = (BasedataEdit) this.getControl("company");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Limits drawer company choices to the organisations the current user is authorised for under
     * this app and entity, passed as the range parameter, and registers the drawercompany
     * callback.
     */
    private void drawerRegisterListener() {
        if (this.getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = (BasedataEdit) this.getControl("drawercompany");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 出票单位只能选当前用户有权限的资金组织
                    Long userPK = RequestContext.get().getCurrUserId();
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String dataEntityName = this.getModel().getDataEntityType().getName();
                    // The permission item id is passed to the helper exactly as written.
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, dataEntityName, "47150e89000000ac");
                    showParameter.setCustomParam("range", orgIdSet);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * When the current row has a drawer company, replaces all drawer-account filters with that
     * company's bank accounts in normal status. Virtual accounts are always excluded, and the
     * draweraccount callback is registered.
     */
    private void draweraccountRegisterListener() {
        if (this.getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = (BasedataEdit) this.getControl("draweraccount");
            if (draweraccount != null) {
                draweraccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    DynamicObject companyDO = this.getModel().getDataEntity().getDynamicObject("company");
                    DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY,this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                    DynamicObject drawercompanyDO = dataEntity.getDynamicObject("drawercompany");
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        // Same fallback as the receiver picker: the drawer company's id, or the
                        // header company's id when that is null.
                        long orgID = drawercompanyDO.getPkValue() == null ? Long.parseLong(companyDO.getPkValue().toString()) : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        QFilter filter1 = new QFilter("acctstatus", "=", "normal");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        // clear() drops any filters already on the list, so only the company and
                        // status filters apply, with the non-virtual filter added after.
                        qfilter.clear();
                        qfilter.add(filter);
                        qfilter.add(filter1);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * 显示各个收款人信息
     */
    private void showBankInfo() {
        // Opens the bank account list that matches the current row's receiver type, with callback
        // id receiveraccount. Suppliers and customers with no internal organisation and no bank
        // rows get a tip instead. Without a receiver, a tip is shown unless the payee type is
        // other.
        DynamicObject draftTradeBill = this.getModel().getEntryRowEntity(ENTRY_ENTITY,
                this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        DynamicObject receiver = draftTradeBill.getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            if (StringUtils.equals(receiverEntityType, "bd_supplier")
                    || StringUtils.equals(receiverEntityType, "bd_customer")) {
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType,"entry_bank",qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        this.getView().showTipNotification(new CdmBizResource().getTipCsNull());
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            // For internal suppliers and customers, whether the header company is itself an
            // internal organisation decides between their own bank list and the organisation's
            // account list.
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(this.getModel().getDataEntity().getDynamicObject("company"));
            switch (receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {
                        if(isInternalOrg) {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                        }else{
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {
                        if(isInternalOrg) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                        }else{
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bos_org":
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(receiverId);
                    break;
                case "bos_user":
                    lsp = ListConstructorHelper.getPayeerInfoShowParameter(receiverId);
                    break;
                default:
                    break;
            }
            if (lsp != null) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "receiveraccount");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        } else {
            // 当收款人信息类型为其它时不提示
            Object payeetypeObj = draftTradeBill.getString("payeetype");
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if (!StringUtils.equals(payeetype,PayeeTypeEnum.OTHER.getValue())) {
                    switchPromiser("receiver");
                }
            }  else {
                switchPromiser("receiver");
            }
        }
    }

    /**
     * 提示收款人为空
     */
    private void switchPromiser(String accountName) {
        // Shows the empty-receiver tip for the receiver key; any other key does nothing.
        switch (accountName) {
            case "receiver":
                this.getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
                return;
            default:
        }
    }

    /**
     * 处理导入的数据
     */
    @SuppressWarnings("unchecked")
    private void entryImportDataHandler(Map<String, Object> returnData) {
        // Handles rows returned by the import form. It first deletes existing rows with an empty
        // amount, then adds one entry per imported row through the newentry operation so new-row
        // defaults apply, and writes each mapped column into it.
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<Integer> deleteList = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entrydy = entryEntitys.get(i);
            // Rows with no amount are treated as blank and removed before the import.
            if(EmptyUtil.isEmpty(entrydy.getBigDecimal("amount"))) {
                deleteList.add(i);
            }
        }
        int[] deleteNum1 = new int[deleteList.size()];
        for(int k = 0; k < deleteList.size(); k++) {
            deleteNum1[k] = deleteList.get(k);
        }
        this.getModel().deleteEntryRows(ENTRY_ENTITY, deleteNum1);
        getView().updateView(ENTRY_ENTITY);
        deleteList.clear();
        List<Map<String, String>> rowDatas = (List<Map<String, String>>)returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();
        boolean isdelete = false;
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            // Running newentry triggers afterDoOperation's newentry branch, and the row index read
            // next is where this import row is written.
            this.getView().invokeOperation("newentry");
            // 分录行序号
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != null && !CasHelper.isEmpty(value) || !"entryentity_id".equals(key)) {
                        switch (key) {
                            // Drawer accounts are matched in bd_accountbanks by bank account
                            // number or by number; when no match is found, null is written.
                            case "draweraccount.bankaccountnumber": {
                                QFilter qFilter = new QFilter("bankaccountnumber", "=", value);
                                DynamicObject drawerAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,name,bank,bankaccountnumber", new QFilter[] { qFilter });
                                this.getModel().setValue("draweraccount", drawerAccount, rowIndex);
                                break;
                            }
                            case "draweraccount.number":
                                QFilter qFilterNumber = new QFilter("number", "=", value);
                                DynamicObject drawerAccountByNum = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,name,bank,bankaccountnumber", new QFilter[] { qFilterNumber });
                                this.getModel().setValue("draweraccount", drawerAccountByNum, rowIndex);
                                break;
                            case "payeetype":
                                // The display label is turned into an entity name, and skip stops
                                // the payeetype case from clearing the receiver fields.
                                String payType = row.get("payeetype");
                                String payeetype = getPayRecType(payType);
                                this.skip = true;
                                this.getModel().setValue(key, payeetype, rowIndex);
                                break;
                            case "receivertype":
                                // The receiver type is also derived from the payeetype column, not
                                // from a column of its own.
                                String rectype = row.get("payeetype");
                                // 获取收款人类型
                                String rectypeEm = getPayRecType(rectype);
                                this.getModel().setValue(key, rectypeEm, rowIndex);
                                break;
                            case "receivername":
                            case "receiver.name": {
                                String recType = row.get("payeetype");
                                String payeetypeStr = getPayRecType(recType);
                                // Receivers are looked up by name in the entity named by the payee
                                // type. An unknown or other type, an empty name, or no match
                                // leaves the row unchanged.
                                if (EmptyUtil.isEmpty(payeetypeStr) || "other".equals(payeetypeStr) || EmptyUtil.isEmpty(value)) {
                                    break;
                                }
                                // 根据名称获取对应名称实体对象
                                QFilter qFilter = new QFilter("name", "=", value);
                                DynamicObject receiver = TmcDataServiceHelper.loadSingle(payeetypeStr, "id,name,number", new QFilter[] {qFilter});
                                if(EmptyUtil.isEmpty(receiver)) {
                                    break;
                                }
                                //根据收款人的名称回填
                                this.getModel().setValue("receivertype", payeetypeStr, rowIndex);
                                // skip before receiver stops receiverChange from clearing the bank
                                // fields. It is reset after receivername, which skip does not
                                // cover, so the flag does not swallow a later change.
                                this.skip = true;
                                this.getModel().setValue("receiver", receiver.getPkValue(), rowIndex);
                                this.skip = true;
                                this.getModel().setValue("receivername", receiver.get("name"), rowIndex);
                                this.skip = false;
                                break;
                            }
                            case "receiver.number":
                                String rectypeNum = row.get("payeetype");
                                String rectypeStr = getPayRecType(rectypeNum);
                                if (EmptyUtil.isEmpty(rectypeStr) || "other".equals(rectypeStr) || EmptyUtil.isEmpty(value)) {
                                    break;
                                }
                                QFilter qFilterRecNum = new QFilter("number", "=", value);
                                DynamicObject recOrg = TmcDataServiceHelper.loadSingle(rectypeStr, "id,name", new QFilter[] {qFilterRecNum});
                                if(EmptyUtil.isEmpty(recOrg)) {
                                    break;
                                }
                                this.getModel().setValue("receivertype", rectypeStr, rowIndex);
                                this.skip = true;
                                this.getModel().setValue("receiver", recOrg.getPkValue(), rowIndex);
                                this.skip = true;
                                this.getModel().setValue("receivername", recOrg.get("name"), rowIndex);
                                this.skip = false;
                                break;
                            case "receiverbank":
                            case "receiverbank.number":
                                // The bank is matched by number in bd_bebank whether the column is
                                // receiverbank or receiverbank.number.
                                QFilter qFilterRecBankNum = new QFilter("number", "=", value);
                                DynamicObject revBank = TmcDataServiceHelper.loadSingle("bd_bebank", "id,name", new QFilter[] {qFilterRecBankNum});
                                if(EmptyUtil.isEmpty(revBank)) {
                                    break;
                                }
                                this.getModel().setValue("receiverbank", revBank.getPkValue(), rowIndex);
                                break;
                            case "drawerorg.number":
                                QFilter qFilterDrawerOrgNum = new QFilter("number", "=", value);
                                DynamicObject drawerOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id,name", new QFilter[] {qFilterDrawerOrgNum});
                                if(EmptyUtil.isEmpty(drawerOrg)) {
                                    break;
                                }
                                this.getModel().setValue("drawerorg", drawerOrg.getPkValue(), rowIndex);
                                break;
                            // drawerbankno is ignored; setting the drawer account fills it through
                            // draweraccountChange.
                            case "drawerbankno":
                                break;
                            default:
                                // Other columns are written as raw strings when the key is a model
                                // property, and ignored otherwise.
                                IDataEntityProperty property = this.getModel().getProperty(key);
                                if(property == null) {
                                    break;
                                }
                                this.getModel().setValue(key, value, rowIndex);
                                break;
                        }
                    }
                }
                if(isdelete){
                    throw new KDBizException(errorInfo.toString());
                }
            } catch (KDBizException bizExp) {
                // A business exception stops the import at that row; rows already added stay in
                // the grid.
                logger.info("EntryImport >> data >> " + bizExp);
                break;
            }
        }
        // Any collected error text deletes the listed rows and then shows a detail message.
        if (!CasHelper.isEmpty(errorInfo.toString())) {
            int[] deleteNum2 = new int[deleteList.size()];
            for(int k = 0; k < deleteList.size(); k++){
                deleteNum2[k] = deleteList.get(k);
            }
            this.getModel().deleteEntryRows(ENTRY_ENTITY, deleteNum2);
            this.getView().showMessage(
                    ResManager.loadKDString(
                            "部分数据导入异常, 请点击展示详情查看!",
                            "PayableApplyBillBatchEdit_2", "tmc-cdm-formplugin"),
                            errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * Maps a payee type label from the import, compared with the current language's resource
     * texts, to an entity name. Company and business unit both become bos_org, supplier becomes
     * bd_supplier, customer bd_customer, and employee bos_user; anything else, including null,
     * becomes "other".
     */
    private String getPayRecType(String value){
        String payeetype;
        if(ResManager.loadKDString("公司", "PayableApplyBillBatchEdit_9", "tmc-cdm-formplugin").equals(value)){
            payeetype = "bos_org";
        } else if(ResManager.loadKDString("供应商", "PayableApplyBillBatchEdit_5", "tmc-cdm-formplugin").equals(value)){
            payeetype = "bd_supplier";
        } else if(ResManager.loadKDString("客户", "PayableApplyBillBatchEdit_10", "tmc-cdm-formplugin").equals(value)){
            payeetype = "bd_customer";
        } else if(ResManager.loadKDString("职员", "PayableApplyBillBatchEdit_7", "tmc-cdm-formplugin").equals(value)){
            payeetype = "bos_user";
        } else if(ResManager.loadKDString("业务单元", "PayableApplyBillBatchEdit_8", "tmc-cdm-formplugin").equals(value)) {
            payeetype = "bos_org";
        } else {
            payeetype = "other";
        }
        return payeetype;
    }

    /**
     * Keeps the count field equal to the number of entry rows after a row is added.
     */
    @Override
    // 更新分录总条数
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        updateCountBalanceAmt();
    }

    @Override
    // 更新分录总条数
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        updateCountBalanceAmt();
    }

    /**
     * Writes the current entry row count into the header count field; used after both adding and
     * deleting rows.
     */
    private void updateCountBalanceAmt() {
        getModel().updateCache();
        getModel().setValue("count",getModel().getEntryRowCount(ENTRY_ENTITY));
    }

    /**
     * 处理供应商、客户 收款人、收方银行等信息
     */
    private void dealSupplierOrCustomer(String user, String account, Object entryKey, DynamicObject receiver) {
        // Loads the receiver's bank data by the picked bank row's id, finds that exact row in
        // entry_bank, and copies its bank account into the given account field. For the receiver,
        // it also copies the bank and its union number.
        DynamicObject bank = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(), "bankaccount,bank", new QFilter[] {
                new QFilter("entry_bank.id", "=", entryKey) });
        if (!EmptyUtil.isEmpty(bank)) {
            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
            if (!EmptyUtil.isEmpty(entryBank))
                for (DynamicObject entry : entryBank) {
                    if (entry.getPkValue().equals(entryKey)) {
                        this.getModel().setValue(account, entry.getString("bankaccount"));
                        if (user.equalsIgnoreCase("receiver"))
                            fillSupplierOrCustomer(entry);
                        break;
                    }
                }
        }
    }

    /**
     * Runs before the credit limit picker opens. It validates the credit total, expiry date and
     * currency, then fills a CreditLimitUseBean with bill id and number, organisation, currency,
     * credit organisation, credit type and variety, amounts, and a 13-month period, and passes it
     * as KEY_F7PARAM. Any failed check cancels the picker with a message.
     */
    private void beforeF7Select(BeforeF7SelectEvent evt) {
        String message = creditLimitValidator();
        if (EmptyUtil.isNoEmpty(message)) {
            getView().showErrorNotification(message);
            evt.setCancel(true);
            return;
        }
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        Long id = (Long) this.getModel().getValue("id");
        // 新单据先生成业务单据ID
        if (id == null || id.equals(0L)) {
            // A new bill has no id yet, so one is generated and written into the model, which lets
            // the credit usage reference the bill before it is saved.
            id = DB.genLongId(getModel().getDataEntityType().getAlias());
            getModel().setValue("id", id);
        }
        useBean.setPkId(id);
        useBean.setBillNo((String) this.getModel().getValue("billno"));
        useBean.setEntityName("cdm_payablebill_ap_manual");
        // The header company and currency must be set; the validator has already required the
        // currency.
        useBean.setOrgId((Long) ((DynamicObject)this.getModel().getValue("company")).getPkValue());
        useBean.setCurrencyId((Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue());
        DynamicObject draftbilltype = (DynamicObject) this.getModel().getDataEntity()
                .getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            String settlementType = draftbilltype.getString("settlementtype");
            // Bank acceptance takes the credit organisation from creditlimitorg, as a financial
            // institution.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                DynamicObject creditlimitorg = this.getModel().getDataEntity().getDynamicObject("creditlimitorg");
                if (EmptyUtil.isEmpty(creditlimitorg)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先填写授信占用机构。", "PayableApplyBillBatchEdit_12",
                                    "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                useBean.setFinOrgId(creditlimitorg.getLong("id"));
                useBean.setCreditFinType("bd_finorginfo");
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) { // 商业承兑汇票
                // Business acceptance with inner credit uses creditlimitcompany as an
                // organisation. Otherwise every row needs the same non-empty drawer bank name, and
                // the bank of the first row's drawer account is used.
                boolean innerCreditLimit = (boolean)this.getModel().getValue("innercreditlimit");
                if (innerCreditLimit) { // 内部授信
                    DynamicObject creditlimitcompany = this.getModel().getDataEntity()
                            .getDynamicObject("creditlimitcompany");
                    if (EmptyUtil.isEmpty(creditlimitcompany)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先填写授信占用机构。",
                                "PayableApplyBillBatchEdit_12", "tmc-cdm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    useBean.setFinOrgId(creditlimitcompany.getLong("id"));
                    useBean.setCreditFinType("bos_org");
                } else {
                    DynamicObjectCollection entryentitys = this.getModel().getEntryEntity(ENTRY_ENTITY);
                    if (!EmptyUtil.isNoEmpty(entryentitys)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请先填写出票人开户银行。", "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    Set<String> drawerBankNameSet = new HashSet<>(8);
                    for (DynamicObject entryentity : entryentitys) {
                        String drawerBankName = entryentity.getString("drawerbankname");
                        if (EmptyUtil.isEmpty(drawerBankName)) {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "请先填写出票人开户银行。", "PayableApplyBillBatchEdit_13", "tmc-cdm-formplugin"));
                            evt.setCancel(true);
                            return;
                        }
                        drawerBankNameSet.add(drawerBankName);
                    }
                    // More than one distinct drawer bank name across the rows refuses the pick.
                    if (EmptyUtil.isNoEmpty(drawerBankNameSet) && drawerBankNameSet.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("分录的出票人开户银行不一致。",
                                "PayableApplyBillBatchEdit_14", "tmc-cdm-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    DynamicObject drawerAccount = entryentitys.get(0).getDynamicObject("draweraccount");
                    // If the first row has no drawer account, no credit organisation is set.
                    if (EmptyUtil.isNoEmpty(drawerAccount)) {
                        DynamicObject bank = drawerAccount.getDynamicObject("bank");
                        useBean.setFinOrgId(bank.getLong("id"));
                        useBean.setCreditFinType("bd_finorginfo");
                    }
                }
            }
            // The draft type's own credit type is used if set; otherwise the credit type marked
            // iscomprehensive "1" is loaded.
            DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
            if (EmptyUtil.isNoEmpty(credittypeDO)) {
                useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
            } else {
                DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive",
                            new QFilter[] { new QFilter("iscomprehensive", "=", "1") });
                useBean.setCreditTypeId((Long)creditType.getPkValue());

            }
            useBean.setCreditVariety(draftbilltype.getString("name"));
        }
        // bizdate must be set. The period runs from bizdate to 13 months later via Calendar, which
        // clamps to month end, so day 31 moving into a 30-day month ends on day 30.
        Date bizdate = (Date)this.getModel().getValue("bizdate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizdate);
        calendar.add(Calendar.MONTH, 13);
        Date afterTime = calendar.getTime();
        // Both the business amount and the maximum amount are the header credit total.
        useBean.setBizAmt((BigDecimal)this.getModel().getValue("creditamount"));
        useBean.setMaxAmt((BigDecimal)this.getModel().getValue("creditamount"));
        useBean.setStartDate(bizdate);
        useBean.setEndDate(afterTime);
        FormShowParameter sp = evt.getFormShowParameter();
        sp.setCustomParam("KEY_F7PARAM", useBean);
        // The picker's result comes back to closedCallBack under the "creditlimit" action id.
        sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
    }
}
