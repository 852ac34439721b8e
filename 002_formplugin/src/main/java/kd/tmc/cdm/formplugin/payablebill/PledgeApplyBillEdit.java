/*
 * Drives the edit form of a draft pledge application. Users pick drafts into the "entrys" entry,
 * the bill totals follow those rows, and the pledgee's account and opening bank are filled from
 * the pledgee's master data. On registration and after data binding, the code wires the account
 * button and an F7 filter on the pledgee, and shows the pledgee and account fields that suit the
 * pledgee type. propertyChanged cascades edits: the type clears the pledgee, the pledgee fills a
 * default account and bank, the account fills the bank, and the bank fills the union number. The
 * selectdraft operation is checked before it runs, then opens a multi-select draft list whose
 * callback appends rows and recomputes totals. The account button opens a bank list whose callback
 * writes the chosen account, and the page cache key selectedDraft holds the draft ids on the bill
 * after binding or saving.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.cdm.business.opservice.payablebill.PledgeApplySaveService;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.PayerHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Edit plugin for the pledge application form; all state lives in the form model, the page cache
 * and the one-shot skipPropChange flag, so event methods may run in any order the form raises
 * them.
 */
public class PledgeApplyBillEdit extends AbstractTmcBillEdit {

    /**
     * Lower bound for a row's bill amount; the billamt branch of propertyChanged accepts a value
     * only if it is at least this and at most the draft's own amount, matching the 0.01 in the
     * range message.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    private static Log logger = LogFactory.getLog(PledgeApplySaveService.class);
    //跳过下一次值改变事件的标记
    private boolean skipPropChange;

    @Override
    public void registerListener(EventObject e) {
        // The parent registration runs first so its listeners stay in place before this form adds
        // its own.
        super.registerListener(e);
        //注册按钮点击事件
        TextEdit textEdit = (TextEdit)this.getView().getControl("pledgeeaccount");
        // A button click on the account field reaches click(), which opens the bank account picker
        // through showBankInfo.
        textEdit.addButtonClickListener(this);
        // 注册质权人F7过滤事件
        addPledgeRegisterListener();
        //根据质权人类型设置字段显示
        fillVisibleAndDataForPledge();
    }

    private void addPledgeRegisterListener() {
        // The pledgee property and control are checked before use, so a form layout without them
        // registers nothing here.
        if (getModel().getProperty("pledgeebase") != null) {
            BasedataEdit pledgee = (BasedataEdit) this.getControl("pledgeebase");
            if (pledgee != null) {
                // The filter is evaluated each time the F7 opens, so it follows the pledgee type
                // chosen at that moment; only the organization type gets the extra fisbankroll
                // filter and the orgFuncId custom parameter, and other types keep the list's
                // default filters.
                pledgee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    String pledgetype = getModel().getDataEntity().getString("pledgeetype");
                    if (StringUtils.equals(pledgetype, PayeeTypeEnum.BOS_ORG.getValue())) {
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
     * 根据质权人类型设置质权人及账号字段的显示
     */
    private void fillVisibleAndDataForPledge(){
        // Three cases decide visibility. With type other, the text pledgee and text account show.
        // With bd_finorginfo, the base pledgee shows with the text account. Any other value,
        // including null, shows the base pledgee and base account.
        Object pledgeType = getModel().getValue("pledgeetype");
        if("other".equals(pledgeType)){
            this.getView().setVisible(false,"pledgeeaccount","pledgeebase");
            this.getView().setVisible(true,"pledgeeaccounttext","pledgeetext");
        }else if ("bd_finorginfo".equals(pledgeType)){
            this.getView().setVisible(false,"pledgeeaccount","pledgeetext");
            this.getView().setVisible(true,"pledgeebase","pledgeeaccounttext");
        }else {
            this.getView().setVisible(false,"pledgeeaccounttext","pledgeetext");
            this.getView().setVisible(true,"pledgeeaccount","pledgeebase");
        }
        // Gives pledgeetypebase a default of bd_finorginfo when it is still empty, so the pledgee
        // base field has an entity type before any type is picked.
        if(EmptyUtil.isEmpty(getModel().getValue("pledgeetypebase"))){
            getModel().setValue("pledgeetypebase", "bd_finorginfo");
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        // Each row whose bill amount is empty gets the full amount of its draft, and every row's
        // draft id is collected for the page cache.
        DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
        int size = entrys.size();
        List<Object> draftBillIds = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject draftBill = ((DynamicObject) entrys.get(i)).getDynamicObject("draftbill");
            BigDecimal billAmt = ((DynamicObject) entrys.get(i)).getBigDecimal("billamt");
            // Only empty amounts are filled, so an amount a user has already split below the draft
            // total survives reloading the form.
            if (EmptyUtil.isEmpty(billAmt)) {
                getModel().setValue("billamt",
                        draftBill.getBigDecimal("amount"), i);
            }
            draftBillIds.add(draftBill.getPkValue());
        }
        // The ids are stored as a JSON array under selectedDraft; getPledgeApplyQFilters reads
        // this key back when the draft list is opened.
        getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
        // 根据质权人类型设置需要展示到界面上的字段
        fillVisibleAndDataForPledge();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        // One-shot suppression: validateSplitAmount sets the flag before restoring an old billamt,
        // so the change event caused by that restore returns here and clears the flag instead of
        // validating again.
        if (skipPropChange) {
            skipPropChange = false;
            return;
        }
        // Only the first entry of the change set is used; rowIndex matters only for the entry
        // field billamt.
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        IDataModel model = this.getModel();
        // The data entity is fetched once so branches read current values such as pledgeebase and
        // pledgeetype straight from it.
        DynamicObject pledgeApplyBill = model.getDataEntity(true);
        switch (propertyKey) {
            // Changing the pledgee type clears the pledgee, resets visibility and required flags
            // in setPledgeeor, then clears the text pledgee, the opening bank and the union
            // number. This keeps no pledgee or bank from the earlier type.
            case "pledgeetype":
                model.setValue("pledgeebase", null);
                //标准质权人和文本质权人互斥展示
                setPledgeeor();
                model.setValue("pledgeetext", null);
                model.setValue("pledgeebase", null);
                model.setValue("pledgeeopenbank", null);
                model.setValue("pledgeeopenbanknumber", null);
                break;
            case "pledgeeaccount":
                // An empty account passes null bank and null number, so both bank fields are
                // cleared together.
                if (EmptyUtil.isEmpty(newValue)) {
                    // 账号置空，开户行 统一联行号置空。
                    fillBankDataWhenAccountChange(null, null);
                    break;
                }
                DynamicObject pledgeer = pledgeApplyBill.getDynamicObject("pledgeebase");
                String pledgeType = pledgeApplyBill.getString("pledgeetype");
                if (!EmptyUtil.isEmpty(pledgeer)) {
                    // For supplier or customer, an internal organization behind the pledgee makes
                    // the code look up the account number in bd_accountbanks and take its bank's
                    // bebank. Otherwise the pledgee is reloaded and its entry_bank rows are
                    // scanned.
                    if (pledgeType.equals("bd_supplier") || pledgeType.equals("bd_customer")) {
                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(pledgeer);
                        if (internalOrg != null) {
                            DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank",
                                    new QFilter[]{new QFilter("bankaccountnumber", "=", newValue)});
                            // When no bd_accountbanks record matches the number, nothing is
                            // written and the opening bank keeps its earlier value.
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                DynamicObject bank = bankAccount.getDynamicObject("bank");
                                if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                    String bankNum = bank.getDynamicObject("bebank").getString("number");
                                    fillBankDataWhenAccountChange(pkValue, bankNum);
                                    break;
                                } else {
                                    fillBankDataWhenAccountChange(null, null);
                                }
                            }
                        } else {
                            // The pledgee is reloaded by its own entity type so its full
                            // entry_bank collection is available.
                            DynamicObject pledgeData = TmcDataServiceHelper.loadSingle(pledgeer.getPkValue(), pledgeer.getDataEntityType().getName());
                            DynamicObjectCollection banks = pledgeData.getDynamicObjectCollection("entry_bank");
                            for (DynamicObject bank : banks) {
                                // Rows are compared by account string. A non-matching row clears
                                // the bank, and the first matching row fills it and returns from
                                // the handler. For example, with rows A then B and input B, row A
                                // clears the bank, then B fills it.
                                if (bank.getString("bankaccount").equals(newValue.toString())) {
                                    Object bankObj = bank.getDynamicObject("bank").getPkValue();
                                    String bankNum = bank.getDynamicObject("bank").getString("number");
                                    fillBankDataWhenAccountChange(bankObj, bankNum);
                                    // 取第一条匹配的账号回填开户行等数据
                                    return;
                                } else {
                                    fillBankDataWhenAccountChange(null, null);
                                }
                            }
                        }
                    } else if (pledgeType.equals("bos_org")) {
                        // Organization pledgees use the same bd_accountbanks lookup but only
                        // accept accounts that pass the normal status filter.
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank",
                                new QFilter[]{new QFilter("bankaccountnumber", "=", newValue)
                                        .and(BankAccountHelper.getNormalBankStatusFilter())});
                        if (EmptyUtil.isNoEmpty(bankAccount)) {
                            DynamicObject bank = bankAccount.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                String bankNum = bank.getDynamicObject("bebank").getString("number");
                                fillBankDataWhenAccountChange(pkValue, bankNum);
                                break;
                            } else {
                                fillBankDataWhenAccountChange(null, null);
                            }
                        }
                    } else if (pledgeType.equals("bos_user")) {
                        // User pledgees match an er_payeer record on both account and payer id;
                        // without a match the bank fields are cleared.
                        DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank",
                                new QFilter[]{new QFilter("payeraccount",
                                        "=", newValue),//付款账号
                                        new QFilter("payer.id", "=", pledgeer.getPkValue())});
                        if (erPayeer == null) {
                            fillBankDataWhenAccountChange(null, null);
                            break;
                        }
                        Object pkvalue = erPayeer.getDynamicObject("payerbank").getPkValue();
                        String bankNum = erPayeer.getDynamicObject("payerbank").getString("number");
                        fillBankDataWhenAccountChange(pkvalue, bankNum);
                        break;
                    } else {
                        // Types with no lookup here, such as bd_finorginfo or other, clear the
                        // bank fields whenever a non-empty account is entered.
                        fillBankDataWhenAccountChange(null, null);
                    }
                } else {
                    fillBankDataWhenAccountChange(null, null);
                }
                break;
            case "pledgeeopenbank":
                // An empty bank is ignored here, so clearing the bank leaves the union number as
                // it was.
                if (EmptyUtil.isEmpty(newValue)) {
                    return;
                }
                // The union number comes from the chosen bank's union_number, not from its number.
                String number = ((DynamicObject) newValue).getString("union_number");
                //联行号
                getModel().setValue("pledgeeopenbanknumber", number);
                break;
            case "pledgeebase":
                // Clearing the pledgee returns without touching the account or bank; the
                // pledgeetype branch clears those itself.
                if (EmptyUtil.isEmpty(newValue)) {
                    return;
                }
                Object pledgeeType = getModel().getValue("pledgeetype");
                if (null == pledgeeType) {
                    // A pledgee cannot be resolved without its type, so the change is rejected
                    // with a business exception.
                    throw new KDBizException(ResManager.loadKDString("请先选择质权人类型", "TradeBillTplEdit_22", "tmc-cdm-formplugin", new Object[0]));
                } else if (pledgeeType.equals("bd_supplier") || pledgeeType.equals("bd_customer")) {
                    // The supplier or customer is reloaded so its entry_bank rows can be searched
                    // for a default account.
                    DynamicObject pledgee = TmcDataServiceHelper.loadSingle(((DynamicObject) newValue).getPkValue(), ((DynamicObject) newValue).getDataEntityType().getName());
                    DynamicObjectCollection banks = pledgee.getDynamicObjectCollection("entry_bank");
                    if (!EmptyUtil.isEmpty(banks)) {
                        boolean hasDefault = false;
                        for (DynamicObject bank : banks) {
                            // The first row flagged isdefault_bank that also has a bank wins; rows
                            // without a bank are skipped even when marked default.
                            if (!bank.getBoolean("isdefault_bank") || bank.getDynamicObject("bank") == null) continue;
                            model.setValue("pledgeeaccount", bank.getString("bankaccount"));
                            Object bankId = bank.getDynamicObject("bank").getPkValue();
                            model.setValue("pledgeeopenbank", bankId);
                            queryBebankAndSetUnionNumber(bankId);
                            hasDefault = true;
                            break;
                        }
                        // With no usable default row, or no bank rows at all, the account, bank
                        // and union number are cleared rather than left from a prior pledgee.
                        if(!hasDefault){
                            model.setValue("pledgeeaccount", null);
                            model.setValue("pledgeeopenbank", null);
                            model.setValue("pledgeeopenbanknumber", null);
                        }
                    }else{
                        model.setValue("pledgeeaccount", null);
                        model.setValue("pledgeeopenbank", null);
                        model.setValue("pledgeeopenbanknumber", null);
                    }
                } else if (pledgeeType.equals("bos_org")) {
                    DynamicObject beendorsor = (DynamicObject) newValue;
                    // For an organization, the bank accounts whose company is the pledgee and that
                    // pass the normal status filter are loaded. The first one supplies the
                    // account, and its bebank supplies the bank and union number.
                    DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks", "bankaccountnumber,bank",
                            new QFilter[]{new QFilter("company", "in", beendorsor.getPkValue())
                                    .and(BankAccountHelper.getNormalBankStatusFilter())});
                    if (!EmptyUtil.isEmpty(bankAccts)) {
                        model.setValue("pledgeeaccount", bankAccts[0].getString("bankaccountnumber"));
                        DynamicObject bank = bankAccts[0].getDynamicObject("bank");
                        // When the account's bank has no bebank, only the account number is
                        // written and the bank fields keep their prior values.
                        if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                            model.setValue("pledgeeopenbank", bank.getDynamicObject("bebank").getPkValue());
                            model.setValue("pledgeeopenbanknumber", bank.getDynamicObject("bebank").getString("union_number"));
                        }
                    } else {
                        model.setValue("pledgeeaccount", null);
                        model.setValue("pledgeeopenbank", null);
                        model.setValue("pledgeeopenbanknumber", null);
                    }
                } else if (pledgeeType.equals("bos_user")) {
                    // User payers are filtered to enabled ones and sorted isdefault desc, so the
                    // default account, if any, comes first.
                    DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer", "payeraccount,payerbank",
                            new QFilter[]{new QFilter("payer.id", "=", pledgeApplyBill.getDynamicObject("pledgeebase").getPkValue()),
                                    PayerHelper.getEnablePayerFilter()}, "isdefault desc");
                    if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                        model.setValue("pledgeeaccount", erPayers[0].getString("payeraccount"));
                        Object payerbankId = erPayers[0].getDynamicObject("payerbank").getPkValue();
                        model.setValue("pledgeeopenbank", payerbankId);
                        //更新联行号
                        queryBebankAndSetUnionNumber(payerbankId);
                    } else {
                        model.setValue("pledgeeaccount", null);
                        model.setValue("pledgeeopenbank", null);
                        model.setValue("pledgeeopenbanknumber", null);
                    }
                } else if (pledgeeType.equals("bd_finorginfo")) {
                    // A financial institution has its bank read from bd_finorginfo.bebank; the
                    // account is not set here because this type uses the text account field.
                    DynamicObject[] erPayers = TmcDataServiceHelper.load("bd_finorginfo", "bebank",
                            new QFilter[]{new QFilter("id", "=", pledgeApplyBill.getDynamicObject("pledgeebase").getPkValue())});
                    if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("bebank")) {
                        model.setValue("pledgeeopenbank", erPayers[0].getDynamicObject("bebank").getPkValue());
                        model.setValue("pledgeeopenbanknumber", erPayers[0].getDynamicObject("bebank").getString("union_number"));
                    } else {
                        model.setValue("pledgeeopenbank", null);
                        model.setValue("pledgeeopenbanknumber", null);
                    }
                }
                break;
            case "billamt":
                // The draft of the edited row must exist before its amount can bound the new
                // value.
                DynamicObject draftbill = (DynamicObject)getModel().getValue("draftbill", rowIndex);
                if(EmptyUtil.isEmpty(draftbill)){
                    this.getView().showErrorNotification(new CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }

                BigDecimal billAmount = draftbill.getBigDecimal("amount");
                // Worked case with a draft amount of 1000: 500 is accepted and the header amount
                // becomes the sum of all rows. Values of 0.005, 1000.01 and empty are rejected and
                // the old value is restored.
                if (EmptyUtil.isNoEmpty(newValue)) {
                    BigDecimal splitAmt = (BigDecimal) newValue;
                    if(STANDARAMOUNT.compareTo(splitAmt) <= 0 && billAmount.compareTo(splitAmt) >= 0 ){
                        // The header amount is recomputed over every row's billamt, not just the
                        // edited one; draftcount is left unchanged because the row set did not
                        // change.
                        DynamicObjectCollection selectEntrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
                        //合计分录行票据金额
                        BigDecimal sumAmount = BigDecimal.ZERO;
                        for (DynamicObject selectEntry : selectEntrys) {
                            BigDecimal billamt = selectEntry.getBigDecimal("billamt");
                            sumAmount = sumAmount.add(billamt);
                        }
                        getModel().setValue("amount", sumAmount);
                    }else {
                        validateSplitAmount(oldValue, rowIndex, billAmount);
                    }
                }else {
                    validateSplitAmount(oldValue, rowIndex, billAmount);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验分录行票据金额，超出范围时提示并还原旧值
     * @param oldValue
     * @param rowIndex
     * @param billAmount
     */
    private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
        // The message shows the row's draft amount as the upper limit of the range.
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]),billAmount));
        // The flag must be set before setValue, because the restore raises its own change event
        // and would otherwise be validated again.
        skipPropChange = true;
        getModel().setValue("billamt",oldValue,rowIndex);
    }

    /**
     * 根据质权人类型切换质权人及账号字段的显示与必填
     */
    private void setPledgeeor(){
        // Runs only for a non-empty type. It copies the type into pledgeetypebase so the pledgee
        // base field loads that entity, then clears both account fields.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String pledgeeType = model.getDataEntity().getString("pledgeetype");
        if(EmptyUtil.isNoEmpty(pledgeeType)){
            // 将质权人类型同步到基础资料类型字段，并清空账号
            model.setValue("pledgeetypebase", pledgeeType);
            model.setValue("pledgeeaccount", null);
            getModel().setValue("pledgeeaccounttext", 0);
            // The other and bd_finorginfo types use the text account, and they differ only in
            // showing the text or base pledgee. Every remaining type uses the base pledgee and
            // base account.
            if(PayeeTypeEnum.OTHER.getValue().equals(pledgeeType) ||
                    "bd_finorginfo".equals(pledgeeType)){
                if ("bd_finorginfo".equals(pledgeeType)) {
                    view.setVisible(Boolean.FALSE, "pledgeetext");
                    view.setVisible(Boolean.TRUE, "pledgeebase");
                } else {
                    view.setVisible(Boolean.TRUE, "pledgeetext");
                    view.setVisible(Boolean.FALSE, "pledgeebase");
                }
                view.setVisible(Boolean.TRUE, "pledgeeaccounttext");
                view.setVisible(Boolean.FALSE, "pledgeeaccount");
            }else{
                view.setVisible(Boolean.TRUE, "pledgeebase");
                view.setVisible(Boolean.TRUE, "pledgeeaccount");
                view.setVisible(Boolean.FALSE, "pledgeetext");
                view.setVisible(Boolean.FALSE, "pledgeeaccounttext");
            }
            // 数据处理是否必填
            DynamicObject draftBillType = (DynamicObject)getModel().getValue("drafttype");
            // Required flags change only for electronic drafts; without a draft type, or for other
            // media, the flags are left as they were.
            if(null != draftBillType){
                //当票据媒介为电票时，质权人账号，质权人开户行为必填项
                if(Objects.equals(draftBillType.get("billmedium"),
                        BillMediumEnum.ELECTRIC.getValue())){
                    boolean isOther = "other".equals(pledgeeType);
                    if ("bd_finorginfo".equals(pledgeeType) || "other".equals(pledgeeType)) {
                        // Types that use the text account make the text account required and the
                        // base account optional. The reverse holds for the others, and the opening
                        // bank is required in both cases.
                        setPledgeAccountBankMustInput(false, true, true, isOther);
                    } else {
                        setPledgeAccountBankMustInput(true, false, true, isOther);
                    }
                }
            }
        }
    }

    /**
     * Sets the required state of the base account, the text account and the opening bank controls
     * from the flags.
     */
    private void setPledgeAccountBankMustInput(boolean isAccountBase, boolean isAccountTxt, boolean isOpenBank, boolean isOther) {
        // 质权人账号
        TextEdit pledgeeCountBase = (TextEdit) this.getControl("pledgeeaccount");
        pledgeeCountBase.setMustInput(isAccountBase);
        // 质权人账号文本
        TextEdit pledgeAccountTxt = (TextEdit) this.getControl("pledgeeaccounttext");
        pledgeAccountTxt.setMustInput(isAccountTxt);
        // 质权人开户行
        BasedataEdit pledgeeopenbankBase = (BasedataEdit) this.getControl("pledgeeopenbank");
        pledgeeopenbankBase.setMustInput(isOpenBank);
    }

    /**
     * A non-empty bank gets its union number from bd_bebank and bankNum is not used. An empty bank
     * writes bankNum into the union number, and every caller here passes null for both in that
     * case.
     */
    private void fillBankDataWhenAccountChange(Object pkValue, String bankNum) {
        getModel().setValue("pledgeeopenbank", pkValue);
        if (EmptyUtil.isNoEmpty(pkValue)) {
            //更新联行号
            queryBebankAndSetUnionNumber(pkValue);
        }else {
            getModel().setValue("pledgeeopenbanknumber", bankNum);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject pledgeApplyBill = model.getDataEntity(true);
        // Only selectdraft is checked. Company, draft type and currency are tested in that order,
        // and the first missing one shows a 2000 ms tip and cancels the operation.
        if ("selectdraft".equals(opKey)) {
            // 校验公司必填
            DynamicObject company = pledgeApplyBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCompany(), 2000);
                args.setCancel(true);
                return;
            }
            // 校验票据类型必填
            DynamicObject draftType = pledgeApplyBill.getDynamicObject("drafttype");
            if (EmptyUtil.isEmpty(draftType)) {
                this.getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
                args.setCancel(true);
                return;
            }
            // 校验币种必填
            DynamicObject currency = pledgeApplyBill.getDynamicObject("currency");
            if (EmptyUtil.isEmpty(currency)) {
                this.getView().showTipNotification(new CdmBizResource().getTipCurrCheck(), 2000);
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After selectdraft succeeds, a multi-select list of cdm_draftbillf7 opens. Its close
        // callback id, selectdraft_pledge_action_id, is what closedCallBack matches to fill rows.
        if ("selectdraft".equals(operateKey)) {
            // 打开收票登记列表
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            // 不显示标题
            param.setShowTitle(false);
            // 设置列表选择回调
            param.setCloseCallBack(new CloseCallBack(this, "selectdraft_pledge_action_id"));
            // 设置选择列表标题
            String caption = ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin", new Object[0]);
            param.setCaption(caption);
            // 设可以多选
            param.setMultiSelect(true);
            // 设置过滤条件
            param.getListFilterParameter().setQFilters(getPledgeApplyQFilters());
            getView().showForm(param);
        } else if ("deleteentry".equals(operateKey)) {
            // 删除分录后，重新更新汇总数据，包括票据张数，票据总金额字段值
            sumDraftAmtAndCount();
        }else if(operateKey.equals("save")){
            // After a save the cached ids are rebuilt from the rows that have a draft. If no row
            // has one, the earlier cache is kept.
            List<Object> draftBillIds = new ArrayList<>();
            DynamicObjectCollection entrys = getModel().getEntryEntity("entrys");
            entrys.stream().filter((p)-> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill"))).forEach((v)-> {
                draftBillIds.add(v.getDynamicObject("draftbill").getPkValue());
            });
            if(!CollectionUtils.isEmpty(draftBillIds)){
                getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        // Draft selection: the primary keys of the chosen rows are gathered, skipping empty keys,
        // and passed to batchFillEntry. Closing with nothing chosen leaves the rows unchanged.
        if ("selectdraft_pledge_action_id".equals(actionId)) {
            // 获取列表返回的选择数据，批量将数据填充到分录行次
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (EmptyUtil.isEmpty(rows)) {
                return;
            }
            List<Object> pks = new ArrayList<>();
            rows.stream().filter((o) -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue())).forEach((v) -> pks.add(v.getPrimaryKeyValue()));
            batchFillEntry(pks);
        } else if (returnData != null && ("pledgeBank").equals(actionId)) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            String pledgeeType = getModel().getDataEntity().getString("pledgeetype");
            DynamicObject beendorsor = model.getDataEntity().getDynamicObject("pledgeebase");
            String bankAcct = "";
            // For supplier or customer, when the pledgee has an internal organization and the
            // company is internal, the supplier or customer bank list was shown. Its entry primary
            // key then selects the account. When the company is not internal, the bd_accountbanks
            // list was shown and its primary key is used instead.
            if (pledgeeType.equals("bd_supplier") || pledgeeType.equals("bd_customer")) {
                Object entryKey = data.getEntryPrimaryKeyValues()[0];
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
                boolean isInternalOrg = BaseDataHelper.isInternalOrg(getModel().getDataEntity().getDynamicObject("company"));
                if (internalOrg != null) {
                    if (isInternalOrg) {
                        DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(),
                                "bankaccount,bank",
                                new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                        if (!EmptyUtil.isEmpty(bank)) {
                            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                            if (!EmptyUtil.isEmpty(entryBank)) {
                                for (DynamicObject entry : entryBank) {
                                    if (entry.getPkValue().equals(entryKey)) {
                                        bankAcct = entry.getString("bankaccount");
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        Object pkValue = data.getPrimaryKeyValues()[0];
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                        bankAcct = bankAccount.getString("bankaccountnumber");
                    }
                } else {
                    // Without an internal organization, the supplier or customer bank list was
                    // always shown, so the entry key is resolved the same way.
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(),
                            "bankaccount,bank",
                            new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                    if (!EmptyUtil.isEmpty(bank)) {
                        DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(entryBank)) {
                            for (DynamicObject entry : entryBank) {
                                if (entry.getPkValue().equals(entryKey)) {
                                    bankAcct = entry.getString("bankaccount");
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (pledgeeType.equals("bos_org")) {
                // Organization and user pledgees return the record's own primary key, from
                // bd_accountbanks or er_payeer respectively.
                Object pkValue = data.getPrimaryKeyValues()[0];
                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                bankAcct = bankAccount.getString("bankaccountnumber");
            } else if (pledgeeType.equals("bos_user")) {
                Object pkValue = data.getPrimaryKeyValues()[0];
                DynamicObject erPayeer = TmcDataServiceHelper.loadSingle(pkValue, "er_payeer");
                bankAcct = erPayeer.getString("payeraccount");
            }
            // The account stays empty for types with no branch above, so an unmatched selection
            // clears the field.
            model.setValue("pledgeeaccount", bankAcct);
        }
    }

    /**
     * 填充分录信息
     *
     * @param draftIds
     */
    private void batchFillEntry(List<Object> draftIds) {
        // Loads the chosen drafts, clears blank rows, then appends one row per draft with its id,
        // full amount and current status as oldstatus, and recomputes the totals.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<Long> draftListIds = draftIds.stream().filter(Objects::nonNull).map((o) -> Long.valueOf(o.toString())).collect(Collectors.toList());
        DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", "acceptername,supperbillamount,amount,draftbilltype,currency,company,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", draftListIds)});
        // 注意状态清空新增行逻辑，先执行
        model.forceClearNoDataRow();
        // The three fields are declared in the same order as the values in each addRow array:
        // draft, amount, status.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("draftbill", new Object[0]);
        vs.addField("billamt", new Object[0]);
        vs.addField("oldstatus", new Object[0]);
        for (int i = 0; i < drafts.length; i++) {
            DynamicObject draft = drafts[i];
            // Only the first draft sets the header draft type and company, and the company is then
            // locked so later picks stay within it.
            if (i == 0) {
                // 回填票据类型,公司，其余字段不回填
                model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
                model.setValue("company", draft.getDynamicObject("company").getPkValue());
                this.getView().setEnable(Boolean.FALSE, "company");
            }
            vs.addRow(new Object[]{draft.getPkValue(), draft.getBigDecimal("amount"), draft.getString("draftbillstatus")});
        }
        model.batchCreateNewEntryRow("entrys", vs);
        sumDraftAmtAndCount();
    }

    /**
     * 汇总票据下各票据金额以及票据张数
     */
    private void sumDraftAmtAndCount() {
        // The amount sums billamt over rows with a non-empty amount, and the count is the number
        // of rows with a draft. For example, rows of 300, 200 and one blank give 500 and 2.
        DynamicObject targetBill = getModel().getDataEntity(true);
        //获取分录
        DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
        //汇总票据金额
        BigDecimal totalAmount = entryList.stream().filter(Objects::nonNull).filter((o) -> !EmptyUtil.isEmpty(o.getBigDecimal("billamt")))
                .map((o) -> o.getBigDecimal("billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        //统计票据张数
        int count = entryList.stream().filter((v)-> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).toArray().length;
        // With no draft rows left, the company field is unlocked again so another company can be
        // chosen.
        if(0 == count){
            this.getView().setEnable(Boolean.TRUE, "company");
        }

        getModel().setValue("amount", totalAmount);
        getModel().setValue("draftcount", count);
    }

    /**
     * 设置票据选择列表 前过滤条件参数。
     *
     * @return
     */
    private List<QFilter> getPledgeApplyQFilters() {
        // Builds the draft list filters from the bill's header fields, the drafts already on rows,
        // and fixed status rules.
        List<QFilter> qFilters = new ArrayList<>(10);
        IDataModel model = this.getModel();
        DynamicObject pledgeApplyBill = model.getDataEntity(true);
        // 过滤公司
        DynamicObject company = pledgeApplyBill.getDynamicObject("company");
        // Company, draft type and currency each narrow the list only when set on the bill.
        if (EmptyUtil.isNoEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }
        // 过滤票据类型
        DynamicObject draftType = pledgeApplyBill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }
        // 过滤币种
        DynamicObject currency = pledgeApplyBill.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        // 过滤未申请票据池的票据
        qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));
        // 不能查询分录已选的票据
        List<Object> selectedDaftIds = new ArrayList<>();
        // 获取分录已选择的票据
        DynamicObjectCollection selectDraftEntrys = model.getEntryEntity("entrys");
        // Drafts already on rows are collected so the list cannot offer them a second time.
        if (EmptyUtil.isNoEmpty(selectDraftEntrys)) {
            selectDraftEntrys.stream().filter((v)-> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).forEach((v) -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
        }
        if (selectedDaftIds.size() > 0) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }
        //票据必须已审核
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //页面缓存中选择过且不在分录中的票据
        List<Object> draftIds = (List)JSON.parseObject(getPageCache().get("selectedDraft"), List.class);
        List<Object> targetIds = new ArrayList<Object>();
        (draftIds.stream().filter((v) -> {
            return !selectedDaftIds.contains(v);
        })).forEach((o) -> {
            targetIds.add(o);
        });
        // 可用金额大于0、收票、已登记或已托收、交易成功的票据可以出质
        qFilters.add(new QFilter("availableamount", ">", 0));
        qFilters.add(new QFilter("rptype","=","receivebill"));
        qFilters.add(new QFilter("draftbillstatus", "in",new String[]{"registered","collocated"}));
        qFilters.add(new QFilter("draftbilltranstatus","=", DraftTranStatusEnum.SUCCESS.getValue()));
        return qFilters;
    }

    @Override
    public void click(EventObject evt){
        // Only the account field's button is handled; any other clickable control falls through to
        // the parent alone.
        super.click(evt);
        Control key = (Control)evt.getSource();
        String keyName = key.getKey();
        switch (keyName){
            case "pledgeeaccount":
                showBankInfo();
                break;
            default:break;
        }
    }

    /**
     * Chooses the account list to open from the pledgee type, the pledgee's entity and whether the
     * pledgee or company is an internal organization. When no accounts exist, a tip is shown
     * instead.
     */
    private void showBankInfo() {
        IDataModel model = this.getModel();
        DynamicObject pledgeApplyBill = model.getDataEntity(true);
        DynamicObject pledgeeBase = pledgeApplyBill.getDynamicObject("pledgeebase");
        String payeeTypeText = pledgeApplyBill.getString("pledgeetype");
        DynamicObject beendorsor = pledgeApplyBill.getDynamicObject("pledgeebase");
        // The other type has no master data to pick from, so the user is told to type the account
        // by hand.
        if(PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)){
            getView().showTipNotification(ResManager.loadKDString("请手动填写质权人银行账号", "TradeBillTplEdit_23",
                    "tmc-cdm-formplugin", new Object[0]));
            return;
        }
        if (EmptyUtil.isEmpty(pledgeeBase)) {
            this.getView().showTipNotification(new CdmBizResource().getTipPledgeShort());
            return;
        }

        String pledgeEntityType = pledgeeBase.getDataEntityType().getName();

        Object pledgeId = pledgeeBase.getPkValue();


        // The pledgee is reloaded by its own entity type so its entry_bank collection is
        // available.
        DynamicObject entity = TmcDataServiceHelper.loadSingle(pledgeId, pledgeEntityType);

        DynamicObjectCollection entryBank = null;
        String msg = "";
        DynamicObject internalOrg = null;
        // Only suppliers and customers are checked for an internal organization; for other types
        // it stays null.
        if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
            internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
        }
        ListShowParameter lsp = new ListShowParameter();
        // Whether the bill's company is internal decides, for an internal supplier or customer,
        // between that party's own bank list and the internal organization's bd_accountbanks list.
        boolean isInternalOrg = BaseDataHelper.isInternalOrg(pledgeApplyBill.getDynamicObject("company"));
        switch (pledgeEntityType) {
            case "bd_supplier":
                entryBank = entity.getDynamicObjectCollection("entry_bank");
                // A supplier with no bank rows and no internal organization gets a tip. An
                // internal supplier is not blocked by missing rows, because its accounts may come
                // from bd_accountbanks.
                if (entryBank.size() < 1 && internalOrg == null) {
                    msg = ResManager.loadKDString("请先维护供应商银行信息", "TradeBillTplEdit_6",
                            "tmc-cdm-formplugin", new Object[0]);
                } else if (internalOrg != null) {
                    if (isInternalOrg) {
                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(pledgeId);
                    } else {
                        // A null organization key becomes 0, and the existence check guards
                        // against opening an empty list.
                        long orgID = internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                        if (isExists) {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                        } else {
                            msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
                                    "tmc-cdm-formplugin", new Object[0]);
                        }
                    }
                } else {
                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(pledgeId);
                }
                break;
            case "bd_customer":
                // Customers follow the same three-way choice as suppliers, with their own list and
                // message.
                entryBank = entity.getDynamicObjectCollection("entry_bank");
                if (entryBank.size() < 1 && internalOrg == null) {
                    msg = ResManager.loadKDString("请先维护客户银行信息", "TradeBillTplEdit_7",
                            "tmc-cdm-formplugin", new Object[0]);
                } else if (internalOrg != null) {
                    if (isInternalOrg) {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(pledgeId);
                    } else {
                        long orgID = internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                        boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                        if (isExists) {
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                        } else {
                            msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin", new Object[0]);
                        }
                    }
                } else {
                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(pledgeId);
                }
                break;
            case "bos_org":                //质权人类型：组织
                // Organization pledgees list only the organization's bd_accountbanks records that
                // pass the normal status filter, and only if at least one exists.
                long orgID = beendorsor == null ? 0L : Long.parseLong(beendorsor.getPkValue().toString());
                QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID).and(BankAccountHelper.getNormalBankStatusFilter());

                boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                if (isExists) {
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                } else {
                    msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
                            "tmc-cdm-formplugin", new Object[0]);
                }
                break;
            case "bos_user":
                // User pledgees need at least one er_payeer record for that payer before the payer
                // account list opens.
                boolean exists = TmcDataServiceHelper.exists("er_payeer",
                        new QFilter[]{new QFilter("payer.id", "in", pledgeId)});
                if (exists) {
                    lsp = ListConstructorHelper.getErPayeerAcctShowParameter(pledgeId);
                } else {
                    msg = ResManager.loadKDString("请先维护职员收款信息", "TradeBillTplEdit_10",
                            "tmc-cdm-formplugin", new Object[0]);
                }
                break;
            case "other":                            //质权人类型：其他
                lsp = null;
                break;
            default:
                break;
        }
        // A message takes precedence over opening a list; a list opened here reports back through
        // the pledgeBank callback in closedCallBack.
        if (!EmptyUtil.isEmpty(msg)) {
            this.getView().showTipNotification(msg, 2000);
        } else if (lsp != null) {
            //回调标识
            String actionId = "pledgeBank";
            CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
            lsp.setCloseCallBack(closeCallBack);
            getView().showForm(lsp);
        }
    }

    /**
     * 根据质押人开户银行获取bd_bebank表中联行号,没找到不赋值
     * @param pkValue
     */
    private void queryBebankAndSetUnionNumber(Object pkValue){
        // Looks up the bank in bd_bebank by id and copies its union_number. An empty id or no
        // match leaves pledgeeopenbanknumber unchanged.
        if(EmptyUtil.isNoEmpty(pkValue)){
            DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                    new QFilter[]{new QFilter("id","=",pkValue)});
            if(EmptyUtil.isNoEmpty(bd_bebankArr)){
                String union_number = bd_bebankArr[0].getString("union_number");
                getModel().setValue("pledgeeopenbanknumber", union_number);
            }
        }
    }
}
