/*
 * Drives the payable draft bill edit form, keeping its dependent fields consistent while the user
 * works. The lifecycle hooks (beforeBindData, afterCreateNewData, afterBindData, afterCopyData)
 * set defaults, visibility and required flags from the draft bill type's settlement type and bill
 * medium. propertyChanged sends each field edit to a helper that recalculates amounts, sub-bill
 * ranges, dates and bank details. registerListener attaches before-F7 and button listeners that
 * filter lookup lists and open pickers with a CloseCallBack; closedCallBack later uses that
 * callback's action id to write the chosen row back. The shared skip flag lets a helper write a
 * field without that field's own change case running. Operations are checked in beforeDoOperation
 * and beforeItemClick, confirmed in confirmCallBack, and followed by refreshes, messages or linked
 * forms in afterDoOperation.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 应付票据编辑界面插件
 */
public class PayableBillEdit extends AbstractTmcBillEdit {
    private static final Log logger = LogFactory.getLog(PayableBillEdit.class);

    /**
     * One-shot guard shared by the amount helpers. calculateSubBill, setSuretyAmount and
     * setCreditAmount set it just before they write amount, suretymoney or creditamount. The next
     * propertyChanged call that gets past the locamt check clears it and returns early. That stops
     * the written field's own case from recalculating the field that was just derived from it.
     */
    private boolean skip = false;
    /**
     * The same key serves as the click-listener control key registered in registerListener, the
     * CloseCallBack action id used in showBdAccountBanksInfo, and the case label in
     * closedCallBack, so all three must stay equal.
     */
    private static final String BALEAC_ACTIONID = "baleac";

    /**
     * Adjusts an already-loaded bill before it is shown. It covers CAS-sourced defaults and locks,
     * accept-date visibility, reloading the credit use, modify-mode status, electronic draft
     * status, toolbar hiding and the acceptance-flag fields. Each step reads the model as bound,
     * so the steps see the values written by the steps before them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills supperbillamount only when it is still empty, so a saved value is never
        // overwritten on load.
        fillBillAmount();
        // For CAS-sourced bills opened as new or in edit mode, amount is locked. casamount keeps
        // the amount it had when first shown, unless casamount already holds a value.
        if (SourceEnum.CAS.getValue().equals(getModel().getValue("source"))
                && (BillOperationStatus.ADDNEW.equals(
                ((BillShowParameter) getView().getFormShowParameter()).getBillStatus())
                || BillOperationStatus.EDIT.equals(
                ((BillShowParameter) getView().getFormShowParameter()).getBillStatus()))) {
            Object casAmount = getModel().getValue("casamount");
            if (EmptyUtil.isEmpty(casAmount)) {
                getModel().setValue("casamount", getModel().getValue("amount"));
            }
            getView().setEnable(false, new String[]{"amount"});
        }

        // Only a new CAS-sourced bill gets a default promissory number and, when it has no expiry
        // date yet, the default expiry computed from the issue date.
        if (SourceEnum.CAS.getValue().equals(getModel().getValue("source"))
                && BillOperationStatus.ADDNEW.equals(
                ((BillShowParameter) getView().getFormShowParameter()).getBillStatus())) {

            getDefaultDraftNo();

            Object value = getModel().getValue("draftbillexpiredate");
            if (EmptyUtil.isEmpty(value)) {
                issuedateChange();
            }
        }
        setAcceptDate();

        // When a credit limit is already linked, the credit currency and occupied amount are
        // refreshed from the unreleased credit-use record that points at this bill's id.
        Object creditlimit = getModel().getValue("creditlimit");
        if (EmptyUtil.isNoEmpty(creditlimit)) {
            long billId = (Long) getModel().getDataEntity().getLong("id");
            loadCreditUse(billId);
        }

        // A non-null modifydata custom parameter marks the form as opened for modifying existing
        // data. In that mode setBillStatus switches a new-status view to edit and sets modifytag,
        // which beforeDoOperation later checks on save.
        if (getView().getFormShowParameter().getCustomParam("modifydata") != null) {
            setBillStatus();
        }

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter.getCustomParam("modifydata") != null) {
            getView().setEnable(false, new String[]{"creditlimitorg", "creditlimitcompany"});
        }

        setEleStatus();

        // When the sourceBill custom parameter makes DraftHelper ask for it, every action button
        // listed in setToolBarVisible is hidden, which leaves the bill effectively read-only in
        // this view.
        if (DraftHelper.needToHideToolForRecAndPayBill((String) getView().getFormShowParameter().getCustomParam("sourceBill"))) {
            setToolBarVisible();
        }

        setAcpFlgVisible();

        // Bills generated from an apply bill keep the surety money they were given, so the field
        // is locked.
        if (SourceEnum.APPLY.getValue().equals(getModel().getValue("source"))) {
            getView().setEnable(false, new String[]{"suretymoney"});
        }
    }

    private void setToolBarVisible() {
        getView().setVisible(Boolean.FALSE,
                new String[]{"bar_save", "bar_del", "bar_submit", "bar_unsubmit",
                        "bar_invalid", "bar_audit", "bar_unaudit", "generatevoucher",
                        "bar_drawbill", "submiteledraft", "relatedprebill", "bar_remit",
                        "bar_payinterest", "bar_track", "bar_print", "bar_refresh"});
    }

    /**
     * Seeds supperbillamount when it is empty: it gets the face amount for draft types other than
     * check or promissory, and zero for those two. Example: a bank acceptance type with amount
     * 5000 gives 5000, while a promissory type gives 0.
     */
    private void fillBillAmount() {
        if (EmptyUtil.isEmpty(getModel().getValue("supperbillamount"))) {
            boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType((DynamicObject) getModel().getValue("draftbilltype"));
            getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? getModel().getValue("amount") : BigDecimal.ZERO);
        }
    }

    /**
     * Sets up a brand-new bill. It fills the expiry date from the issue date, takes the currency
     * from the company's base currency and the drawer name from the company, and picks a
     * promissory number. It hides the acceptance-flag fields until setAcpFlgVisible decides
     * otherwise. Finally it applies the draft-type rules for electronic status, bank numbers,
     * accept date and accepter account.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        issuedateChange();
        DynamicObject companyDO = getModel().getDataEntity().getDynamicObject("company");
        if (!EmptyUtil.isEmpty(companyDO)) {
            // getBaseCurrency may return nothing, in which case the currency chosen by the form
            // stays as it is.
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) ((DynamicObject) companyDO).getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                getModel().setValue("currency", baseCurrency.getPkValue());
            }
            getModel().setValue("drawername", companyDO.getString("name"));
        }
        getDefaultDraftNo();

        ((FieldEdit) (Object) getView().getControl("receiver")).setMustInput(true);

        getView().setVisible(false, new String[]{"acpflg", "acpfer", "baltyp", "baleac"});

        // Runs before the draft-type rules so that supperbillamount and the sub-bill fields start
        // from the current split flag and amount.
        initializeSubBillInfo();
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            setEleStatus();
            // For bank acceptance the accepter account is taken from accepterfinorg. For
            // commercial acceptance it is taken from acceptercompany. Other settlement types leave
            // it unchanged.
            if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                getModel().setValue("accepteraccount", "0");
                DynamicObject accepterfinorg = (DynamicObject) getModel().getValue("accepterfinorg");
                getModel().setValue("accepteraccount", accepterfinorg);
            } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {

                DynamicObject acceptercompany = (DynamicObject) getModel().getValue("acceptercompany");
                getModel().setValue("accepteraccount", acceptercompany);
            }
            setBankNoMust(draftBillType);
            setAcceptDateMust(draftBillType);
            setAcpFlgVisible();
        }
    }

    /**
     * Shows acpflg, acpfer, baltyp and baleac only when three things hold: the draft type settles
     * by bank, the medium is electronic, and the accepter financial org's bank category has a
     * bd_bankcgsetting whose type_code is "308". With no draft type nothing changes. With no
     * accepter org or bank category, typeCode stays empty and the fields are hidden.
     */
    private void setAcpFlgVisible() {
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");
            String billMedium = draftBillType.getString("billmedium");
            String typeCode = "";
            DynamicObject accepterFinOrg = (DynamicObject) getModel().getValue("accepterfinorg");
            if (EmptyUtil.isNoEmpty(accepterFinOrg)) {
                DynamicObject bankCate = accepterFinOrg.getDynamicObject("bank_cate");
                if (EmptyUtil.isNoEmpty(bankCate)) {
                    // The bank category id is used directly as the primary key of
                    // bd_bankcgsetting. Only the first loaded record is read.
                    DynamicObject[] bankCgSettings = TmcDataServiceHelper.load(new Object[]{bankCate.getLong("id")},
                            EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
                    if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                        typeCode = bankCgSettings[0].getString("type_code");
                    }
                }
            }
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
                    && StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue())
                    && StringUtils.equals(typeCode, "308")) {
                getView().setVisible(true, new String[]{"acpflg", "acpfer", "baltyp", "baleac"});
            } else {
                getView().setVisible(false, new String[]{"acpflg", "acpfer", "baltyp", "baleac"});
            }
        }
    }

    /**
     * Keeps eledraftstatusnew in line with the medium. For electronic split bills an empty status
     * is set to "registering". Non-electronic bills have the status cleared. Electronic bills that
     * are not split keep whatever value they have.
     */
    private void setEleStatus() {
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String billMedium = draftBillType.getString("billmedium");
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                // Unboxes issplit directly, so the model must hold a Boolean here.
                boolean issplit = (Boolean) getModel().getValue("issplit");
                if (issplit) {
                    Object eledraftstatusnew = getModel().getValue("eledraftstatusnew");
                    if (EmptyUtil.isEmpty(eledraftstatusnew)) {
                        getModel().setValue("eledraftstatusnew", "registering");
                    }
                }
            } else {
                getModel().setValue("eledraftstatusnew", null);
            }
        }
    }

    /**
     * Applies the accept-date rule used when the draft type is chosen or a new bill is set up. For
     * commercial or bank acceptance the field is shown and overwritten with the issue date, and it
     * is required only for non-electronic bills. Any other settlement type hides the field and
     * makes it optional.
     */
    private void setAcceptDateMust(DynamicObject draftBillType) {
        String settlementType = draftBillType.getString("settlementtype");
        String billMedium = draftBillType.getString("billmedium");
        Date issueDate = (Date) getModel().getValue("issuedate");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
            getView().setVisible(true, new String[]{"acceptdate"});
            getModel().setValue("acceptdate", issueDate);
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(false);
            } else {
                ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(true);
            }
        } else {
            getView().setVisible(false, new String[]{"acceptdate"});
            ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(false);
        }
    }

    /**
     * The load-time counterpart of setAcceptDateMust. It applies the same visibility and required
     * rules but does not overwrite an existing accept date. The only exception is a bill with a
     * positive sourcebillid and an empty accept date, which is first given the issue date through
     * setAcceptDateMust.
     */
    private void setAcceptDate() {
        DynamicObject draftBillType = (DynamicObject) getModel().getDataEntity().getDynamicObject("draftbilltype");
        // The cast to Long and unboxing assume sourcebillid always holds a number, with 0 meaning
        // no source bill.
        long sourceBillId = (Long) getModel().getValue("sourcebillid");
        if (!EmptyUtil.isEmpty(draftBillType)) {

            if (!EmptyUtil.isEmpty(sourceBillId) && sourceBillId > 0
                    && EmptyUtil.isEmpty(getModel().getValue("acceptdate"))) {
                setAcceptDateMust(draftBillType);
            }

            String settlementType = draftBillType.getString("settlementtype");
            String billMedium = draftBillType.getString("billmedium");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                    || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                getView().setVisible(true, new String[]{"acceptdate"});
                if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                    ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(false);
                } else {
                    ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(true);
                }
            } else {
                getView().setVisible(false, new String[]{"acceptdate"});
                ((DateEdit) (Object) getView().getControl("acceptdate")).setMustInput(false);
            }
        }
    }

    /**
     * For commercial or bank acceptance the drawer, receiver and accepter bank numbers become
     * mandatory, and the accepter account is mandatory only for electronic bills. Any other
     * settlement type makes all four optional again.
     */
    private void setBankNoMust(DynamicObject draftBillType) {
        String settlementType = draftBillType.getString("settlementtype");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
            ((FieldEdit) (Object) getView().getControl("drawerbankno")).setMustInput(true);
            ((FieldEdit) (Object) getView().getControl("receiverbankno")).setMustInput(true);
            ((FieldEdit) (Object) getView().getControl("accepterbankno")).setMustInput(true);
            String billMedium = draftBillType.getString("billmedium");
            if (BillMediumEnum.ELECTRIC.getValue().equals(billMedium)) {
                ((FieldEdit) (Object) getView().getControl("accepteraccount")).setMustInput(true);
            } else {
                ((FieldEdit) (Object) getView().getControl("accepteraccount")).setMustInput(false);
            }
        } else {
            ((FieldEdit) (Object) getView().getControl("drawerbankno")).setMustInput(false);
            ((FieldEdit) (Object) getView().getControl("receiverbankno")).setMustInput(false);
            ((FieldEdit) (Object) getView().getControl("accepterbankno")).setMustInput(false);
            ((FieldEdit) (Object) getView().getControl("accepteraccount")).setMustInput(false);
        }
    }

    /**
     * Hides buttons before data is bound. Remit is hidden when the draft is already paid off or
     * the form is in modify mode. The editing, printing and refresh buttons are hidden when the
     * bill status is discard.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // A null status becomes an empty string so the equality checks below simply fail instead
        // of dereferencing null.
        String draftbillstatus = getModel().getValue("draftbillstatus") == null ? "" : getModel().getValue("draftbillstatus").toString();
        if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PAYOFFED.getValue()) || formShowParameter.getCustomParam("modifydata") != null) {
            getView().setVisible(false, new String[]{"bar_remit"});
        }

        String billstatus = getModel().getValue("billstatus") == null ? "" : getModel().getValue("billstatus").toString();
        if (StringUtils.equals(billstatus, BillStatusEnum.DISCARD.getValue())) {
            getView().setVisible(false, new String[]{"bar_del", "bar_save", "bar_submit", "bar_invalid", "bar_print", "bar_refresh"});
        }
    }

    /**
     * Wires every lookup and button listener on the form, then applies draft-type rules that
     * depend on the loaded data. The listener methods only register lambdas. Their filters read
     * the model when the picker opens, not now.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        companyRegisterListener();
        drawerRegisterListener();
        draweraccountRegisterListener();
        receiveraccountRegisterListener();

        issuePromiserAccountRegisterListener();
        acceptPromiserAccountRegisterListener();

        receiverbankRegisterListener();
        creditlimitClick();
        baseDraftBillnoRegListener();
        receiverRegisterListener();
        accepterFinOrgRegisterListener();

        // Check and promissory draft types cannot be split, so issplit is written as '0' and
        // hidden. Other types show the checkbox. Bank-number requirements follow the settlement
        // type as well.
        DynamicObject draftbilltypeDO = (DynamicObject) getModel().getValue("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                getModel().setValue("issplit", '0');
                getView().setVisible(false, new String[]{"issplit"});
            } else {
                getView().setVisible(true, new String[]{"issplit"});
            }
            setBankNoMust(draftbilltypeDO);
        }

        fillBillAmount();
        // Routes clicks on the accepteraccount and baleac controls to click(), which opens the
        // matching account picker.
        addClickListeners(new String[]{"accepteraccount", BALEAC_ACTIONID});
    }

    /**
     * Only adds a close callback. The chosen accepter financial org is written back by the
     * accepterfinorg case in closedCallBack, which then fires the accepterfinorg change handling.
     */
    private void accepterFinOrgRegisterListener() {
        BasedataEdit accepterFinOrg = (BasedataEdit) (Object) getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener(beforeF7SelectEvent ->
                beforeF7SelectEvent.getFormShowParameter()
                        .setCloseCallBack(new CloseCallBack(this, "accepterfinorg"))
        );
    }

    /**
     * When the payee type is an internal organisation, the receiver list is limited to orgs with
     * fisbankroll = "1" and passes orgFuncId "08" to the list form. Other payee types see the
     * unfiltered list.
     */
    private void receiverRegisterListener() {
        if (getModel().getProperty("receiver") != null) {
            BasedataEdit receiver = (BasedataEdit) (Object) getControl("receiver");
            if (receiver != null) {
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    String payeetype = getModel().getValue("payeetype") == null ? "" : getModel().getValue("payeetype").toString();
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * Handles the two controls registered in registerListener. Nothing happens without a draft
     * bill type, or when the clicked key does not match the settlement type it belongs to.
     */
    @Override
    public void click(EventObject evt) {
        String btnKey = ((Control) evt.getSource()).getKey();
        DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");

        if (EmptyUtil.isNoEmpty(draftBillType)) {
            String settlementType = draftBillType.getString("settlementtype");

            // For commercial acceptance, clicking accepteraccount opens the accepteraccountid
            // basedata picker. The list is filtered to normal, non-virtual bank accounts of the
            // accepter company. The filter replaces the list's own filter and then the
            // virtual-account condition is added to it.
            if ("accepteraccount".equals(btnKey) && SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                BasedataEdit baseData = (BasedataEdit) (Object) getControl("accepteraccountid");
                baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    Long accepterCompanyId = getModel().getValue("acceptercompany") == null ? null : ((DynamicObject) getModel().getValue("acceptercompany")).getLong("id");
                    QFilter qFilter = TmcAccountHelper.getAccountBankFilterByOrg(accepterCompanyId);
                    QFilter filter1 = new QFilter("acctstatus", "=", "normal");
                    QFilter qFilter2 = qFilter.and(filter1);
                    showParameter.getListFilterParameter().setFilter(qFilter2);
                    //过滤虚拟账户
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                });
                baseData.click();
            } else if (BALEAC_ACTIONID.equals(btnKey) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                // For bank acceptance, the baleac button opens a bank account list instead; see
                // showBdAccountBanksInfo.
                showBdAccountBanksInfo();
            }
        }
    }

    /**
     * Opens a bank-account list for the baleac field. It first checks that the company has any
     * bank accounts at all. If none exist, it shows a tip for 2000 ms and opens nothing. Otherwise
     * it narrows the same filter to the drawer company, accounts that are not closed, and, when
     * the accepter org can be loaded, banks of the same financial-org type. The result comes back
     * through the "baleac" close callback.
     */
    private void showBdAccountBanksInfo() {
        String msg = "";
        ListShowParameter lsp = new ListShowParameter();

        DynamicObject company = (DynamicObject) getModel().getValue("company");
        long orgID = company == null ? 0L : company.getLong("id");
        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
        // An empty result means no bank information has been maintained for the company, so msg
        // becomes non-empty and the list is not shown.
        boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
        if (isExists) {
            DynamicObject drawerCompany = (DynamicObject) getModel().getValue("drawercompany");
            long drawercompanyId = drawerCompany == null ? 0L : drawerCompany.getLong("id");
            filter.and(new QFilter("company", "=", drawercompanyId));
            filter.and(new QFilter("acctstatus", "!=", "closed"));
            DynamicObject accepterfinorg = (DynamicObject) getModel().getValue("accepterfinorg");
            long accepterfinorgId = accepterfinorg == null ? 0L : accepterfinorg.getLong("id");
            // Loads the accepter financial org by id, with 0 when none is set. An empty result
            // skips the finorgtype condition.
            DynamicObject[] finorginfos = TmcDataServiceHelper.load(new Object[]{accepterfinorgId},
                    EntityMetadataCache.getDataEntityType("bd_finorginfo"));
            if (EmptyUtil.isNoEmpty(finorginfos)) {
                DynamicObject finorgType = finorginfos[0].getDynamicObject("finorgtype");
                filter.and(new QFilter("bank.finorgtype", "=", finorgType.getLong("id")));
            }
            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
        } else {
            msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin", new Object[0]);
        }
        if (!EmptyUtil.isEmpty(msg)) {
            getView().showTipNotification(msg, 2000);
        } else {
            CloseCallBack closeCallBack = new CloseCallBack(this, "baleac");
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        }
    }

    /**
     * Resets a copied bill to a fresh state. It picks a new promissory number and clears list
     * flags, batch and circulation data, related-bill links, equal-split and identity data, locked
     * and used amounts, and guarantee information. Credit amounts are then recomputed from the
     * copied amount and payment type.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getDefaultDraftNo();
        clearListInfo();
        getModel().setValue("batchno", null);
        getModel().setValue("elccirculatestatus", null);
        getModel().setValue("isrelatedprebill", false);
        getModel().setValue("relatedelcbillid", 0L);
        getModel().setValue("innercreditlimit", true);
        getModel().setValue("electag", false);
        getModel().setValue("ispayinterest", 0);
        getModel().setValue("contractno", null);
        getModel().setValue("guarantee", null);
        getModel().setValue("billidentitycode", null);
        getModel().setValue("isfromequalspilt", false);
        getModel().setValue("isequalbill", false);
        getModel().setValue("equaltradebilltype", null);
        getModel().setValue("equaltradebillid", 0L);
        getModel().setValue("lockedamount", null);
        getModel().setValue("usedamount", null);
        // Runs after the resets above and before the sub-bill originals are cleared.
        // setOriginalInfo can fill those originals in again once amount or draftbillno changes.
        fillAmountofcredit();

        getModel().setValue("originalsubbillamount", null);
        getModel().setValue("originalsubbillrang", null);
        getModel().setValue("supperbillamount", null);
        getModel().setValue("suretyinput", false);
        DraftHelper.resetGuaranteeInfo(this.getModel());
    }

    /**
     * Clears the white-list and black-list flags and the stored list information so a copied bill
     * does not inherit list checks made for its source.
     */
    private void clearListInfo() {
        getModel().setValue("whitelist", false);
        getModel().setValue("blacklist", false);
        getModel().setValue("listinformation", null);
    }

    /**
     * Applies only to promissory draft types. It always clears basedraftbillno first. Then, when
     * both the drawer account and the currency are set, it asks ChequeHelper for a cheque number
     * id for that bill type, account and currency, and copies its billno into draftbillno. When no
     * number is found, draftbillno keeps its previous value.
     */
    private void getDefaultDraftNo() {
        Object draftType = getModel().getValue("draftbilltype");
        if (!DraftHelper.isPromissory(draftType)) {
            return;
        }

        DynamicObject acct = (DynamicObject) getModel().getValue("draweraccount");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject billType = (DynamicObject) getModel().getValue("draftbilltype");

        getModel().setValue("basedraftbillno", null);
        if (Objects.nonNull(acct) && Objects.nonNull(currency)) {
            Object id = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
            getModel().setValue("basedraftbillno", id);

            // Reads the basedata back from the data entity so the loaded cheque row, not just its
            // id, supplies billno.
            DynamicObject baseDraftBillno = getModel().getDataEntity().getDynamicObject("basedraftbillno");
            if (EmptyUtil.isNoEmpty(baseDraftBillno)) {
                getModel().setValue("draftbillno", baseDraftBillno.getString("billno"));
            }
        }
    }

    /**
     * @description 初始化分票信息：不分票时清空子票区间，分票时按标准票面金额计算子票区间
     */
    private void initializeSubBillInfo() {
        // Unboxes issplit and assumes amount is set. In split mode standardbillamount must also be
        // non-zero.
        Boolean isSplit = (Boolean) getModel().getValue("issplit");
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        Object source = getModel().getValue("source");
        boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType((DynamicObject) getModel().getValue("draftbilltype"));
        getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? amount : BigDecimal.ZERO);
        if (!isSplit) {
            // For CAS-sourced bills supperbillamount is editable only while the bill is split.
            if (EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())) {
                getView().setEnable(false, new String[]{"supperbillamount"});
            }
            // Not split: all sub-bill fields return to 0, which calculateSubBill and
            // setOriginalInfo treat as no sub-bill range.
            getModel().setValue("subbillrange", 0);
            getModel().setValue("subbillquantity", 0L);
            getModel().setValue("subbillstartflag", 0L);
            getModel().setValue("subbillendflag", 0L);
        } else {
            if (EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())) {
                getView().setEnable(true, new String[]{"supperbillamount"});
            }
            getModel().setValue("subbillrange", 0);
            getModel().setValue("subbillquantity", 0);
            long subBillStartFlag = 1;
            getModel().setValue("subbillstartflag", subBillStartFlag);

            // Split: sub-bills are numbered from 1 and the end flag is amount divided exactly by
            // the standard amount. Example: amount 5000 with standard amount 100 gives end flag
            // 5000/100 - 1 + 1 = 50, so sub-bills 1 to 50.
            BigDecimal standardBillAmount = (BigDecimal) getModel().getValue("standardbillamount");
            long amountInt = amount.divide(standardBillAmount).longValue();
            getModel().setValue("subbillendflag", amountInt - subBillStartFlag + 1);
        }
    }

    /**
     * @description 根据票面金额设置子票范围
     */
    private void setSubBillInfoByAmount() {
        // Called when amount changes. It refreshes supperbillamount the same way fillBillAmount
        // does and, for split bills, recomputes the sub-bill flags from the new amount. Non-split
        // bills keep their sub-bill fields.
        Boolean isSplit = (Boolean) getModel().getValue("issplit");
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        boolean isNotCheckOrPromissoryBillType = !PayableBillHelp.isCheckOrPromissoryBillType((DynamicObject) getModel().getValue("draftbilltype"));
        getModel().setValue("supperbillamount", isNotCheckOrPromissoryBillType ? amount : BigDecimal.ZERO);
        if (isSplit) {
            // amount=0，清空信息
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                // A zero amount resets the range to start 1 and end 0, which calculateSubBill
                // rejects because end is not positive.
                getModel().setValue("amount", 0);
                getModel().setValue("subbillrange", 0);
                getModel().setValue("subbillquantity", 0);
                getModel().setValue("subbillstartflag", 1L);
                getModel().setValue("subbillendflag", 0L);
                return;
            }
            // Writing the flags can go back through propertyChanged, whose subbillstartflag and
            // subbillendflag case runs calculateSubBill. Example: amount 3000 with standard amount
            // 100 gives start 1 and end 30.
            getModel().setValue("subbillstartflag", 1L);

            BigDecimal standardBillAmount = (BigDecimal) getModel().getValue("standardbillamount");
            getModel().setValue("subbillendflag", amount.divide(standardBillAmount).longValue());
        }
    }

    /**
     * @description 根据子票区间计算票据金额
     */
    private void calculateSubBill() {
        // Works in the opposite direction from setSubBillInfoByAmount: it derives the face amount
        // from the sub-bill range. Without split it copies amount into supperbillamount and zeroes
        // the range fields. With split it needs 0 < start <= end. Otherwise nothing is
        // recalculated and the entered flags stay as they are.
        Boolean isSplit = (Boolean) getModel().getValue("issplit");
        if (!isSplit) {
            getModel().setValue("supperbillamount", getModel().getValue("amount"));
            getModel().setValue("subbillrange", 0);
            getModel().setValue("subbillquantity", 0L);
            getModel().setValue("subbillstartflag", 0L);
            getModel().setValue("subbillendflag", 0L);

            setOriginalInfo();
            return;
        }
        long subBillStartFlag = (Long) getModel().getValue("subbillstartflag");
        long subBillEndFlag = (Long) getModel().getValue("subbillendflag");
        if (subBillStartFlag > 0 && subBillEndFlag > 0 && subBillStartFlag <= subBillEndFlag) {
            // Example: start 11 and end 60 give quantity 60 - 11 + 1 = 50 and range "11-60". With
            // standard amount 100, the amount becomes 5000.
            long quantityNew = subBillEndFlag - subBillStartFlag + 1;
            BigDecimal quantity = new BigDecimal(quantityNew);

            // 子票范围显示
            getModel().setValue("subbillrange", subBillStartFlag + "-" + subBillEndFlag);
            getModel().setValue("subbillquantity", quantityNew);

            // 子票金额
            BigDecimal subBillAmount = ((BigDecimal) getModel().getValue("standardbillamount")).multiply(quantity);
            // Set right before amount is written, so the amount case of propertyChanged does not
            // run. That case would call setSubBillInfoByAmount and overwrite the range just
            // entered.
            skip = true;

            getModel().setValue("amount", subBillAmount);
            getModel().setValue("supperbillamount", subBillAmount);

            String paybillType = getModel().getDataEntity().getString("paybilltype");
            if (EmptyUtil.isNoEmpty(paybillType)) {
                // Guarantee payment types occupy credit only for the part not covered by the
                // promise rate. Example: amount 5000 with promisrate 20 gives 5000 × (1 - 0.20) =
                // 4000. Other non-empty payment types occupy the full amount.
                if (StringUtils.contains(paybillType, "guarantee")) {
                    BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                    BigDecimal creditAmount = subBillAmount.multiply(new BigDecimal(1).subtract(promisrate.multiply(new BigDecimal("0.01"))));
                    getModel().setValue("creditamount", creditAmount);
                } else {
                    getModel().setValue("creditamount", subBillAmount);
                }
            }
            setOriginalInfo();
        }
    }

    /**
     * Records the original sub-bill range, original amount and available amount, and builds the
     * bill identity code. This happens only for unsaved bills (id 0) and for saved manually
     * registered bills. Bills from other sources keep their stored originals.
     */
    private void setOriginalInfo() {
        // 新单据或手动新增的单据，记录原始子票区间、原始金额，并生成票据识别码；其他来源的已有单据不改变。
        Object source = getModel().getValue("source");
        BigDecimal subBillAmount = (BigDecimal) getModel().getValue("amount");
        Object subbillrange = getModel().getValue("subbillrange");
        Object draftbillno = getModel().getValue("draftbillno");
        boolean issplit = (Boolean) getModel().getValue("issplit");
        long billId = (Long) getModel().getDataEntity().getLong("id");
        if (0L == billId) {
            getModel().setValue("originalsubbillrang", subbillrange);
            getModel().setValue("originalsubbillamount", subBillAmount);
            getModel().setValue("availableamount", subBillAmount);
            if (issplit) {
                // The identity code joins the draft number and range with "-". Example: draft
                // number X with range 1-50 gives "X-1-50". Non-split bills use the draft number
                // alone, and an empty draft number gives an empty code.
                getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
            } else {
                getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno : "");
            }
        } else if (EmptyUtil.isNoEmpty(source) && SourceEnum.HANDREGISTER.getValue().equals(source)) {
            //手动新增
            getModel().setValue("originalsubbillrang", subbillrange);
            getModel().setValue("originalsubbillamount", subBillAmount);
            getModel().setValue("availableamount", subBillAmount);
            if (issplit) {
                getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
            } else {
                getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno : "");
            }
        }
    }

    /**
     * 本票号码数据选择
     */
    private void baseDraftBillnoRegListener() {
        // Limits the promissory number picker to unused cheques. It requires the drawer account
        // and the currency first, and cancels the picker with a tip when either is missing.
        BasedataEdit receiverbank = (BasedataEdit) (Object) getControl("basedraftbillno");
        if (receiverbank != null) {
            receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                Object accout = getModel().getValue("draweraccount");
                Object currency = getModel().getValue("currency");
                if (accout == null) {
                    getView().showTipNotification(new CdmBizResource().getTipAccountCheck());
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (currency == null) {
                    getView().showTipNotification(new CdmBizResource().getTipCurrCheck());
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The filter asks for the drawer account, this draft bill type and chequestatus
                // "0". For a saved bill it is OR-ed with cheques already related to this bill, so
                // the number currently in use stays selectable.
                QFilter filter = new QFilter("accountbank", "=", ((DynamicObject) accout).getPkValue());
                DynamicObject billType = (DynamicObject) getModel().getValue("draftbilltype");
                filter.and(new QFilter("billtype", "=", billType.getPkValue()));
                filter.and(new QFilter("chequestatus", "=", "0"));
                Object pk = getModel().getDataEntity().getPkValue();
                if ((Long) pk != 0L) {
                    filter.or(new QFilter("relatebillid", "=", pk));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "basedraftbillno");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(new CdmBizResource().getTitlePromissory());
                showParameter.getListFilterParameter().setFilter(filter);
            });
        }
    }

    /**
     * Only adds the close callback. receiverbankCloseCallback then writes both the bank and its
     * union number.
     */
    private void receiverbankRegisterListener() {
        if (getModel().getProperty("receiverbank") != null) {
            BasedataEdit receiverbank = (BasedataEdit) (Object) getControl("receiverbank");
            if (receiverbank != null) {
                receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Validates operations before they run. A save outside modify mode, or any submit, requires a
     * draft bill type. Such a bill is also blocked when it was registered by hand while the
     * company's settlement type needs an issue application first. A modify-mode save of an audited
     * bill marks the operation with modifysave. Guarantee and unguarantee are checked by
     * GuaranteeHelper.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Fetches the data entity with the true argument before any values are read below.
        getModel().getDataEntity(true);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        // Reads source with toString, so the branch expects source to be set on every bill that is
        // saved or submitted.
        if (("save".equals(opKey) && Objects.isNull(formShowParameter.getCustomParam("modifydata"))) || "submit".equals(opKey)) {
            DynamicObject company = (DynamicObject) getModel().getValue("company");
            String source = getModel().getValue("source").toString();
            DynamicObject draftbilltype = (DynamicObject) getModel().getValue("draftbilltype");
            if (EmptyUtil.isEmpty(draftbilltype)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择票据类型", "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String settlementtype = draftbilltype.getString("settlementtype");
            boolean needApply = DraftHelper.isNeedContorlApply(company.getLong("id"), settlementtype);
            boolean isManualAdd = StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue());
            if (isManualAdd && needApply) {
                getView().showErrorNotification(ResManager.loadKDString("请先完成开票申请", "RecSupContractPlugin_1", "tmc-cdm-common", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else {
            // In modify mode, a save of a bill with status "C" whose modifytag was set to "done"
            // by setBillStatus passes modifysave=true to the save operation through its option
            // variables.
            Object modifytag = getModel().getValue("modifytag");
            Object billStatus = getModel().getValue("billstatus");
            if ("done".equals(modifytag) && Objects.nonNull(formShowParameter.getCustomParam("modifydata"))
                    && "save".equals(opKey) && "C".equals(billStatus)) {
                AbstractOperate op = (AbstractOperate) args.getSource();
                op.getOption().setVariableValue("modifysave", "true");
            }
        }
        // Either helper returning a non-empty message cancels the operation and shows that message
        // as a tip. The release check runs only when the trade check passed.
        switch (opKey) {
            case "guarantee":
            case "unguarantee":
                DynamicObject bill = getModel().getDataEntity(true);
                Object id = bill.getPkValue();
                Set<Object> idSet = new HashSet<>(8);
                idSet.add(id);
                String result = GuaranteeHelper.validatedGuaranteeTrade(idSet,
                        ReceivePayTypeEnum.PAYBILL.getValue(),
                        opKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                    break;
                }
                result = GuaranteeHelper.validatedIsReleaseGuaranteeBill(idSet, opKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                }
            default:
                break;
        }
    }

    /**
     * Writes a picker result back according to its action id. creditlimit returns a JSON string.
     * basedraftbillno and the others return a ListSelectedRowCollection, and only its first row is
     * used. Any action id not listed falls through silently.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals("creditlimit", actionId)) {
            // Non-string data, as when the credit picker closes without a selection, leaves the
            // credit fields untouched.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                Long creditLimitId = res.getCreditLimitId();
                DynamicObject creditLimitDy = (DynamicObject) getModel().getDataEntity().getDynamicObject("creditlimit");
                if (EmptyUtil.isNoEmpty(creditLimitDy)) {
                    long creditLimitOldId = (Long) creditLimitDy.getLong("id");
                    // Despite its name, isChange is true when the returned limit equals the one
                    // already set. The field is then cleared first, so the write below goes from
                    // empty to the id rather than from the id to itself.
                    boolean isChange = EmptyUtil.isNoEmpty(creditLimitOldId) && creditLimitId.compareTo(creditLimitOldId) == 0;

                    if (isChange) {
                        getModel().setValue("creditlimit", null);
                    }
                }
                // Setting a non-null creditlimit leaves the creditlimit case of propertyChanged
                // with nothing to clear. The credit amount, currency and exchanged amount are then
                // taken from the picker result.
                getModel().setValue("creditlimit", creditLimitId);
                getModel().setValue("creditamount", res.getRealBizAmt());
                getModel().setValue("creditcurrency", res.getTargetCurrencyId());
                getModel().setValue("amountofcredit", res.getExchangeAmt());
            }
        } else if (StringUtils.equals("basedraftbillno", actionId) && null != returnData) {
            // A non-null result is assumed to hold at least one row, and the first row's primary
            // key becomes the promissory number.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            getModel().setValue("basedraftbillno", ((ListSelectedRow) rows.get(0)).getPrimaryKeyValue());
        } else {
            // Generic row-based callbacks. A null collection or an empty first row means the
            // picker was closed without a choice.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows != null) {
                ListSelectedRow row = (ListSelectedRow) rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch (actionId) {
                        case "drawercompany":
                            drawercompanyCloseCallback(row);
                            break;
                        case "draweraccount":
                            draweraccountCloseCallback(row);
                            break;
                        case "receiveraccount":
                            receiveraccountCloseCallback(row, "receiver", "receiveraccount");
                            break;
                        case "receiverbank":
                            receiverbankCloseCallback(row);
                            break;
                        case "company":
                            companyCloseCallBack(row);
                            break;
                        case "accepterfinorg":
                            getModel().setValue("accepterfinorg", row.getPrimaryKeyValue());
                            break;
                        case "issuepromiseraccount":
                            receiveraccountCloseCallback(row, "issuepromiser", "issuepromiseraccount");
                            break;
                        case "acceptpromiseraccount":
                            receiveraccountCloseCallback(row, "acceptpromiser", "acceptpromiseraccount");
                            break;
                        case BALEAC_ACTIONID:
                            baleacCloseCallBack(row);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the account number of the picked bd_accountbanks row in baleac, not its id.
     */
    private void baleacCloseCallBack(ListSelectedRow row) {
        DynamicObject bdAccountbank = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (EmptyUtil.isNoEmpty(bdAccountbank)) {
            getModel().setValue("baleac", bdAccountbank.getString("bankaccountnumber"));
        }
    }

    /**
     * Sets the company, then the currency to the picked org's base currency, which getBaseCurrency
     * looks up by that org id.
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        getModel().setValue("company", row.getPrimaryKeyValue());
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) ((ListSelectedRow) row).getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }

    /**
     * Copies the picked bank and its union number from bd_bebank.
     */
    private void receiverbankCloseCallback(ListSelectedRow row) {
        getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if (EmptyUtil.isNoEmpty(bdBebankDO)) {
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Intercepts toolbar items before their operations run. Invalidating a CAS-sourced bill asks
     * for confirmation first, and the invalid operation then runs in confirmCallBack. Voucher
     * preview and deletion are cancelled when no voucher exists. Unaudit of a bill that already
     * has a voucher is cancelled here and re-invoked only after the user confirms.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_invalid":
                // Neither branch cancels the event, so the item's own handling still runs after
                // this method.
                if (SourceEnum.CAS.getValue().equals(getModel().getValue("source"))) {
                    getView().showConfirm(new CdmBizResource().getTipInvalidCom(),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("INVALID_CONFIRM", this));
                } else {
                    getView().invokeOperation("invalid");
                }
                break;
            case "delvoucher":
            case "previewvoucher":
                // Unboxes isvoucher directly, so the model must hold a Boolean.
                Boolean isVoucher = (Boolean) getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucher);
                if (!isVoucher) {
                    getView().showTipNotification(ResManager.loadKDString("凭证未生成！", "PayableBillEdit_5", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case "bar_unaudit":
                Boolean isVoucherGen = (Boolean) getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucherGen);
                if (isVoucherGen) {
                    String billnoStr = getModel().getValue("billno").toString();
                    getView().showConfirm(String.format(ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "PayableBillEdit_6", "tmc-cdm-formplugin", new Object[0]), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_UNAUDITBILL_CALLBACK", this));
                    evt.setCancel(true);
                }
                break;
        }
    }

    /**
     * Completes the confirmations raised by this plugin. Each callback id invokes its operation
     * only on a Yes answer: delete, invalid (from beforeItemClick) or unaudit (from
     * beforeItemClick).
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getView().invokeOperation("delete");
        } else if ("INVALID_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getView().invokeOperation("invalid");
            }
        } else if ("CONFIRM_UNAUDITBILL_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getView().invokeOperation("unaudit");
            }
        }
    }

    /**
     * Central change handler. It ignores locamt and consumes the skip flag. It then takes the
     * first entry of the change set and dispatches on the field name. Several cases write other
     * fields, and those writes can come back through this method.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = getModel().getValue("draftbilltype");
        // locamt returns before the skip check, so a locamt change never consumes a pending skip.
        if ("locamt".equals(key)) {
            return;
        }

        boolean isModifyData = false;
        if (getView().getFormShowParameter().getCustomParam("modifydata") != null) {
            isModifyData = true;
        }

        // Consumes one pending skip set by calculateSubBill, setSuretyAmount or setCreditAmount.
        // The field they just wrote is therefore not recalculated from itself.
        if (skip) {
            skip = false;
            return;
        }

        ChangeData[] changeData = e.getChangeSet();
        Object propValue = changeData[0].getNewValue();
        Object oldPropValue = changeData[0].getOldValue();
        switch (key) {
            case "issuedate":
                issuedateChange();
                break;
            case "draftbillexpiredate":
                draftbillexpiredateChange(e);
                break;
            // Order matters here. draftbilltypeChange sets bill type, expiry date, split
            // visibility and the drawer company. draftBillTypeDefault resets the accepter account.
            // Then the electronic status, bank-number, accept-date and acceptance-flag rules are
            // reapplied. Finally the credit amounts are recomputed for the new settlement type.
            case "draftbilltype":
                draftbilltypeChange(e, draftbilltype);
                draftBillTypeDefault(e, draftbilltype);
                if (EmptyUtil.isNoEmpty(draftbilltype)) {
                    DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
                    setEleStatus();
                    setBankNoMust(draftbilltypeDO);
                    setAcceptDateMust(draftbilltypeDO);
                    setAcpFlgVisible();
                }
                fillAmountofcredit();
                break;
            // companyChange clears and refills the drawer fields, and getDefaultDraftNo picks a
            // number for the new drawer account, which is empty after the clear. The company,
            // drawercompany and drawer name are then written from the new value. Clearing the
            // drawer company stops after the first two steps.
            case "drawercompany":
                companyChange(draftbilltype);
                getDefaultDraftNo();
                DynamicObject newValue1 = (DynamicObject) changeData[0].getNewValue();
                if (newValue1 == null) {
                    break;
                }
                getModel().setValue("company", newValue1.getPkValue());
                getModel().setValue("drawercompany", newValue1.getPkValue());
                getModel().setValue("drawername", newValue1.get("name"));
                break;
            // A new drawer account refills the drawer bank name and number. It then picks a
            // promissory number, since the cheque lookup depends on the account.
            case "draweraccount":
                drawerAccountChange(draftbilltype);
                getDefaultDraftNo();
                break;
            case "drawerbankname":
                drawerbanknameChange((DynamicObject) draftbilltype);
                break;
            case "receiver":
                receiverChange();
                break;
            case "drawerorg":
                drawerorgChange();
                break;
            // Changing the payee type makes the current receiver and its bank details meaningless,
            // so they are cleared and the view is redrawn.
            case "payeetype":
                getModel().setValue("receiver", null);
                getModel().setValue("receivername", null);
                getModel().setValue("receiveraccount", null);
                getModel().setValue("receiverbank", null);
                getModel().setValue("receiverbankno", null);
                getView().updateView();
                break;
            // Clearing creditlimit also clears the credit currency and amount through the
            // creditlimit case. Then the sub-bill range, credit and surety amounts are derived
            // again from the new face amount, and the originals are recorded.
            case "amount":
                getModel().setValue("creditlimit", null);
                // 处理子票范围
                setSubBillInfoByAmount();
                fillAmountofcredit();

                // 处理原始票面、原始拆票区间
                setOriginalInfo();
                setSuretyAmount();
                break;
            case "suretymoney":
                BigDecimal suretyMoney = (BigDecimal) getModel().getValue("suretymoney");
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                // Surety money must lie in [0, amount]. Example: with amount 1000, a value of 1200
                // shows a tip for 2000 ms and the old value is written back. A valid value
                // recalculates the credit amount as amount minus surety.
                if (suretyMoney.compareTo(BigDecimal.ZERO) < 0 || suretyMoney.compareTo(amount) > 0) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("保证金值范围为【0，%s】", "CdmBizResource_180", "tmc-cdm-formplugin", new Object[0]), amount), 2000);
                    this.getModel().setValue("suretymoney", oldPropValue);
                } else {
                    setCreditAmount();
                }
                break;
            // The accepter name and the credit-limit company follow the accepter company. A
            // cleared accepter company clears creditlimitcompany but leaves acceptername as it
            // was.
            case "acceptercompany":
                DynamicObject acceptercompanyDO = getModel().getDataEntity().getDynamicObject("acceptercompany");
                if (EmptyUtil.isNoEmpty(acceptercompanyDO)) {
                    getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                }
                getModel().setValue("creditlimitcompany", acceptercompanyDO);
                break;
            case "currency":
                getDefaultDraftNo();
                break;
            case "receiverbank":
                DynamicObject receiverbankDO = getModel().getDataEntity().getDynamicObject("receiverbank");
                if (EmptyUtil.isNoEmpty(receiverbankDO)) {
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), "bd_bebank");
                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            // The accepter name, bank name and bank number are copied from the new financial org,
            // or cleared with it. The credit-limit org follows too, and acceptance-flag visibility
            // is re-evaluated because it depends on this org's bank category.
            case "accepterfinorg":
                DynamicObject accepterFinOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (accepterFinOrg != null) {
                    getModel().setValue("acceptername", accepterFinOrg.get("name"));
                    getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                } else {
                    getModel().setValue("acceptername", null);
                    getModel().setValue("accepterbankname", null);
                    getModel().setValue("accepterbankno", null);
                }
                getModel().setValue("creditlimitorg", accepterFinOrg);
                setAcpFlgVisible();
                break;
            case "issuepromisertype":
                getModel().setValue("issuepromiser", null);
                getModel().setValue("issuepromiseraccount", null);
                getModel().setValue("issuepromiseraddr", null);
                getModel().setValue("issuepromiserdate", null);
                getModel().setValue("issuepromisername", null);
                getView().updateView();
                break;
            case "acceptpromisertype":
                getModel().setValue("acceptpromiser", null);
                getModel().setValue("acceptpromiseraccount", null);
                getModel().setValue("acceptpromiseraddr", null);
                getModel().setValue("acceptpromiserdate", null);
                getModel().setValue("acceptpromisername", null);
                getView().updateView();
                break;
            case "basedraftbillno":
                DynamicObject basedraftbillno = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (basedraftbillno != null) {
                    getModel().setValue("draftbillno", basedraftbillno.getString("billno"));
                }
                break;
            case "subbillstartflag":
            case "subbillendflag":
                // In modify mode only the range text and quantity are refreshed; amount and credit
                // stay as saved. Example: start 3 and end 7 give "3-7" and quantity 5. Outside
                // modify mode calculateSubBill also recomputes the amount.
                if (isModifyData) {
                    long subbillstartflag = (Long) getModel().getValue("subbillstartflag");
                    long subbillEndflag = (Long) getModel().getValue("subbillendflag");
                    getModel().setValue("subbillrange", subbillstartflag + "-" + subbillEndflag);
                    getModel().setValue("subbillquantity", subbillEndflag - subbillstartflag + 1);
                    break;
                } else {
                    calculateSubBill();
                    break;
                }
            // Switching split on or off rebuilds the sub-bill fields and the electronic draft
            // status.
            case "issplit":
                initializeSubBillInfo();
                setEleStatus();
                break;
            case "backgroundinfo":
                getModel().setValue("backgroundinfodate", null);
                getModel().setValue("backgroundinfotransferee", null);
                getModel().setValue("backgroundinfocontent", null);
                break;
            // From the chosen accepter bank account, the account number, bank name and bank number
            // are filled. The bank number is the bd_bebank union number, or the bebank number when
            // the union number is empty, or the financial org's own union number when it has no
            // bebank.
            case "accepteraccountid":
                DynamicObject bankAccount = (DynamicObject) getModel().getValue("accepteraccountid");
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    getModel().setValue("accepteraccount", bankAccount.getString("number"));
                    if (bankAccount.getDynamicObject("bank") != null) {
                        getModel().setValue("accepterbankname", bankAccount.getDynamicObject("bank").getString("name"));
                        DynamicObject finOrgInfo = TmcDataServiceHelper.loadSingle(
                                bankAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                        if (finOrgInfo.getDynamicObject("bebank") != null) {
                            DynamicObject beBank = TmcDataServiceHelper.loadSingle(
                                    finOrgInfo.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                            String union_number = beBank.getString("union_number");
                            if (StringUtils.isEmpty(union_number)) {
                                getModel().setValue("accepterbankno", beBank.getString("number"));
                            } else {
                                getModel().setValue("accepterbankno", union_number);
                            }
                        } else {
                            getModel().setValue("accepterbankno", finOrgInfo.getString("union_number"));
                        }
                    }
                }
                break;
            // Clearing the credit limit also clears the values that came with it from the picker.
            case "creditlimit":
                if (propValue == null) {
                    getModel().setValue("creditcurrency", null);
                    getModel().setValue("amountofcredit", null);
                }
                break;
            // Both fields feed fillAmountofcredit. When the new value contains "credit", which
            // only a paybilltype value can, the accepter financial org becomes the credit-limit
            // org.
            case "promisrate":
            case "paybilltype":
                fillAmountofcredit();
                if (propValue != null && StringUtils.contains(propValue.toString(), "credit")) {
                    getModel().setValue("creditlimitorg", getModel().getValue("accepterfinorg"));
                }
                break;
            // The occupied credit may not exceed the face amount. Example: amount 1000 with
            // creditamount 1100 shows a tip and restores the old value. In every case the surety
            // money is then recomputed.
            case "creditamount":
                BigDecimal creditamount = (BigDecimal) propValue;
                BigDecimal totalamount = (BigDecimal) getModel().getValue("amount");
                if (creditamount.compareTo(totalamount) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须小于等于票面金额。", "PayableBillEdit_9", "tmc-cdm-formplugin", new Object[0]));
                    getModel().setValue("creditamount", (BigDecimal) oldPropValue);
                }
                setSuretyAmount();
                break;
            case "draftbillno":
                setOriginalInfo();
                break;
            // A different credit-limit holder invalidates the chosen limit, so it is cleared.
            case "creditlimitorg":
            case "creditlimitcompany":
                getModel().setValue("creditlimit", null);
                break;
        }
    }

    /**
     * Guarantee payment types only: surety money = amount minus occupied credit. An empty or zero
     * credit amount is first derived from the promise rate. Example: amount 1000 with promisrate
     * 30 and no credit gives credit 1000 × (1 - 30/100) = 700 and surety 300.
     */
    private void setSuretyAmount() {
        String paybillType = getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isNoEmpty(paybillType) && StringUtils.contains(paybillType, "guarantee")) {
            BigDecimal amount = (BigDecimal) getModel().getValue("amount");
            BigDecimal creditAmount = (BigDecimal) getModel().getValue("creditamount");
            if (EmptyUtil.isEmpty(creditAmount) || BigDecimal.ZERO.compareTo(creditAmount) == 0) {
                BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                creditAmount = amount.multiply(new BigDecimal(1).subtract(promisrate.divide(new BigDecimal(100))));
            }
            BigDecimal suretyMoney = amount.subtract(creditAmount);
            // Keeps the suretymoney case from running setCreditAmount on the value just derived.
            skip = true;
            getModel().setValue("suretymoney", suretyMoney);
        }
    }

    /**
     * Credit payment types only: occupied credit = amount minus surety money, with an empty surety
     * counted as 0. Example: amount 1000 and surety 250 give credit 750.
     */
    private void setCreditAmount() {
        String paybillType = getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isEmpty(paybillType) || !StringUtils.contains(paybillType, "credit")) {
            return;
        }
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        BigDecimal suretyMoney = (BigDecimal) getModel().getValue("suretymoney");
        if (EmptyUtil.isEmpty(suretyMoney)) {
            suretyMoney = BigDecimal.ZERO;
        }
        BigDecimal creditAmount = amount.subtract(suretyMoney);
        // Keeps the creditamount case from range-checking and calling setSuretyAmount on the value
        // just derived.
        skip = true;
        getModel().setValue("creditamount", creditAmount);
    }


    /**
     * Follows up completed operations: pushing trade bills, updating buttons and messages,
     * refreshing, or opening related forms. A successful save or submit always ends with a
     * refresh.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // A successful remit or interest-payment operation invokes pushtradebill, with the
            // trade type passed as an operation option.
            case "remit":
                transerOperate(operationResult, "payoff");
                break;
            case "payinterestdeal":
                transerOperate(operationResult, "payinterest");
                break;
            // A successfully invalidated bill gets the same buttons hidden that beforeBindData
            // hides for discarded bills.
            case "invalid":
                if (operationResult.isSuccess()) {
                    getView().setVisible(false, new String[]{"bar_del", "bar_save", "bar_submit", "bar_invalid", "bar_print", "bar_refresh"});
                    getView().showSuccessNotification(new CdmBizResource().getTipInvalidSuccess());
                }
                break;
            // On failure, every error and validation message is joined with no separator into one
            // notification.
            case "remitreceive":
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("提示收票成功", "PayableBillEdit_1_0", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    getView().showErrorNotification(sb.toString());
                }
                break;
            // Success needs both the success flag and at least one succeeded primary key.
            // Otherwise the joined error messages are shown.
            case "drawbillsave":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("确认出票成功", "PayableBillEdit_1_1", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    getView().showErrorNotification(sb.toString());
                }
                break;
            case "canceldrawbill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("取消出票成功。", "PayableBillEdit_1_2", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    if (list != null && !list.isEmpty()) {
                    }
                }
                break;
            // Opens the related-prebill form in a new main tab, passing this bill as the source
            // type, source id and a one-element id array.
            case "relatedprebill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    DynamicObject payBill = getModel().getDataEntity();
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("cdm_relatedprebill");
                    para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    para.setCustomParam("srcbilltype", "cdm_payablebill");
                    para.setCustomParam("srcbillid", (Long) payBill.getLong("id"));
                    para.setCustomParam("id", new Long[]{(Long) payBill.getLong("id")});
                    getView().showForm(para);
                }
                break;
            case "cancelrelatedprebill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("取消关联成功！", "PayableBillList_4", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            // After guarantee or unguarantee, opens the guarantee discount form in a new tab with
            // the operation key as biztype and this bill's id as the only bill id.
            case "guarantee":
            case "unguarantee":
                DynamicObject bill = getModel().getDataEntity(true);
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", Collections.singletonList(bill.getPkValue()));
                customParam.put("sourceBillId",bill.getPkValue());
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
                break;
        }

        if (SourceEnum.CAS.getValue().equals(getModel().getValue("source"))
                && "A".equalsIgnoreCase((String) getModel().getValue("billstatus"))) {

        }
        if (EmptyUtil.isNoEmpty(operationResult)
                && operationResult.isSuccess()
                && ("save".equals(operateKey) || "submit".equals(operateKey))) {
            getView().invokeOperation("refresh");
        }
    }


    /**
     * 根据付款类型 自动赋值实际占用、保证金
     */
    private void fillAmountofcredit() {
        // Derives credit and surety amounts from the payment type. Credit types with bank or
        // commercial settlement occupy the amount, less the promise rate for guarantee types.
        // Other settlement types occupy 0, and nothing happens without a draft bill type.
        // Non-credit types occupy nothing and have every credit-limit field cleared. Guarantee
        // types also get surety from the promise rate. An empty payment type changes nothing.
        String paybillType = getModel().getDataEntity().getString("paybilltype");
        if (EmptyUtil.isEmpty(paybillType)) {
            return;
        }
        if (StringUtils.contains(paybillType, "credit")) {
            DynamicObject draftbilltype = (DynamicObject) getModel().getValue("draftbilltype");
            BigDecimal amount = (BigDecimal) getModel().getValue("amount");
            if (draftbilltype != null) {
                String settlementtype = draftbilltype.getString("settlementtype");
                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())
                        || StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                    if (StringUtils.contains(paybillType, "guarantee")) {
                        // 含担保：按保证金比例扣减实际占用
                        BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                        // Example: amount 1,000,000 with promisrate 30 gives 1,000,000 × (1 - 0.3)
                        // = 700,000 of occupied credit.
                        BigDecimal amountofcredit = amount.multiply(new BigDecimal(1).subtract(promisrate.divide(new BigDecimal(100))));
                        getModel().setValue("creditamount", amountofcredit);
                    } else {
                        getModel().setValue("creditamount", amount);
                    }
                } else {
                    getModel().setValue("creditamount", BigDecimal.ZERO);
                }
            }
        } else {
            // Example: amount 1,000,000 with promisrate 30 gives surety 1,000,000 × 0.30 =
            // 300,000. This write is not preceded by skip, so the suretymoney range check still
            // runs.
            if (StringUtils.contains(paybillType, "guarantee")) {
                BigDecimal amount = (BigDecimal) getModel().getValue("amount");
                BigDecimal promisrate = (BigDecimal) getModel().getValue("promisrate");
                BigDecimal suretymoney = amount.multiply(promisrate.multiply(new BigDecimal("0.01")));
                getModel().setValue("suretymoney", suretymoney);
            }

            // Clearing creditlimit also clears the credit currency and amount through the
            // creditlimit case of propertyChanged.
            getModel().setValue("creditamount", BigDecimal.ZERO);
            getModel().setValue("creditlimitcompany", null);
            getModel().setValue("creditlimitorg", null);
            getModel().setValue("creditlimit", null);
            getModel().setValue("creditcurrency", null);
        }
    }

    /**
     * Runs pushtradebill only after a successful source operation. The trade type it receives is
     * payoff or payinterest.
     */
    private void transerOperate(OperationResult operationResult, String type) {
        if (operationResult != null && operationResult.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            getView().invokeOperation("pushtradebill", option);
        }
    }

    /**
     * The button on the issue-guarantor account text field opens the account list for the issue
     * guarantor. Its type is read from issuepromisertype, and the pick comes back under the
     * issuepromiseraccount action id.
     */
    private void issuePromiserAccountRegisterListener() {
        TextEdit receiveraccount = (TextEdit) (Object) getControl("issuepromiseraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showBankInfo("issuepromiser", "issuepromisertype", "issuepromiseraccount");
            }

        });
    }

    private void acceptPromiserAccountRegisterListener() {
        TextEdit receiveraccount = (TextEdit) (Object) getControl("acceptpromiseraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showBankInfo("acceptpromiser", "acceptpromisertype", "acceptpromiseraccount");
            }
        });
    }

    /**
     * The button on the receiver account text field opens the receiver's account list according to
     * payeetype. receiveraccountCloseCallback handles the pick.
     */
    private void receiveraccountRegisterListener() {
        TextEdit receiveraccount = (TextEdit) (Object) getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                showBankInfo("receiver", "payeetype", "receiveraccount");
            }
        });
    }

    /**
     * Limits drawer account choices to normal accounts of the drawer company, when one is set, and
     * always excludes virtual accounts. draweraccountCloseCallback writes back the name and id.
     */
    private void draweraccountRegisterListener() {
        if (getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = (BasedataEdit) (Object) getControl("draweraccount");
            if (draweraccount != null) {
                draweraccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject drawercompanyDO = getModel().getDataEntity().getDynamicObject("drawercompany");
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        long orgID = drawercompanyDO.getPkValue() == null ? 0L : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        QFilter filter1 = new QFilter("acctstatus", "=", "normal");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                        qfilter.add(filter1);
                    }
                    // 过滤虚拟账户
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Limits the drawer company list to the bank orgs the current user may use for this app and
     * entity under the given permission item. The list is passed as the range custom parameter.
     */
    private void drawerRegisterListener() {
        if (getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = (BasedataEdit) (Object) getControl("drawercompany");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // 权限控制
                    Long userPK = RequestContext.get().getCurrUserId();
                    String appId = getView().getFormShowParameter().getAppId();
                    String dataEntityName = getModel().getDataEntityType().getName();
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, dataEntityName, "47150e89000000ac");
                    showParameter.setCustomParam("range", orgIdSet);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Only adds the company close callback, which also sets the base currency.
     */
    private void companyRegisterListener() {
        if (getModel().getProperty("company") != null) {
            BasedataEdit company = (BasedataEdit) (Object) getControl("company");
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
     * Builds the credit-use request that the credit limit picker receives as KEY_F7PARAM. The
     * request covers bill id, number, org, currency, credit holder and type, credit variety,
     * source apply bill, amounts and period. Each missing prerequisite cancels the picker with a
     * message.
     */
    private void creditlimitClick() {
        logger.info("creditlimitClick is start");
        BasedataEdit creditLimitEdit = (BasedataEdit) (Object) getControl("creditlimit");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            creditLimitEdit.addBeforeF7SelectListener(evt -> {

                // F7前校验
                String message = creditLimitValidator();
                // A non-empty message from creditLimitValidator lists every missing value at once
                // and stops the picker.
                if (EmptyUtil.isNoEmpty(message)) {
                    getView().showErrorNotification(message);
                    evt.setCancel(true);
                    return;
                }

                CreditLimitUseBean useBean = new CreditLimitUseBean();

                // 单据pkid
                Long id = (Long) getModel().getValue("id");
                // An unsaved bill gets a newly generated id, written to the model. The credit use
                // then refers to the same primary key the bill will be saved with.
                if (id == null || id.equals(0L)) {
                    id = DB.genLongId(getModel().getDataEntityType().getAlias());
                    getModel().setValue("id", id);
                }
                useBean.setPkId(id);

                // 票据单号
                useBean.setBillNo((String) getModel().getValue("billno"));

                // 单据
                useBean.setEntityName("cdm_payablebill");

                // 内部机构
                useBean.setOrgId((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());

                getModel().getDataEntity().getDynamicObject("draweraccount");
                //币种
                useBean.setCurrencyId((Long) ((DynamicObject) getModel().getValue("currency")).getPkValue());

                /*
                 * 承兑机构
                 */
                DynamicObject draftbilltype = getModel().getDataEntity().getDynamicObject("draftbilltype");
                // The credit holder depends on settlement. Bank acceptance uses creditlimitorg as
                // a financial org. Commercial acceptance uses creditlimitcompany as an org when
                // innercreditlimit is on, and otherwise the drawer account's bank as a financial
                // org. Any other settlement sets no holder.
                if (EmptyUtil.isNoEmpty(draftbilltype)) {
                    String settlementType = draftbilltype.getString("settlementtype");
                    if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                        DynamicObject creditlimitorg = getModel().getDataEntity().getDynamicObject("creditlimitorg");
                        if (EmptyUtil.isEmpty(creditlimitorg)) {
                            getView().showTipNotification(ResManager.loadKDString("请先填写授信占用机构。", "PayableBillEdit_11", "tmc-cdm-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        useBean.setFinOrgId(creditlimitorg.getLong("id"));
                        useBean.setCreditFinType("bd_finorginfo");
                    } else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                        boolean innerCreditLimit = (Boolean) getModel().getValue("innercreditlimit");
                        if (innerCreditLimit) {
                            DynamicObject creditlimitcompany = getModel().getDataEntity().getDynamicObject(
                                    "creditlimitcompany");
                            if (EmptyUtil.isEmpty(creditlimitcompany)) {
                                getView().showTipNotification(ResManager.loadKDString("请先填写授信占用机构。", "PayableBillEdit_11", "tmc-cdm-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                            useBean.setFinOrgId(creditlimitcompany.getLong("id"));
                            useBean.setCreditFinType("bos_org");
                        } else {
                            Object drawerBankName = getModel().getValue("drawerbankname");
                            DynamicObject drawerAccount = getModel().getDataEntity().getDynamicObject("draweraccount");
                            if (EmptyUtil.isEmpty(drawerBankName) || EmptyUtil.isEmpty(drawerAccount)) {
                                getView().showTipNotification(ResManager.loadKDString("请先填写出票人账号和出票人开户银行。", "PayableBillEdit_12", "tmc-cdm-formplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                            DynamicObject bank = drawerAccount.getDynamicObject("bank");
                            useBean.setFinOrgId(bank.getLong("id"));
                            useBean.setCreditFinType("bd_finorginfo");
                        }
                    }

                    // The credit type comes from the draft bill type. Without one, the
                    // cfm_credittype record flagged iscomprehensive is used.
                    DynamicObject credittypeDO = draftbilltype.getDynamicObject("credittype");
                    if (EmptyUtil.isNoEmpty(credittypeDO)) {
                        useBean.setCreditTypeId((Long) credittypeDO.getPkValue());
                    } else {
                        DynamicObject creditType = TmcDataServiceHelper.loadSingle("cfm_credittype", "iscomprehensive",
                                new QFilter[]{new QFilter("iscomprehensive", "=", "1")});
                        useBean.setCreditTypeId((Long) creditType.getPkValue());
                    }
                }

                // 授信品种
                useBean.setCreditVariety(draftbilltype == null ? null : draftbilltype.getString("name"));

                // 源单
                if (StringUtils.equals(SourceEnum.APPLY.getValue(), (String) getModel().getValue("source"))) {
                    // For apply-sourced bills, sourcebillid holds an entry id of the apply bill,
                    // so the apply bill is found through its entryentity and its header id becomes
                    // the source bill.
                    DynamicObject[] applyIds = TmcDataServiceHelper.load("cdm_payablebill_ap_manual", "id",
                            new QFilter[]{new QFilter("entryentity.id", "=", getModel().getValue("sourcebillid"))});
                    if (EmptyUtil.isNoEmpty(applyIds)) {
                        useBean.setSourceBillId((Long) applyIds[0].getLong("id"));
                        useBean.setSourceType("cdm_payablebill_ap_manual");
                    }
                }

                // 占用金额
                useBean.setBizAmt((BigDecimal) getModel().getValue("creditamount"));

                // 最大金额
                useBean.setMaxAmt((BigDecimal) getModel().getValue("creditamount"));

                // 授信开始日期
                useBean.setStartDate((Date) getModel().getValue("issuedate"));
                // 授信结束日期
                useBean.setEndDate((Date) getModel().getValue("draftbillexpiredate"));

                // The same creditamount serves as both the occupied and the maximum amount, and
                // the credit period runs from issue date to expiry date.
                FormShowParameter sp = evt.getFormShowParameter();
                sp.setCustomParam("KEY_F7PARAM", useBean);
                sp.setCloseCallBack(new CloseCallBack(this, "creditlimit"));
            });
        }
    }

    /**
     * Returns the concatenated messages for a zero or empty credit amount and a missing expiry
     * date, drawer account or currency. An empty string means all four are present.
     */
    private String creditLimitValidator() {
        StringBuilder message = new StringBuilder();
        if (EmptyUtil.isEmpty(getModel().getValue("creditamount")) || ((BigDecimal) getModel().getValue("creditamount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append(new CdmBizResource().getPbAmountChecknull());
        }
        if (EmptyUtil.isEmpty(getModel().getValue("draftbillexpiredate"))) {
            message.append(new CdmBizResource().getPbDraftbillexpiredateChecknull());
        }
        if (getModel().getValue("draweraccount") == null) {
            message.append(new CdmBizResource().getPbDraweraccountChecknull());
        }
        if (getModel().getValue("currency") == null) {
            message.append(new CdmBizResource().getPbCurrencyChecknull());
        }
        return message.toString();

    }

    /**
     * Checks a manually changed expiry date, but only when both the old and the new value are set.
     * A date later than the type's maximum expiry is reset to that maximum with an error. So is a
     * date on or before the issue date, but only when a maximum can be computed.
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date) changeSet[0].getNewValue();
        Date oldValue = (Date) changeSet[0].getOldValue();
        if (oldValue != null && newValue != null) {
            Date draftBillExpireDate = getDraftBillExpireDate();
            Date issuedate = getModel().getDataEntity().getDate("issuedate");
            if (draftBillExpireDate != null && newValue.after(draftBillExpireDate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck());
                getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            } else {
                // Example: issue date on the 1st with the new expiry also on the 1st. The new date
                // is not after the issue date, so it is replaced by the maximum expiry date.
                if (draftBillExpireDate != null && issuedate != null && !newValue.after(issuedate)) {
                    this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck2());
                    getModel().setValue("draftbillexpiredate", draftBillExpireDate);
                }
            }
        }
    }

    /**
     * Writes back the account picked through showBankInfo for the receiver or a guarantor,
     * mirroring the list showBankInfo chose. Supplier or customer bank entries are read from the
     * party's entry_bank rows. Staff use the payee record. Other rows use bd_accountbanks. Bank
     * details are filled only for the receiver.
     */
    private void receiveraccountCloseCallback(ListSelectedRow row, String user, String account) {
        // getDataEntityType is called on the party without a null check, so the party must still
        // be set when the picker closes.
        Object entryKey = row.getEntryPrimaryKeyValue();
        DynamicObject receiver = (DynamicObject) getModel().getDataEntity().getDynamicObject(user);
        String entityName = receiver.getDataEntityType().getName();
        boolean isInternalOrg = false;
        DynamicObject innerOrg = null;
        boolean isEmptyInerOrg = false, isNullInerOrg = false;
        // isInternalOrg is evaluated only for the receiver. For guarantors it stays false, so a
        // guarantor linked to an internal org goes to the bd_accountbanks branch.
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            //当交易方为供应商或客户时，取其已维护好的内部单位
            innerOrg = BaseDataHelper.getInternalOrg(receiver);
            IDataModel model = getModel();
            DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity();
            if (user.equalsIgnoreCase("receiver")) {
                //判断出票单位是否为内部单位
                isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            }
        }
        isEmptyInerOrg = EmptyUtil.isEmpty(innerOrg);
        isNullInerOrg = innerOrg == null;
        logger.info("isInternalOrg" + isInternalOrg + "entityName is :" + entityName + "isEmptyInerOrg:" + isEmptyInerOrg + ",isNullInerOrg is null:" + isNullInerOrg);
        // Supplier or customer without an internal org, or with one while the issuing company is
        // internal: the pick is an entry_bank row of the party.
        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg == null) {
            dealSupplierOrCustomer(user, account, entryKey, receiver);
        } else if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg != null && isInternalOrg) {
            dealSupplierOrCustomer(user, account, entryKey, receiver);
        } else if (StringUtils.equals(entityName, "bos_user")) {
            getModel().setValue(account, row.getNumber());
            if (user.equalsIgnoreCase("receiver")) {
                fillUserData(row);
            }
        } else {
            // Internal orgs, and suppliers or customers linked to an internal org while the
            // company is not internal, arrive here with a bd_accountbanks row, whose number is the
            // account.
            logger.info("is other");
            getModel().setValue(account, row.getNumber());
            if (user.equalsIgnoreCase("receiver")) {
                fillOther(row);
            }
        }
    }

    /**
     * Loads the supplier or customer that owns the picked bank entry and copies that entry's
     * account. For the receiver it also copies the bank and its number. No matching entry leaves
     * the account unchanged.
     */
    private void dealSupplierOrCustomer(String user, String account, Object entryKey, DynamicObject receiver) {
        DynamicObject bank;
        bank = TmcDataServiceHelper.loadSingle(
                receiver.getDataEntityType().getName(),
                "bankaccount,bank",
                new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
        if (!EmptyUtil.isEmpty(bank)) {
            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
            if (!EmptyUtil.isEmpty(entryBank)) {
                for (DynamicObject entry : entryBank) {
                    if (entry.getPkValue().equals(entryKey)) {
                        getModel().setValue(account, entry.getString("bankaccount"));
                        if (user.equalsIgnoreCase("receiver")) {
                            fillSupplierOrCustomer(entry);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sets the receiver bank number from the account's bank union number, and the receiver bank to
     * that bank's bebank or to null when it has none. Nothing changes when the account or its bank
     * cannot be loaded.
     */
    private void fillOther(ListSelectedRow row) {
        //把对应的bank和bankno设置好
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    getModel().setValue("receiverbank", bebankDO.getPkValue());
                } else {
                    getModel().setValue("receiverbank", null);
                }
            }
        }
    }

    /**
     * The picked row is an er_payeer record. Its payerbank becomes the receiver bank, and the
     * union number is read by reloading that bank through its own entity type.
     */
    private void fillUserData(ListSelectedRow row) {
        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(
                row.getPrimaryKeyValue(),
                "er_payeer");
        if (EmptyUtil.isNoEmpty(payeerDO)) {
            DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
            getModel().setValue("receiverbank", payerbankDO);
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(),
                    payerbankDO.getDataEntityType().getName()
            );
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Copies the entry's bank and, when present, the union number reloaded through the bank's own
     * entity type.
     */
    private void fillSupplierOrCustomer(DynamicObject entry) {
        getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
        if (EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))) {
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(),
                    entry.getDynamicObject("bank").getDataEntityType().getName()
            );
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }

    /**
     * Sets the account name from the row number before the account id. The draweraccount write
     * then triggers drawerAccountChange, which replaces the name with the account's own name.
     */
    private void draweraccountCloseCallback(ListSelectedRow row) {
        getModel().setValue("draweraccountname", row.getNumber());
        getModel().setValue("draweraccount", row.getPrimaryKeyValue());
    }

    /**
     * Keeps company and drawercompany pointing at the same org and takes the drawer name from the
     * list row.
     */
    private void drawercompanyCloseCallback(ListSelectedRow row) {
        getModel().setValue("company", row.getPrimaryKeyValue());
        getModel().setValue("drawercompany", row.getPrimaryKeyValue());
        getModel().setValue("drawername", row.getName());
    }

    /**
     * Copies the drawer org's name and union number into the drawer bank fields, or clears both.
     */
    private void drawerorgChange() {
        DynamicObject drawerorgDO = (DynamicObject) getModel().getValue("drawerorg");
        getModel().setValue("drawerbankname", drawerorgDO == null ? null : drawerorgDO.getString("name"));
        getModel().setValue("drawerbankno", drawerorgDO == null ? null : drawerorgDO.getString("union_number"));
    }


    /**
     * Clears the receiver's bank data, then fills the receiver name and default bank details.
     * Suppliers and customers without an internal org use their default entry_bank rows. Staff use
     * their default payee record. Other receivers only get the name.
     */
    private void receiverChange() {
        getModel().setValue("receiveraccount", null);
        getModel().setValue("receiverbank", null);
        getModel().setValue("receiverbankno", null);
        DynamicObject receiverDO = getModel().getDataEntity().getDynamicObject("receiver");
        if (EmptyUtil.isNoEmpty(receiverDO)) {
            //收款人名称默认取收款人的名称
            getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            DynamicObject innerOrg = null;
            if (StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) {
                //当交易方为供应商或客户时，取其已维护好的内部单位
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    DynamicObject bank = (DynamicObject) TmcDataServiceHelper.loadSingle(
                            entityName,
                            "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number",
                            new QFilter[]{new QFilter("id", "=", receiverDO.getPkValue())});

                    DynamicObjectCollection entryBanks = bank.getDynamicObjectCollection("entry_bank");
                    // Every entry marked default is applied in turn, so with several defaults the
                    // last one wins.
                    for (DynamicObject entryBank : entryBanks) {
                        Boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName()
                                );
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }
            } else if (StringUtils.equals(entityName, "bos_user")) {
                // The staff member's payee record must have isdefault = "1". Without one, the
                // account and bank stay cleared.
                DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer",
                        "payerbank,payeraccount",
                        new QFilter[]{new QFilter("payer.id", "=", receiverDO.getPkValue()), new QFilter("isdefault", "=", "1")});
                if (EmptyUtil.isNoEmpty(payeerDO)) {
                    getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                    DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                    getModel().setValue("receiverbank", payerbankDO.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(),
                            payerbankDO.getDataEntityType().getName()
                    );
                    getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
            }
        }
    }

    /**
     * Clears every drawer field so no data from the previous drawer company survives. With a draft
     * type and a drawer company, it refills the drawer name, makes the drawer company the accepter
     * for commercial acceptance, and sets the base currency.
     */
    private void companyChange(Object draftbilltype) {
        getModel().setValue("drawername", null);
        getModel().setValue("draweraccount", null);
        getModel().setValue("draweraccountname", null);
        getModel().setValue("drawerbankname", null);
        getModel().setValue("drawerbankno", null);

        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject companyDO = getModel().getDataEntity().getDynamicObject("drawercompany");
            if (EmptyUtil.isNoEmpty(companyDO)) {
                getModel().setValue("drawername", companyDO.getString("name"));
                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                    getModel().setValue("acceptercompany", companyDO);
                    getModel().setValue("acceptername", companyDO.getString("name"));
                }
                DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
                if (!EmptyUtil.isEmpty(baseCurrency)) {
                    getModel().setValue("currency", baseCurrency.getPkValue());
                }
            }
        }
    }

    /**
     * Bank acceptance only. The accepter name follows the drawer bank name, and the accepter
     * financial org becomes the drawer account's bank. The accepter bank name and number come from
     * that bank's bd_finorginfo record.
     */
    private void drawerbanknameChange(DynamicObject draftbilltype) {
        DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
        String settlementtype = draftbilltypeDO == null ? null : draftbilltypeDO.getString("settlementtype");
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
            Object drawerbanknameObj = getModel().getValue("drawerbankname");
            String drawerbankname = drawerbanknameObj == null ? null : drawerbanknameObj.toString();
            getModel().setValue("acceptername", drawerbankname);
            DynamicObject drawerAccount = getModel().getDataEntity().getDynamicObject("draweraccount");
            getModel().setValue("accepterfinorg", drawerAccount == null ? null : drawerAccount.getDynamicObject("bank"));

            DynamicObject draweraccountDO = getModel().getDataEntity().getDynamicObject("draweraccount");
            if (EmptyUtil.isNoEmpty(draweraccountDO)) {
                DynamicObject finorginfoDO = TmcDataServiceHelper.loadSingle(
                        draweraccountDO.getDynamicObject("bank").getPkValue(), "bd_finorginfo");

                if (EmptyUtil.isNoEmpty(finorginfoDO)) {
                    getModel().setValue("accepterbankname", finorginfoDO.getString("name"));
                    getModel().setValue("accepterbankno", finorginfoDO.getString("union_number"));
                }
            }
        }
    }

    /**
     * Derives the drawer bank name and number for a new drawer account. An account-maintenance
     * record with the same account number is used first. Otherwise the account's bank and its
     * bebank union number are used, falling back to the bebank number or to the financial org's
     * union number. For commercial acceptance where drawer and accepter company are the same, the
     * accepter account fields copy the drawer account.
     */
    private void drawerAccountChange(Object draftBillType) {
        getModel().setValue("drawerbankname", null);
        getModel().setValue("drawerbankno", null);
        DynamicObject drawerAccount = getModel().getDataEntity().getDynamicObject("draweraccount");
        if (EmptyUtil.isNoEmpty(drawerAccount)) {
            getModel().setValue("draweraccountname", drawerAccount.getString("name"));
            // Without a draft bill type only the account name is refreshed, and the bank fields
            // stay cleared.
            if (EmptyUtil.isEmpty(draftBillType)) {
                return;
            }

            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", drawerAccount.getString("bankaccountnumber"));
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance", "id,bank,billbank,billbankname",
                    new QFilter[]{accountNumberFilter});

            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    getModel().setValue("drawerbankname", accountmaintenances[0].getDynamicObject("billbank").getString("name"));
                }
                // drawerbankno takes the record's billbankname value. Only the first matching
                // maintenance record is used.
                getModel().setValue("drawerbankno", accountmaintenances[0].getString("billbankname"));
                logger.info("PayableBillEdit accountmaintenances not empty,billbank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
            } else {
                if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                    return;
                }
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(
                        drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                getModel().setValue("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                    getModel().setValue("drawerbankno", finOrgInfoDO.getString("union_number"));
                } else {
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(
                            finOrgInfoDO.getDynamicObject("bebank").getPkValue(),
                            "bd_bebank"
                    );
                    String union_number = beBank.getString("union_number");
                    if (StringUtils.isEmpty(union_number)) {
                        getModel().setValue("drawerbankno", beBank.getString("number"));
                    } else {
                        getModel().setValue("drawerbankno", union_number);
                    }
                }
                logger.info("PayableBillEdit accountmaintenances is empty");
            }

            if (EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))) {
                return;
            }

            DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;
            String settlementType = draftBillTypeDy.getString("settlementtype");
            DynamicObject drawerCompany = (DynamicObject) getModel().getValue("drawercompany");
            DynamicObject accepterCompany = (DynamicObject) getModel().getValue("acceptercompany");
            long drawerCompanyId = drawerCompany == null ? 0L : drawerCompany.getLong("id");
            long accepterCompanyId = accepterCompany == null ? 0L : accepterCompany.getLong("id");
            DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
            // An accepter company id of 0 means none is set, so the copy happens only for a real
            // match, such as after companyChange made the drawer company the accepter.
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                if (accepterCompanyId != 0L && drawerCompanyId == accepterCompanyId) {
                    getModel().setValue("accepteraccount", drawerAccount.getString("bankaccountnumber"));
                    getModel().setValue("accepteraccountid", drawerAccount.getPkValue());
                    getModel().setValue("accepterbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                    if (finOrgInfoDO.getDynamicObject("bebank") == null) {
                        getModel().setValue("accepterbankno", finOrgInfoDO.getString("union_number"));
                    } else {
                        DynamicObject beBank = TmcDataServiceHelper.loadSingle(
                                finOrgInfoDO.getDynamicObject("bebank").getPkValue(),
                                "bd_bebank"
                        );
                        String union_number = beBank.getString("union_number");
                        if (EmptyUtil.isNoEmpty(union_number)) {
                            getModel().setValue("accepterbankno", beBank.getString("union_number"));
                        } else {
                            getModel().setValue("accepterbankno", beBank.getString("number"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the accepter account to "0" for bank acceptance and to an empty string otherwise. The
     * accepter bank name and number are editable for every settlement type except commercial
     * acceptance.
     */
    private void draftBillTypeDefault(PropertyChangedArgs e, Object draftBillType) {
        if (EmptyUtil.isNoEmpty(draftBillType)) {
            DynamicObject draftBillTypeDy = (DynamicObject) draftBillType;
            String settlementType = draftBillTypeDy.getString("settlementtype");
            if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                getModel().setValue("accepteraccount", "0");
            } else {
                getModel().setValue("accepteraccount", "");
            }
            getView().setEnable(!StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()),
                    new String[]{"accepterbankname", "accepterbankno"});
        }
    }

    /**
     * Applies a newly chosen draft bill type: default expiry date, internal bill type constant,
     * split availability and drawer refresh. Check types also reset the company to the current
     * org. Promissory types pick a number. Nothing happens when the type is cleared.
     */
    private void draftbilltypeChange(PropertyChangedArgs e, Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;

            // Uses defaulttime and defaultunit rather than the maximum validity. A null result,
            // with no issue date or an unknown unit, keeps the old expiry date.
            Date draftBillExpireDate = getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }

            String settlementtype = draftbilltypeDO.getString("settlementtype");
            String billMedium = draftbilltypeDO.getString("billmedium");
            // Within bank and commercial acceptance, medium "1" selects the paper bill type
            // constant and any other medium the electronic one.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                if ("1".equals(billMedium)) {
                    getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BANK);
                } else {
                    getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BANK_ELECT);
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if ("1".equals(billMedium)) {
                    getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS);
                } else {
                    getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT);
                }

            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_CHECK);
                getModel().setValue("company", RequestContext.get().getOrgId());
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_PROMISSORY);
                getDefaultDraftNo();
            }

            // 支票和本票不能做分票
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue()) ||
                    StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                // Check and promissory drafts cannot be split, so issplit is written as '0' and
                // hidden.
                getModel().setValue("issplit", '0');
                getView().setVisible(false, new String[]{"issplit"});
            } else {
                getView().setVisible(true, new String[]{"issplit"});
            }

            // Writes the new value back into draftbilltype.
            this.getModel().setValue("draftbilltype", (DynamicObject) e.getChangeSet()[0].getNewValue());

            // Clearing and then restoring drawercompany with the company makes the drawercompany
            // case of propertyChanged rebuild the drawer fields for the new type. Check types skip
            // this because their company was just reset above.
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                Object value = this.getModel().getValue("company");
                this.getModel().setValue("drawercompany", null);
                this.getModel().setValue("drawercompany", value);
            }
        }
    }

    /**
     * Moves the expiry date to the type's default expiry when it is empty or later than that
     * default. An earlier expiry is kept. Example: with a default 6 months after the issue date,
     * an expiry 9 months out is pulled back to the 6-month date.
     */
    private void issuedateChange() {
        Date draftBillExpireDate = getDraftBillDefaultExpireDate();
        Date date = getModel().getDataEntity().getDate("draftbillexpiredate");
        if ((date == null && draftBillExpireDate != null) || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * Computes the latest allowed expiry from the type's validitytime and unit by adding months or
     * days to the issue date. It returns null without a draft type, without an issue date, or for
     * any other unit.
     */
    private Date getDraftBillExpireDate() {
        DynamicObject draftbilltypeDO = (DynamicObject) getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issuedate = (Date) getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // When adding months lands on a different day of the month, the date moves back by
                // its own day-of-month count, landing on the last day of the previous month.
                // Example: a result on the 3rd moves back 3 days.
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
     * Same calculation as getDraftBillExpireDate, but with the type's defaulttime and defaultunit.
     * It gives the suggested expiry, whereas the other method gives the upper bound checked in
     * draftbillexpiredateChange.
     */
    private Date getDraftBillDefaultExpireDate() {
        DynamicObject draftbilltypeDO = (DynamicObject) getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = (Date) getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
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
     * 收款人账号、出票保证人账号、承兑保证人账号的选择帮助
     */
    private void showBankInfo(String accountName, String accountType, String account) {
        // Opens the account picker for the receiver, the issue guarantor or the accept guarantor.
        // accountName is the party field, accountType its type field and account the account
        // field. The close callback uses the account field as action id. Without a party, it shows
        // a tip unless the type is OTHER.
        IDataModel model = getModel();
        DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity();
        // 供应商、客户、人员、组织
        DynamicObject receiver = (DynamicObject) draftTradeBill.getDynamicObject(accountName);
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            // A supplier or customer without an internal org must have at least one entry_bank
            // row. Otherwise a tip is shown and no picker opens. With an internal org, that org's
            // id is kept for the account list.
            if (StringUtils.equals(receiverEntityType, "bd_supplier")
                    || StringUtils.equals(receiverEntityType, "bd_customer")) {
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType,
                            "entry_bank",
                            qFilter.toArray());
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        getView().showTipNotification(new CdmBizResource().getTipCsNull());
                        return;
                    }
                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }

            ListShowParameter lsp = new ListShowParameter();
            // For the receiver account only, a party with an internal org still lists its own bank
            // entries when the issuing company is internal. In all other cases the internal org's
            // accounts are listed.
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            switch (receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {
                        if (isInternalOrg && "receiveraccount".equalsIgnoreCase(account)) {
                            // 交易方有内部单位且出票单位为内部单位时，收款人账号取交易方的银行账号
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                        } else {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                        }
                    } else {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {
                        if (isInternalOrg && "receiveraccount".equalsIgnoreCase(account)) {
                            // 交易方有内部单位且出票单位为内部单位时，收款人账号取交易方的银行账号
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                        } else {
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
            }

            // Party types not listed in the switch still open an empty ListShowParameter, because
            // lsp starts as a new instance.
            if (lsp != null) {
                // 回写赋值
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        account);
                lsp.setCloseCallBack(closeCallBack);
                getView().showForm(lsp);
            }
        } else {
            // With no party chosen, a tip asks the user to pick one first. The tip is skipped when
            // the type field is OTHER.
            Object payeetypeObj = getModel().getValue(accountType);
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if (!StringUtils
                        .equals(payeetype, PayeeTypeEnum.OTHER
                                .getValue())) {
                    switchPromiser(accountName);
                }
            } else {
                switchPromiser(accountName);
            }
        }


    }

    /**
     * Picks the "choose a party first" tip that matches the role. Unknown role names show nothing.
     */
    private void switchPromiser(String accountName) {
        switch (accountName) {
            case "issuepromiser": {
                getView().showTipNotification(new CdmBizResource().getIssuePromiserMsg());
                break;
            }
            case "acceptpromiser": {
                getView().showTipNotification(new CdmBizResource().getAcceptPromiserMsg());
                break;
            }
            case "receiver": {
                getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
                break;
            }
        }
    }

    /**
     * @param sourceBillId cdm_payablebill 主键
     * @description 获取授信额度使用表的币种、实际占用授信金额
     */
    private void loadCreditUse(Long sourceBillId) {
        // Reads the first unreleased cfm_credituse record whose sourcebillid is this bill's id.
        // Its currency and real amount become creditcurrency and amountofcredit. Without such a
        // record both fields keep their values.
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }

        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid, currency, realamt",
                new QFilter[]{source_qFilter, isrele_qFilter});
        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUs = creditUses[0];
            Long currency = (Long) creditUs.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUs.getBigDecimal("realamt");
            getModel().setValue("creditcurrency", currency);
            getModel().setValue("amountofcredit", realamt);
        }
    }

    /**
     * In modify mode, a view opened with add-new status is switched to edit, and modifytag is set
     * to "done" so beforeDoOperation can mark the later save as modifysave. Nothing happens
     * without a billstatus property or on a view that is not a bill view.
     */
    private void setBillStatus() {
        IDataEntityProperty property = getModel().getProperty("billstatus");
        if (property != null && getView() instanceof IBillView) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            logger.info("setBillStatus:" + status.toString());
            if (status == OperationStatus.ADDNEW) {
                ((IBillView) getView()).setBillStatus(BillOperationStatus.EDIT);
                getModel().setValue("modifytag", "done");
            }
        }
    }
}
