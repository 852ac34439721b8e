/*
 * Drives the edit form of a payable draft application bill, keeping header fields consistent as
 * the user fills them in. On create or copy it derives the default expiry date, currency, drawer
 * name and, for promissory types, a starting draft number. registerListener attaches pre-selection
 * and button listeners that open pick lists, each tagged with an action id. closedCallBack routes
 * the row the user picks back into the model by that action id. propertyChanged cascades each
 * field edit into its dependent fields, clearing them or filling bank names and union numbers. All
 * handlers share state only through the form's data model. Save, submit and delete are guarded in
 * beforeDoOperation, beforeItemClick and confirmCallBack.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ChequeHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

//应付票据申请单编辑插件
public class PayableApplyBillEdit extends AbstractTmcBillEdit {


    /**
     * Runs on a new bill. It sets the default expiry date, takes the currency and drawer name from
     * the company, picks a draft number, and makes the receiver mandatory. The draft-number step
     * comes after the currency write because the cheque-number lookup needs the currency.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        // If no draft bill type is set yet, getDraftBillDefaultExpireDate returns null and the
        // expiry date is left as it is.
        issuedateChange();
        DynamicObject companyDO = (DynamicObject) getModel().getDataEntity().get("company");
        if (!(EmptyUtil.isEmpty(companyDO))) {
            // The company's primary key is cast straight to Long, so it must be a Long key.
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                getModel().setValue("currency", baseCurrency.getPkValue());
            }
            // drawername is filled only when a company is present; with no company both currency
            // and drawername keep their initial values.
            getModel().setValue("drawername", companyDO.getString("name"));
        }
        // Must run after the currency write above; with no drawer account or currency it only
        // resets payable and clears basedraftbillno for promissory types.
        getDefaultDraftNo();
        //收款人
        FieldEdit receiver = (FieldEdit) getView().getControl("receiver");
        // The mandatory flag is set on the view for new bills only; afterCopyData does not set it.
        receiver.setMustInput(true);
    }


    /**
     * Attaches every field listener once per form. The basedata listeners check that the property
     * and control exist before casting. The three TextEdit listeners cast without a check, so
     * those controls must be on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        companyRegisterListener();
        drawerRegisterListener();
        draweraccountRegisterListener();
        receiveraccountRegisterListener();
        receiverbankRegisterListener();
        receiverRegisterListener();
        accepterFinOrgRegisterListener();
        /*********专有属性添加事件监听**************/
        //出票保证信息签章银行按钮
        issuePromiserAccountRegisterListener();
        //承兑保证信息签章银行按钮
        acceptPromiserAccountRegisterListener();
    }

    /*承兑保证信息签章银行按钮监听*/
    private void acceptPromiserAccountRegisterListener(){
        // The button on the acceptance promiser account field opens that party's bank list. The
        // pick comes back under action id acceptpromiseraccount.
        TextEdit receiveraccount = (TextEdit) getControl("acceptpromiseraccount");
        receiveraccount.addButtonClickListener(new ClickListener(){
            public void click(EventObject evt){
                PayableApplyBillEdit.this.showBankInfo("acceptpromiser","acceptpromisertype", "acceptpromiseraccount");
            }
        });
    }
    /*出票保证信息签章银行按钮监听*/
    private void issuePromiserAccountRegisterListener(){
        // The same pattern for the issue promiser. The pick returns as issuepromiseraccount and is
        // written back by receiveraccountCloseCallback with issuepromiser as the party field.
        TextEdit receiveraccount = (TextEdit) getControl("issuepromiseraccount");
        receiveraccount.addButtonClickListener(new ClickListener(){
            public void click(EventObject evt){
                PayableApplyBillEdit.this.showBankInfo("issuepromiser","issuepromisertype", "issuepromiseraccount");
            }
        });
    }
    /**
     * Opens an account pick list for the party in field accountName and tags the close callback
     * with the account field name. The type field accountType is consulted only when the party is
     * empty, to decide whether to warn.
     */
    private void showBankInfo(String accountName,String accountType,String account){

        IDataModel model = this.getModel();

        DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity();

        // The party can be a supplier, customer, organisation or user record. Its entity type name
        // picks which list builder is used below.
        DynamicObject receiver = (DynamicObject) draftTradeBill.get(accountName);
        //判断是否为空
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            if (StringUtils.equals(receiverEntityType, "bd_supplier")
                    || StringUtils.equals(receiverEntityType, "bd_customer")) {
                // A supplier or customer linked to an internal organisation is shown that
                // organisation's bank accounts instead of its own bank entry rows.
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                    // Only the entry_bank rows are loaded. Example: a supplier with no internal
                    // organisation and zero bank rows gets the no-bank tip, and no list opens.
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        getView().showTipNotification(new CdmBizResource().getTipCsNull());
                        return;
                    }

                } else {
                    innerOrgId = innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            // Internal-organisation ids go to the accounts list, and plain suppliers and customers
            // get their own bank-entry lists. Organisations get their accounts and users get their
            // payee records.
            switch (receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {

                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {

                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {

                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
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
            if (lsp !=null) {
                // The action id equals the account field name, so closedCallBack can tell
                // issuepromiseraccount from acceptpromiseraccount and write into the right field.
                CloseCallBack closeCallBack = new CloseCallBack(this, account);
                lsp.setCloseCallBack(closeCallBack);
                getView().showForm(lsp);
            }
        }else{
            // With no party chosen, the warning is shown unless the type field equals
            // PayeeTypeEnum.OTHER. A null type is treated like any non-OTHER type and also warns.
            Object payeetypeObj = getModel().getValue(accountType);
            if (null != payeetypeObj) {
                String payeetype = payeetypeObj.toString();
                if( !StringUtils.equals(payeetype,PayeeTypeEnum.OTHER.getValue())){
                    switchPromiser(accountName);
                }
            }else{
                switchPromiser(accountName);
            }


        }
    }
    /**
     * Maps a party field name to its "select the party first" tip. Any other name shows nothing.
     */
    private void switchPromiser(String accountName){

        switch (accountName) {
            case "issuepromiser":
                getView().showTipNotification(new CdmBizResource().getIssuePromiserMsg());
                break;
            case "acceptpromiser":
                getView().showTipNotification(new CdmBizResource().getAcceptPromiserMsg());
                break;
            case "receiver":
                getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
                break;
        }
    }
    /*承兑财务监听*/
    private void accepterFinOrgRegisterListener(){
        // Only the close callback is attached here. The chosen row's primary key is written into
        // accepterfinorg by closedCallBack, which then triggers the accepterfinorg branch of
        // propertyChanged for the bank details.
        BasedataEdit accepterFinOrg = (BasedataEdit) this.getControl("accepterfinorg");
        accepterFinOrg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            beforeF7SelectEvent.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "accepterfinorg"));
        });
    }
    /*收款单位监听*/
    private void receiverRegisterListener(){
        // Before the receiver list opens, it is narrowed when the payee type is BOS_ORG. The list
        // is then limited to records with fisbankroll = "1", and the orgFuncId custom parameter is
        // passed. Other payee types open the list unfiltered.
        if(this.getModel().getProperty("receiver") != null){
            BasedataEdit receiver = (BasedataEdit)this.getControl("receiver");
            if(receiver != null){
                receiver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // A null payee type becomes an empty string, so it never matches BOS_ORG and
                    // adds no filter.
                    String payeetype = this.getModel().getValue("payeetype") == null ?  "" : this.getModel().getValue("payeetype").toString();
                    if(StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())){
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        // The filter is appended to the list's own filter collection, so it
                        // applies to this opening of the list.
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * 复制到新增时，参数设置
     */
    public void afterCopyData(EventObject e) {
        // After copying, payable is reset to '0'. For promissory types the draft number is looked
        // up again instead of kept from the source bill.
        super.afterCopyData(e);
        getDefaultDraftNo();
    }

    /**
     * Chooses the starting draft number. Only promissory draft types draw one, taken as the
     * smallest available cheque number for the draft type, drawer account and currency.
     */
    private void getDefaultDraftNo() {
        Object draftType = getModel().getValue("draftbilltype");
        // payable is reset to '0' on every call, including for non-promissory types, before the
        // early return.
        getModel().setValue("payable", Character.valueOf('0'));
        if (!(DraftHelper.isPromissory(draftType)))
            return;
        DynamicObject acct = (DynamicObject) getModel().getValue("draweraccount");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        DynamicObject billType = (DynamicObject) getModel().getValue("draftbilltype");
        // Cleared first, so a missing account or currency leaves basedraftbillno empty rather than
        // holding a number from an earlier account.
        getModel().setValue("basedraftbillno", null);
        if ((acct != null) && (currency != null)) {
            // billType is read as non-null here because the isPromissory check on the same value
            // passed.
            Object id = ChequeHelper.getMinChequeNoBy(billType.getString("id"), acct.getLong("id"), currency.getLong("id"));
            getModel().setValue("basedraftbillno", id);
        }
    }
    /*票款收款银行监听*/
    private void receiverbankRegisterListener(){
        // Attaches a close callback so the chosen bank returns as action id receiverbank and is
        // handled by receiverbankCloseCallback.
        if(this.getModel().getProperty("receiverbank") != null){
            BasedataEdit receiverbank = (BasedataEdit)this.getControl("receiverbank");
            if(receiverbank != null){
                receiverbank.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "receiverbank");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals("creditlimit", actionId)) {
            // Non-string return data, including null when the dialog is closed without a choice,
            // leaves creditlimit and creditamount untouched.
            if ((returnData instanceof String)) {
                CreditLimitF7ResBean res = (CreditLimitF7ResBean) SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);

                Long creditLimitId = res.getCreditLimitId();
                this.getModel().setValue("creditlimit", creditLimitId);
                // creditamount takes the real business amount from the returned bean, not the bill
                // amount.
                this.getModel().setValue("creditamount", res.getRealBizAmt());
            }
        } else if ((StringUtils.equals("basedraftbillno", actionId)) && (null != returnData)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // Only the first selected row is used, even if several were picked.
            this.getModel().setValue("basedraftbillno", rows.get(0).getPrimaryKeyValue());
        } else {
            // A null collection, as when the list is closed without a pick, does nothing. An
            // action id not listed in the switch is ignored.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (rows != null) {
                ListSelectedRow row = rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch (actionId) {
                        case "drawercompany":
                            drawercompanyCloseCallback(row);
                            break;
                        case "draweraccount":
                            draweraccountCloseCallback(row);
                            break;
                        case "receiveraccount":
                            // Picks from the receiver account button fill receiveraccount and,
                            // through the receiver party, the header bank fields.
                            receiveraccountCloseCallback(row,"receiver","receiveraccount");
                            break;
                        case "receiverbank":
                            receiverbankCloseCallback(row);
                            break;
                        case "company":
                            companyCloseCallBack(row);
                            break;
                        case "accepterfinorg":
                            // Writing accepterfinorg here feeds the accepterfinorg branch of
                            // propertyChanged, which fills the accepter name, bank name and bank
                            // number.
                            this.getModel().setValue("accepterfinorg",row.getPrimaryKeyValue());
                            break;
                        case "issuepromiseraccount":
                            receiveraccountCloseCallback(row,"issuepromiser","issuepromiseraccount");
                            break;
                        case "acceptpromiseraccount":
                            receiveraccountCloseCallback(row,"acceptpromiser","acceptpromiseraccount");
                            break;
                    }
                }
            }
        }
    }
    /**
     * Sets the company, then replaces the currency with that company's base currency when one
     * exists. The row's primary key must be a Long.
     */
    private void companyCloseCallBack(ListSelectedRow row){
        getModel().setValue("company", row.getPrimaryKeyValue());
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) row.getPrimaryKeyValue());
        if (!(EmptyUtil.isEmpty(baseCurrency))) {
            getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }

    /**
     * Stores the chosen bank and copies its union_number from bd_bebank into receiverbankno. If
     * the bank record is not found, receiverbankno keeps its old value.
     */
    private void receiverbankCloseCallback(ListSelectedRow row){
        getModel().setValue("receiverbank", row.getPrimaryKeyValue());
        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_bebank");
        if(EmptyUtil.isNoEmpty(bdBebankDO))
            getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
    }

    /**
     * Intercepts the toolbar delete for bills whose source is not hand registration. It asks the
     * user to confirm, naming the source, and cancels the click. Hand-registered bills delete
     * without the prompt.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        String message;
        switch (itemKey) {
            case "bar_del":
                // source is read with toString, so the field must hold a value when delete is
                // clicked.
                String source = getModel().getValue("source").toString();
                if(!StringUtils.equals(source, SourceEnum.HANDREGISTER.getValue())){
                    message = String.format(new CdmBizResource().getRbSourceCheck(), source);
                    // The callback id "delete" is the one confirmCallBack checks before running
                    // the operation.
                    this.getView().showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("delete", this));
                    evt.setCancel(true);
                }
                break;
        }
    }
    //	针对应付票据申请单表头增加票据类型非空校验。
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Blocks save and submit when no draft bill type is chosen, with an error notification.
        // Other operations pass through unchanged.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        if(("save".equals(opKey))||("submit".equals(opKey))){
            DynamicObject draftbilltype = (DynamicObject)getModel().getValue("draftbilltype");
            if(EmptyUtil.isEmpty(draftbilltype)){
                getView().showErrorNotification(ResManager.loadKDString("请选择票据类型", "PayableApplyBillBatchEdit_3_1", "tmc-cdm-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // Completes the delete confirmation started in beforeItemClick. Only a Yes answer runs the
        // delete operation by its key; No or closing the box leaves the bill as it is.
        super.confirmCallBack(messageBoxClosedEvent);
        if(StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)
                this.getView().invokeOperation("delete");
        }
    }
    /**
     * 监听属性修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        ChangeData[] changeData = e.getChangeSet();
        switch (key) {
            //	票据签发日期	针对它做输入校验。
            case "issuedate":
                // Re-derives the expiry date from the new issue date.
                this.issuedateChange();
                break;
            //	票据到期日	针对它做输入校验。
            case "draftbillexpiredate":
                // Checks the new expiry date against the draft type's limits.
                this.draftbillexpiredateChange(e);
                break;
            //	票据信息.票据类型	联动填充到期日、业务类型	draftbilltype
            case "draftbilltype":
                // Fills the default expiry date, bill type and drawer company for the new draft
                // type.
                this.draftbilltypeChange(e, draftbilltype);
                break;
            //	票据信息.出票公司	联动--出票人名称	drawercompany
            case "drawercompany":
                //	重置下方受影响属性
                this.companyChange(draftbilltype);
                getDefaultDraftNo();
                // changeData[0] holds the edit of this header field; a cleared company stops after
                // the reset.
                DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
                if (newValue == null) {
                    break;
                }
                // The new drawer company also becomes the bill's company, and drawername is
                // overwritten with the company name.
                this.getModel().setValue("company", newValue.getPkValue());
                this.getModel().setValue("drawercompany", newValue.getPkValue());
                this.getModel().setValue("drawername", newValue.get("name"));
                break;
            //	票据信息.出票账户	联动--出票账户名称、出票银行名称、出票银行行号	draweraccount
            case "draweraccount":
                this.draweraccountChange(draftbilltype);
                // Recomputed because the draft number depends on the drawer account.
                getDefaultDraftNo();
                break;
            //	票据信息.出票银行名称	联动--承兑人名称、承兑银行名称、承兑银行行号	drawerbankname
            case "drawerbankname":
                this.drawerbanknameChange((DynamicObject) draftbilltype);
                break;
            //	每当收款单位发生改变，票据信息中的收款银行、收款银行行号、收款银行账号，根据新收款人带出银行账号和银行以及银行行号
            case "receiver":
                // Clears the old receiver's account and bank, then fills the new receiver's
                // defaults.
                this.receiverChange();
                break;
            case "drawerorg":
                // Copies the drawer organisation's name and union_number into the drawer bank
                // fields.
                this.drawerorgChange();
                break;
            case "payeetype":
                // Changing the payee type clears the receiver and every field filled from it
                // (name, account, bank and bank number), then refreshes the view.
                this.getModel().setValue("receiver", null);
                this.getModel().setValue("receivername", null);
                this.getModel().setValue("receiveraccount", null);
                this.getModel().setValue("receiverbank", null);
                this.getModel().setValue("receiverbankno", null);
                getView().updateView();
                break;
            case "amount":
                // Any amount change copies the amount into creditamount and drops the chosen
                // credit limit. Example: amount 500 gives creditamount 500 and an empty
                // creditlimit, which must be picked again.
                this.getModel().setValue("creditamount", this.getModel().getValue("amount"));
                this.getModel().setValue("creditlimit", null);
                break;
            case "acceptercompany":
                // The accepter name follows the accepter company's name. A cleared company leaves
                // acceptername unchanged.
                DynamicObject acceptercompanyDO = (DynamicObject) this.getModel().getDataEntity().get("acceptercompany");
                if(EmptyUtil.isNoEmpty(acceptercompanyDO))
                    this.getModel().setValue("acceptername", acceptercompanyDO.getString("name"));
                break;
            case "currency":
                // Recomputed because the cheque-number lookup is keyed on currency.
                getDefaultDraftNo();
                break;
            case "receiverbank":
                DynamicObject receiverbankDO = (DynamicObject) this.getModel().getDataEntity().get("receiverbank");
                if(EmptyUtil.isNoEmpty(receiverbankDO)){
                    // The bank's union_number is read from bd_bebank. The loaded record is read
                    // without a null check, so the bank must exist there.
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), "bd_bebank");
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
                break;
            /*********专有属性新增属性监听*********/
            case "accepterfinorg":		// 承兑财务 联动承兑人名称、承兑银行名称、承兑银行行号
                // The selected financial organisation's name fills both the accepter name and the
                // accepter bank name, and its union_number fills the bank number. Clearing it
                // clears all three.
                DynamicObject accepterFinOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if(accepterFinOrg != null){
                    this.getModel().setValue("acceptername", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankname", accepterFinOrg.get("name"));
                    this.getModel().setValue("accepterbankno", accepterFinOrg.getString("union_number"));
                }else{
                    this.getModel().setValue("acceptername", null);
                    this.getModel().setValue("accepterbankname", null);
                    this.getModel().setValue("accepterbankno", null);
                }
                break;
            case "issuepromisertype":			//出票保证人类型改变，清空出票保证信息
                // A new issue promiser type clears the promiser and all of its details, since the
                // old promiser was picked under the old type.
                this.getModel().setValue("issuepromiser", null);
                this.getModel().setValue("issuepromiseraccount", null);
                this.getModel().setValue("issuepromiseraddr", null);
                this.getModel().setValue("issuepromiserdate", null);
                this.getModel().setValue("issuepromisername", null);
                getView().updateView();
                break;
            case "issuepromiser": 			//出票保证人改变，清空其账号等信息
                // A new issue promiser keeps the type but clears its account, address, date and
                // name.
                this.getModel().setValue("issuepromiseraccount", null);
                this.getModel().setValue("issuepromiseraddr", null);
                this.getModel().setValue("issuepromiserdate", null);
                this.getModel().setValue("issuepromisername", null);
                getView().updateView();
                break;
            case "acceptpromisertype":        //承兑保证人类型改变，清空承兑保证信息
                // The acceptance promiser uses the same rule: a new type clears the promiser and
                // its details.
                this.getModel().setValue("acceptpromiser", null);
                this.getModel().setValue("acceptpromiseraccount", null);
                this.getModel().setValue("acceptpromiseraddr", null);
                this.getModel().setValue("acceptpromiserdate", null);
                this.getModel().setValue("acceptpromisername", null);
                getView().updateView();
                break;
            case "acceptpromiser": 			//承兑保证人改变，清空其账号等信息
                // A new acceptance promiser clears only its account, address, date and name.
                this.getModel().setValue("acceptpromiseraccount", null);
                this.getModel().setValue("acceptpromiseraddr", null);
                this.getModel().setValue("acceptpromiserdate", null);
                this.getModel().setValue("acceptpromisername", null);
                getView().updateView();
                break;
            default:
                break;
        }
    }
    /*收款账户监听*/
    private void receiveraccountRegisterListener(){
        // Opens the receiver account list through the no-argument showBankInfo, whose pick returns
        // as action id receiveraccount.
        TextEdit receiveraccount = (TextEdit) getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                PayableApplyBillEdit.this.showBankInfo();
            }
        });
    }


    /*出票账户监听*/
    private void draweraccountRegisterListener(){
        // Narrows the drawer account list. When a drawer company is set, it shows only that
        // organisation's accounts with status normal. Virtual accounts are always excluded, even
        // with no company.
        if (this.getModel().getProperty("draweraccount") != null) {
            BasedataEdit draweraccount = (BasedataEdit) this.getControl("draweraccount");
            if(draweraccount != null){
                draweraccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject drawercompanyDO = (DynamicObject) this.getModel().getDataEntity().get("drawercompany");
                    // 出票组织的账户
                    if (EmptyUtil.isNoEmpty(drawercompanyDO)) {
                        // A null primary key becomes 0L before building the organisation account
                        // filter.
                        long orgId = drawercompanyDO.getPkValue() == null ? 0L : Long.parseLong(drawercompanyDO.getPkValue().toString());
                        QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
                        //启用账户
                        QFilter filter1 = new QFilter("acctstatus", "=", "normal");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                        qfilter.add(filter1);
                    }
                    //剔除虚拟账户
                    showParameter.getListFilterParameter().getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draweraccount");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }

        }
    }

    /*出票公司监听*/
    private void drawerRegisterListener(){
        // Limits the drawer company list to the organisations authorised for the current user. The
        // list is filtered by this app, this bill's entity and the fixed id string in the call,
        // and the ids are passed as the range custom parameter.
        if (this.getModel().getProperty("drawercompany") != null) {
            BasedataEdit company = (BasedataEdit) this.getControl("drawercompany");
            if(company != null){
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    Long userPk = Long.valueOf(RequestContext.get().getUserId());
                    String appId = getView().getFormShowParameter().getAppId();
                    String dataEntityName = getModel().getDataEntityType().getName();
                    List<Long> orgIdSet = TmcOrgDataHelper.getAuthorizedBankOrgId(userPk, appId, dataEntityName, "4715a0df000000ac");
                    showParameter.setCustomParam("range", orgIdSet);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "drawercompany");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * Only attaches a close callback, so a chosen company returns as action id company and
     * companyCloseCallBack also sets the base currency.
     */
    private void companyRegisterListener() {
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = (BasedataEdit) this.getControl("company");
            if(company != null){
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                });
            }
        }
    }

    /**
     * A picked drawer company sets both company and drawercompany to the row's key, and drawername
     * to the row's name.
     */
    private void drawercompanyCloseCallback(ListSelectedRow row){
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        this.getModel().setValue("drawercompany", row.getPrimaryKeyValue());
        this.getModel().setValue("drawername", row.getName());
    }

    /**
     * 《到期日》在输入之后，调用校验报错方法。
     * @param e	属性修改事件集合
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e){
        // Validates a manually entered expiry date. The upper bound is the issue date plus the
        // draft type's validity period, and the date must also be later than the issue date. On
        // either failure it shows an error and resets the date to that upper bound.
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date)changeSet[0].getNewValue();
        Date oldValue = (Date)changeSet[0].getOldValue();
        // Skipped when the old or new value is null, so the first entry of a date and the clearing
        // of one are not checked.
        if(oldValue == null || newValue == null){
            return;
        }
        Date draftBillExpiredate = this.getDraftBillExpireDate();
        Date issuedate = (Date) this.getModel().getDataEntity().get("issuedate");
        // Example: with a six-month validity, a date after the issue date plus six months triggers
        // the error and is replaced by the issue date plus six months.
        if(draftBillExpiredate != null && newValue.after(draftBillExpiredate)){
            this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck());
            this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
        } else if(draftBillExpiredate != null && issuedate != null && !newValue.after(issuedate)){
            this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck2());
            this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
        }
    }
    //收款账号回调
    private void receiveraccountCloseCallback(ListSelectedRow row,String user,String account){
        Object	entryKey			= row.getEntryPrimaryKeyValue();
        // The party must already be set; the account lists are opened only after a party is
        // chosen.
        DynamicObject receiver = (DynamicObject) this.getModel().getDataEntity().get(user);
        String entityName = receiver.getDataEntityType().getName();
        DynamicObject innerOrg = null;
        if("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)){ //客商中查询具体的开户行，同时，更新抬头的开行，行号
            innerOrg = BaseDataHelper.getInternalOrg(receiver);
        }
        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg==null) {
            // For a supplier or customer with no internal organisation, the picked row is one of
            // its bank entry rows. The owning record is loaded by that entry id.
            DynamicObject bank = TmcDataServiceHelper.loadSingle(receiver.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", entryKey)});
            if(!EmptyUtil.isEmpty(bank)){
                DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                if(!EmptyUtil.isEmpty(entryBank)){
                    Iterator iterator = entryBank.iterator();
                    DynamicObject entry;
                    // Scans the bank entries for the one whose key equals the picked entry key. If
                    // none matches, the method returns without writing anything.
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        entry = (DynamicObject)iterator.next();
                    } while(!entry.getPkValue().equals(entryKey));
                    this.getModel().setValue(account, entry.getString("bankaccount"));
                    // Promiser picks fill only the account, while a receiver pick also copies the
                    // entry's bank and bank number.
                    if(user.equalsIgnoreCase("receiver")){
                        fillSupplierOrCustomer(entry);
                    }
                }
            }
        }else {
            if (StringUtils.equals(entityName, "bos_user")) {		//操作员，员工
                // For users, and for organisations or internally linked suppliers and customers,
                // the row's number is stored as the account number.
                this.getModel().setValue(account, row.getNumber());
            } else {    //组织，内部组织
                this.getModel().setValue(account, row.getNumber());
                if (user.equalsIgnoreCase("receiver")) {
                    this.fillOther(row);
                }
            }

        }
        // For a user receiver, the bank and bank number come from the payee record in
        // fillUserData.
        if (user.equalsIgnoreCase("receiver")) {
            if (StringUtils.equals(entityName, "bos_user")) {     //操作员，员工
                this.fillUserData(row);
            }
        }

    }
    // 组织、内部组织的收款账户，回填收款银行及行号
    private void fillOther(ListSelectedRow row){
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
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
    //操作员，员工的收款信息
    private void fillUserData(ListSelectedRow row){
        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
        if(EmptyUtil.isNoEmpty(payeerDO)){
            DynamicObject payerbankDO = (DynamicObject) payeerDO.get("payerbank");
            this.getModel().setValue("receiverbank", payerbankDO);
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }
    }
    //客商中查询具体的开户行，同时，更新抬头的开行，行号
    private void fillSupplierOrCustomer(DynamicObject entry){
        this.getModel().setValue("receiverbank", entry.getDynamicObject("bank"));
        if(EmptyUtil.isNoEmpty(entry.getDynamicObject("bank"))){
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(), entry.getDynamicObject("bank").getDataEntityType().getName());
            this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
        }

    }

    //出票账户回调
    private void draweraccountCloseCallback(ListSelectedRow row){
        this.getModel().setValue("draweraccountname", row.getNumber());
        this.getModel().setValue("draweraccount", row.getPrimaryKeyValue());
    }

    /**
     * 根据票据类型的有效期计算最晚到期日
     */
    private Date getDraftBillExpireDate() {
        Date draftbillexpiredate = null;
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getDataEntity().get("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issueDate = (Date)this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issueDate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issueDate, validitytime);
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issueDate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issueDate, validitytime);
            }
        }
        return draftbillexpiredate;
    }

    /**
     * Copies the drawer organisation's name and union_number into drawerbankname and drawerbankno.
     * Clearing the organisation clears both.
     */
    private void drawerorgChange() {
        DynamicObject drawerorgDO = (DynamicObject) this.getModel().getValue("drawerorg");
        this.getModel().setValue("drawerbankname", drawerorgDO == null ? null : drawerorgDO.getString("name"));
        this.getModel().setValue("drawerbankno", drawerorgDO == null ? null : drawerorgDO.getString("union_number"));
    }

    /**
     * Clears the account, bank and bank number first, so a stale account from the old receiver
     * cannot stay. It then fills defaults from the new receiver.
     */
    private void receiverChange() {
        this.getModel().setValue("receiveraccount", null);
        this.getModel().setValue("receiverbank", null);
        this.getModel().setValue("receiverbankno", null);

        DynamicObject receiverDO = (DynamicObject) this.getModel().getDataEntity().get("receiver");
        if (EmptyUtil.isNoEmpty(receiverDO)) {
            // receivername is written only when a receiver is set.
            this.getModel().setValue("receivername", receiverDO.getString("name"));
            String entityName = receiverDO.getDataEntityType().getName();
            DynamicObject innerOrg = null;
            if (StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) {
                //收款人类型为供应商/客户的时候，将默认银行账号回显出来；若不是默认银行账号形式则不管
                innerOrg = BaseDataHelper.getInternalOrg(receiverDO);
                if (innerOrg == null) {
                    // Loads only the bank-entry fields needed to find the default row and its
                    // bank.
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(entityName, "entry_bank.isdefault_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.bank.union_number", new QFilter[]{new QFilter("id", "=", receiverDO.getPkValue())});
                    DynamicObjectCollection entryBanks = bank.getDynamicObjectCollection("entry_bank");
                    for(DynamicObject entryBank :  entryBanks) {
                        Boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                        // Every entry flagged as default is written in turn, so if several are
                        // flagged the last one wins.
                        if (isdefaultBank) {
                            String bankaccount = entryBank.getString("bankaccount");
                            DynamicObject bankDO = entryBank.getDynamicObject("bank");
                            this.getModel().setValue("receiveraccount", bankaccount);
                            if (!EmptyUtil.isEmpty(bankDO)) {
                                this.getModel().setValue("receiverbank", bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                    }
                }

            } else if (StringUtils.equals(entityName, "bos_user")) {
                // For a user receiver, only the payee record marked isdefault = "1" is used. With
                // none, the account and bank stay cleared.
                DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank,payeraccount", new QFilter[]{new QFilter("payer.id", "=", receiverDO.getPkValue()), new QFilter("isdefault", "=", "1")});
                if (EmptyUtil.isNoEmpty(payeerDO)) {
                    this.getModel().setValue("receiveraccount", payeerDO.getString("payeraccount"));
                    DynamicObject payerbankDO = (DynamicObject) payeerDO.get("payerbank");
                    this.getModel().setValue("receiverbank", payerbankDO.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                    this.getModel().setValue("receiverbankno", bdBebankDO.getString("union_number"));
                }
            }
        }
    }

    /**
     * 出票公司改变后，重置出票信息并带出出票人名称、币种等
     * @param draftbilltype	票据类型
     */
    private void companyChange(Object draftbilltype) {
        this.getModel().setValue("drawername", null);
        this.getModel().setValue("draweraccount", null);
        this.getModel().setValue("draweraccountname", null);
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            DynamicObject companyDO = (DynamicObject) this.getModel().getDataEntity().get("drawercompany");
            if (EmptyUtil.isNoEmpty(companyDO)) {
                this.getModel().setValue("drawername", companyDO.getString("name"));
                if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                    this.getModel().setValue("acceptercompany", companyDO);
                    this.getModel().setValue("acceptername", companyDO.getString("name"));
                }
                DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) companyDO.getPkValue());
                if (!(EmptyUtil.isEmpty(baseCurrency))) {
                    this.getModel().setValue("currency", baseCurrency.getPkValue());
                }
            }
        }
    }


    /**
     * Applies only under bank settlement. The drawer bank name becomes the accepter name and
     * accepter bank name, and the drawer account's bank becomes accepterfinorg.
     */
    private void drawerbanknameChange(DynamicObject draftbilltype) {
        DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
        String settlementtype = draftbilltypeDO == null ? null : draftbilltypeDO.getString("settlementtype");
        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
            String drawerbankname = this.getModel().getValue("drawerbankname") == null ? null : this.getModel().getValue("drawerbankname").toString();
            this.getModel().setValue("acceptername", drawerbankname);
            DynamicObject acceptFinOrg = (DynamicObject) this.getModel().getDataEntity().get("draweraccount");
            this.getModel().setValue("accepterfinorg", acceptFinOrg == null ? null : acceptFinOrg.getDynamicObject("bank"));
            //承兑银行
            this.getModel().setValue("accepterbankname", drawerbankname);
            DynamicObject draweraccountDO = (DynamicObject) this.getModel().getDataEntity().get("draweraccount");
            if (EmptyUtil.isNoEmpty(draweraccountDO)) {
                // The accepter bank number is looked up from bd_finorginfo only when the typed
                // drawer bank name matches the drawer account's bank name. Otherwise it is
                // cleared.
                if (StringUtils.equals(drawerbankname, draweraccountDO.getString("bank.name"))) { //出票银行名称等于出票账户的银行名称
                    DynamicObject finorginfoDO = TmcDataServiceHelper.loadSingle(draweraccountDO.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                    this.getModel().setValue("accepterbankno", finorginfoDO.getString("union_number"));

                } else {  //出票银行名称不等于出票账户的银行名称
                    this.getModel().setValue("accepterbankno", null);
                }
            }
        }
    }

    /**
     * 出票账户改变后，带出出票账户名称、出票银行名称及行号
     */
    private void draweraccountChange(Object draftbilltype) {
        this.getModel().setValue("drawerbankname", null);
        this.getModel().setValue("drawerbankno", null);
        DynamicObject draweraccountDO = (DynamicObject) this.getModel().getDataEntity().get("draweraccount");
        if (EmptyUtil.isNoEmpty(draweraccountDO)) {
            this.getModel().setValue("draweraccountname", draweraccountDO.getString("number"));
            // A missing account bank is replaced by 0 as the bd_finorginfo id in the lookup.
            DynamicObject[] finorginfoDO = TmcDataServiceHelper.load("bd_finorginfo", "id,union_number", new QFilter[] {new QFilter("id", "=",
                    ObjectUtils.isEmpty(draweraccountDO.getDynamicObject("bank")) ? 0 : draweraccountDO.getDynamicObject("bank").getPkValue())});
            // The bank name and number are filled only when a draft type is set. Missing values
            // become empty strings rather than null.
            if (EmptyUtil.isNoEmpty(draftbilltype)) {
                this.getModel().setValue("drawerbankname",  ObjectUtils.isEmpty(draweraccountDO.getDynamicObject("bank")) ? "" : draweraccountDO.getDynamicObject("bank").getString("name"));
                this.getModel().setValue("drawerbankno", finorginfoDO.length > 0 ? finorginfoDO[0].getString("union_number") : "");
            }
        }
    }


    /**
     * When a draft type is chosen, sets the default expiry date and the bill type that matches its
     * settlement type. It also applies the extra defaults for some settlement types. An empty
     * draft type changes nothing.
     */
    private void draftbilltypeChange(PropertyChangedArgs e, Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            Date draftBillExpireDate = this.getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLE_APPLY_BANK);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_BUSINESS);
                // Business settlement also resets istransfer to "0".
                this.getModel().setValue("istransfer", "0");
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_CHECK);
                // Check settlement sets the company to the current user's organisation.
                this.getModel().setValue("company", Long.valueOf(RequestContext.get().getOrgId()));
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.PAYABLEBILL_PROMISSORY);
                // Promissory settlement draws a new draft number for the current account and
                // currency.
                this.getDefaultDraftNo();
            }
            //票据类型
            this.getModel().setValue("draftbilltype", (DynamicObject) e.getChangeSet()[0].getNewValue());
            /*不为支票时，给出票公司赋值*/
            if (!StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                // For every type except check, drawercompany is set to null and then to the
                // company. The second write is therefore always a change and runs the
                // drawercompany branch of propertyChanged.
                Object value = this.getModel().getValue("company");
                this.getModel().setValue("drawercompany", null);
                this.getModel().setValue("drawercompany", value);
            }
        }
    }


    /**
     * 当签发日期有改变时，校验到期日的值
     */
    private void issuedateChange() {
        Date draftBillExpireDate = getDraftBillDefaultExpireDate();
        Date date = (Date) this.getModel().getDataEntity().get("draftbillexpiredate");
        if ((date == null && draftBillExpireDate != null)
                || (draftBillExpireDate != null && date != null && date.after(draftBillExpireDate))) {
            this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);

        }
    }

    /**
     * Same calculation as getDraftBillExpireDate, but it uses defaulttime and defaultunit, giving
     * the suggested expiry rather than the latest allowed one.
     */
    private Date getDraftBillDefaultExpireDate() {
        Date draftbillexpiredate = null;
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getDataEntity().get("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit      = draftbilltypeDO.getString("defaultunit");
            Date issuedate   = (Date) this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
        }
        return draftbillexpiredate;
    }


    //收款人账号弹窗
    private void showBankInfo(){
        IDataModel model = this.getModel();

        DynamicObject draftTradeBill = (DynamicObject)model.getDataEntity();

        DynamicObject receiver = (DynamicObject)draftTradeBill.get("receiver");
        //判断是否为空
        if (EmptyUtil.isNoEmpty(receiver)) {
            String receiverEntityType = receiver.getDataEntityType().getName();
            Object receiverId = receiver.getPkValue();
            Object innerOrgId = null;
            if (StringUtils.equals(receiverEntityType, "bd_supplier")
                    || StringUtils.equals(receiverEntityType, "bd_customer")) {
                DynamicObject innerOrg = BaseDataHelper.getInternalOrg(receiver);
                if (innerOrg == null) {
                    QFilter qFilter = new QFilter("id", "=", receiverId);
                    DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                    // A supplier or customer with no internal organisation and no bank entries
                    // gets the no-bank tip and no list.
                    if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                        getView().showTipNotification(new CdmBizResource().getTipCsNull());
                        return;
                    }

                }else {
                    innerOrgId=innerOrg.getPkValue();
                }
            }
            ListShowParameter lsp = new ListShowParameter();
            switch (receiverEntityType) {
                case "bd_supplier":
                    if (innerOrgId != null) {

                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                    } else {

                        lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                    }
                    break;
                case "bd_customer":
                    if (innerOrgId != null) {

                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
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
            if (lsp !=null) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "receiveraccount");
                lsp.setCloseCallBack(closeCallBack);
                getView().showForm(lsp);
            }
        }else{
            // With no receiver chosen, payeetype is read with toString, so it must hold a value. A
            // type other than PayeeTypeEnum.OTHER shows the select-receiver tip.
            String payeetype = getModel().getValue("payeetype").toString();
            if( !StringUtils.equals(payeetype,PayeeTypeEnum.OTHER.getValue())){
                getView().showTipNotification(new CdmBizResource().getTipReceiverShort());
                return;
            }
        }
    }
}
