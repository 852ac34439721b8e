/*
 * Drives the promiser fields of a multi-category receivable bill form, on both the issue side and
 * the accept side. It keeps the must-input flags in step with the chosen promiser type and
 * guarantee grade, and lets the user pick a promiser and then its bank account from list pop-ups.
 * registerListener hooks an F7 filter onto each promiser base-data field and a button listener
 * onto each account text field. Each of these sets a CloseCallBack whose action id is the field
 * key, so closedCallBack can send the returned row to the matching handler. The account pop-up
 * reads the promiser already set on the bill, so a promiser must be chosen before its account.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.AcceptPromiseTypeEnum;
import kd.tmc.cdm.common.enums.IssuePromiseTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.SCAccountInfo;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 多类别应收单 动态表单插件
 */
public class RecBillMultiCatePlugin extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then the two F7 filters for the promiser
        // fields and the two account-button listeners; the four action ids used later in
        // closedCallBack come from these registrations.
        super.registerListener(e);
        this.issuePromiseListener();
        this.issuePromiseAccListener();
        this.acceptPromiseListener();
        this.acceptPromiseAccListener();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is the field key passed to CloseCallBack by orgFilter or accLinkAgeContr,
        // which is how one callback serves four pop-ups.
        String actionId = e.getActionId();
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        // A pop-up closed without a selection returns no collection, so nothing is written to the
        // bill.
        if(rows != null) {
            // Only the first selected row is used, so each pop-up fills a single promiser or
            // account.
            ListSelectedRow row = rows.get(0);
            if (EmptyUtil.isNoEmpty(row)){
                //根据不同的动作Id来做操作
                switch (actionId) {
                    case "issuepromiser":
                        this.issPromiseCloseCallBack(row);
                        break;
                    case "issuepromiseraccount":
                        this.issPromiseAccCloseCallBack(row);
                        break;
                    case "acceptpromiser":
                        this.accPromiseCloseCallBack(row);
                        break;
                    case "acceptpromiseraccount":
                        this.accPromiseAccCloseCallBack(row);
                        break;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (key) {
            // A type change clears the promiser, its name and its account, then recomputes which
            // promiser fields are required.
            case "issuepromisertype": // 出票人类型
                this.issuePromiseTypeChange();
                break;
            case "acceptpromisertype": // 承兑人类型
                this.accPromiseTypeChange();
                break;
            // A grade change only toggles whether the credit level and expiry date of the same
            // side are required.
            case "issueticketgrade": // 出票保证等级
                this.issueTicketGradeChange();
                break;
            case "promisegrade": // 承兑等级
                this.promiseGradeChange();
                break;
            case "issuepromiser": // 出票人
                // The name field follows the chosen base data, so picking promiser X writes X's
                // "name" into issuepromisername, and clearing the promiser clears the name.
                DynamicObject issuePromiserNewValue = (DynamicObject)changeSet[0].getNewValue();
                if (issuePromiserNewValue != null) {
                    this.getModel().setValue("issuepromisername", issuePromiserNewValue.getString("name"));
                } else {
                    this.getModel().setValue("issuepromisername", null);
                }
                break;
            case "acceptpromiser": // 承兑人
                // Same name sync as for the issue side, applied to the acceptor.
                DynamicObject accptPromiserNewValue = (DynamicObject)changeSet[0].getNewValue();
                if (accptPromiserNewValue != null) {
                    this.getModel().setValue("acceptpromisername", accptPromiserNewValue.getString("name"));
                } else {
                    this.getModel().setValue("acceptpromisername", null);
                }
                break;
        }
    }

    /**
     * 出票保证等级
     */
    private void issueTicketGradeChange() {
        // Any non-null grade makes both issueticketcreditlevel and issueticketexpiredate
        // mandatory; clearing the grade makes both optional again.
        Object issueTicketGrade = this.getModel().getValue("issueticketgrade");
        if (issueTicketGrade != null) {
            ((FieldEdit)(Object)this.getView().getControl("issueticketcreditlevel")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("issueticketexpiredate")).setMustInput(true);
        } else {
            ((FieldEdit)(Object)this.getView().getControl("issueticketcreditlevel")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("issueticketexpiredate")).setMustInput(false);
        }
    }

    /**
     * 承兑保证等级
     */
    private void promiseGradeChange() {
        // Mirrors issueTicketGradeChange for the acceptor side: promisecreditlevel and
        // promiseexpiredate are required exactly while promisegrade holds a value.
        Object promiseGrade = this.getModel().getValue("promisegrade");
        if (promiseGrade != null) {
            ((FieldEdit)(Object)this.getView().getControl("promisecreditlevel")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("promiseexpiredate")).setMustInput(true);
        } else {
            ((FieldEdit)(Object)this.getView().getControl("promisecreditlevel")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("promiseexpiredate")).setMustInput(false);
        }
    }

    /**
     * 出票人 必录
     */
    private void setUpIssuePromiseMustInput(){
        // A blank type makes all five issue fields optional. Any other type makes the account,
        // address and date required, and then exactly one of issuepromiser or issuepromisername is
        // required.
        String issuePromiseType = this.getModel().getValue("issuepromisertype").toString();
        if(!"".equals(issuePromiseType)) {
            ((FieldEdit)(Object)this.getView().getControl("issuepromiseraccount")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("issuepromiseraddr")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("issuepromiserdate")).setMustInput(true);
            // With the OTHER type the promiser is typed as free text, so the name field becomes
            // required and the base-data field optional. For every other type it is the reverse.
            if (StringUtils.equals(issuePromiseType, IssuePromiseTypeEnum.OTHER.getValue())) {
                ((FieldEdit)(Object)this.getView().getControl("issuepromiser")).setMustInput(false);
                ((FieldEdit)(Object)this.getView().getControl("issuepromisername")).setMustInput(true);
            } else {
                ((FieldEdit)(Object)this.getView().getControl("issuepromiser")).setMustInput(true);
                ((FieldEdit)(Object)this.getView().getControl("issuepromisername")).setMustInput(false);
            }
        } else {
            ((FieldEdit)(Object)this.getView().getControl("issuepromiseraccount")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("issuepromiseraddr")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("issuepromiserdate")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("issuepromiser")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("issuepromisername")).setMustInput(false);
        }
    }

    /**
     * 出票人类型变动
     */
    private void issuePromiseTypeChange(){
        // The three fields are cleared between beginInit and endInit, so the values left over from
        // the previous type are reset together as one initialization step.
        this.getModel().beginInit();
        this.getModel().setValue("issuepromiser", null);
        this.getModel().setValue("issuepromisername", null);
        this.getModel().setValue("issuepromiseraccount", null);
        this.getModel().endInit();

        // The required flags depend on the new type, so they are recomputed after the reset.
        // updateView then redraws the form so the cleared values and the new flags show.
        this.setUpIssuePromiseMustInput();
        this.getView().updateView();
    }

    /**
     * 承兑人 必录
     */
    private void setUpAccPromiseMustInput(){
        // Same rule as setUpIssuePromiseMustInput, applied to the acceptor fields: a blank type
        // frees all five, and OTHER swaps the requirement from acceptpromiser to
        // acceptpromisername.
        String issuePromiseType = this.getModel().getValue("acceptpromisertype").toString();
        if(!"".equals(issuePromiseType)){
            ((FieldEdit)(Object)this.getView().getControl("acceptpromiseraccount")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("acceptpromiseraddr")).setMustInput(true);
            ((FieldEdit)(Object)this.getView().getControl("acceptpromiserdate")).setMustInput(true);
            // OTHER is taken from AcceptPromiseTypeEnum here, while the issue side compares
            // against IssuePromiseTypeEnum.
            if (StringUtils.equals(issuePromiseType, AcceptPromiseTypeEnum.OTHER.getValue())) {
                ((FieldEdit)(Object)this.getView().getControl("acceptpromiser")).setMustInput(false);
                ((FieldEdit)(Object)this.getView().getControl("acceptpromisername")).setMustInput(true);
            } else {
                ((FieldEdit)(Object)this.getView().getControl("acceptpromiser")).setMustInput(true);
                ((FieldEdit)(Object)this.getView().getControl("acceptpromisername")).setMustInput(false);
            }
        } else {
            ((FieldEdit)(Object)this.getView().getControl("acceptpromiseraccount")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("acceptpromiseraddr")).setMustInput(false);
            ((FieldEdit)(Object) this.getView().getControl("acceptpromiserdate")).setMustInput(false);
            ((FieldEdit)(Object) this.getView().getControl("acceptpromiser")).setMustInput(false);
            ((FieldEdit)(Object)this.getView().getControl("acceptpromisername")).setMustInput(false);
        }
    }

    /**
     * Acceptor counterpart of issuePromiseTypeChange: it resets promiser, name and account in init
     * mode, recomputes the required flags and refreshes the view.
     */
    private void accPromiseTypeChange(){
        this.getModel().beginInit();
        this.getModel().setValue("acceptpromiser", null);
        this.getModel().setValue("acceptpromisername", null);
        this.getModel().setValue("acceptpromiseraccount", null);
        this.getModel().endInit();
        this.setUpAccPromiseMustInput();
        this.getView().updateView();
    }

    private void issuePromiseAccListener() {
        // The account button on issuepromiseraccount opens a list built from issuepromiser, and
        // the name check uses issuepromisername.
        this.accLinkAgeContr("issuepromiseraccount", "issuepromiser", "issuepromisername");
    }

    private void acceptPromiseAccListener() {
        this.accLinkAgeContr("acceptpromiseraccount", "acceptpromiser", "acceptpromisername");
    }

    //出票人过滤主体
    private void issuePromiseListener() {
        // The filter is attached only when the bill's model has an issuepromiser property.
        if (this.getModel().getProperty("issuepromiser") != null) {
            BasedataEdit issuePromiseEdit = (BasedataEdit)(Object)this.getControl("issuepromiser");
            Object issueTypeObj = this.getModel().getValue("issuepromisertype");
            // The type value is passed into the F7 listener together with "issuepromiser", which
            // becomes the close-callback action id.
            this.orgFilter(issueTypeObj, issuePromiseEdit, "issuepromiser");
        }
    }

    //承兑人过滤主体
    private void acceptPromiseListener() {
        if (this.getModel().getProperty("acceptpromiser") != null) {
            BasedataEdit issuePromiseEdit = (BasedataEdit)(Object)this.getControl("acceptpromiser");
            Object issueTypeObj = this.getModel().getValue("acceptpromisertype");
            this.orgFilter(issueTypeObj, issuePromiseEdit, "acceptpromiser");
        }
    }

    /**
     * The name is written before the id, so the promiser field and its name field hold the row
     * that was picked.
     */
    private void issPromiseCloseCallBack(ListSelectedRow row) {
        this.getModel().setValue("issuepromisername", row.getName());
        this.getModel().setValue("issuepromiser", row.getPrimaryKeyValue());
    }

    private void issPromiseAccCloseCallBack(ListSelectedRow row) {
        // The handler reads the promiser already on the bill; the button listener opens this
        // pop-up only when that promiser is set.
        DynamicObject deliver = this.getModel().getDataEntity().getDynamicObject("issuepromiser");
        String entityName = deliver.getDataEntityType().getName();
        String acctType = (String)this.getModel().getValue("issuepromisertype");
        DynamicObject innerOrg = null;
        // Only suppliers and customers can map to an internal organization, so the lookup is
        // skipped for other entity types.
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(deliver);
        }
        // Organizations, users, and suppliers or customers linked to an internal organization
        // store the row number as the account. For example, a bos_org promiser stores the picked
        // row's number as-is.
        if (!StringUtils.equals(entityName, "bd_supplier") && !StringUtils.equals(entityName, "bd_customer") || innerOrg != null) {
            this.getModel().setValue("issuepromiseraccount", row.getNumber());
        } else {
            // A supplier or customer with no internal organization has its account looked up by
            // promiser type and the picked bank entry id. If that lookup returns nothing, the
            // account field is cleared.
            Long entryId = (Long)row.getEntryPrimaryKeyValue();
            SCAccountInfo acctInfo = BaseDataHelper.loadBankInfo(acctType, entryId);
            if (acctInfo != null) {
                this.getModel().setValue("issuepromiseraccount", acctInfo.getAccount());
            } else {
                this.getModel().setValue("issuepromiseraccount", null);
            }
        }
    }

    /**
     * Acceptor counterpart of issPromiseCloseCallBack: it sets the name first, then the primary
     * key of the picked row.
     */
    private void accPromiseCloseCallBack(ListSelectedRow row) {
        this.getModel().setValue("acceptpromisername", row.getName());
        this.getModel().setValue("acceptpromiser", row.getPrimaryKeyValue());
    }

    private void accPromiseAccCloseCallBack(ListSelectedRow row) {
        // Same account resolution as issPromiseAccCloseCallBack, but reading acceptpromiser and
        // acceptpromisertype and writing acceptpromiseraccount.
        DynamicObject deliver = this.getModel().getDataEntity().getDynamicObject("acceptpromiser");
        String entityName = deliver.getDataEntityType().getName();
        String acctType = (String)this.getModel().getValue("acceptpromisertype");
        DynamicObject innerOrg = null;
        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(deliver);
        }
        if (!StringUtils.equals(entityName, "bd_supplier") && !StringUtils.equals(entityName, "bd_customer") || innerOrg != null) {
            this.getModel().setValue("acceptpromiseraccount", row.getNumber());
        } else {
            Long entryId = (Long)row.getEntryPrimaryKeyValue();
            SCAccountInfo acctInfo = BaseDataHelper.loadBankInfo(acctType, entryId);
            if (acctInfo != null) {
                this.getModel().setValue("acceptpromiseraccount", acctInfo.getAccount());
            } else {
                this.getModel().setValue("acceptpromiseraccount", null);
            }
        }
    }

    /**
     * Runs before each F7 opens on the given promiser field. It blocks the pop-up when no type was
     * passed in, narrows the list for the organization type, and tags the pop-up with
     * closeCallBackId.
     */
    private void orgFilter(final Object type, BasedataEdit edit, final String closeCallBackId) {
        if (edit != null) {
            edit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                if (type == null) {
                    // Without a type there is no way to tell which list applies, so an error is
                    // shown and the F7 is cancelled before any callback is set.
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择保证人类型。", "RecBillMultiCatePlugin_1", "tmc-cdm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // For the organization type the list is limited to records with fisbankroll equal
                // to "1", and the orgFuncId custom parameter is passed to the list.
                if (StringUtils.equals(type.toString(), PayeeTypeEnum.BOS_ORG.getValue())) {
                    QFilter filter = new QFilter("fisbankroll", "=", "1");
                    showParameter.setCustomParam("orgFuncId", "08");
                    List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                    qfilter.add(filter);
                }
                // The callback id equals the field key, so closedCallBack routes the picked row to
                // issPromiseCloseCallBack or accPromiseCloseCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
                showParameter.setCloseCallBack(closeCallBack);
            });
        }

    }

    /**
     * Binds the account field's button to a pop-up that lists the bank accounts of the promiser in
     * nameObjFieldKey. The list depends on the promiser's entity type and on whether it maps to an
     * internal organization.
     */
    private void accLinkAgeContr(String accFieldKey, String nameObjFieldKey, String nameFieldKey) {
        TextEdit accTextEdit = (TextEdit)(Object)this.getControl(accFieldKey);
        accTextEdit.addButtonClickListener(new ClickListener() {
            public void click(EventObject evt) {
                IDataModel model = RecBillMultiCatePlugin.this.getModel();
                DynamicObject draftTradeBill = model.getDataEntity();
                DynamicObject nameObj = draftTradeBill.getDynamicObject(nameObjFieldKey);
                // The value is read as text, and the button acts only when this text equals the
                // selected base data's name. A name edited by hand after picking therefore opens
                // no list.
                String name = model.getValue(nameFieldKey).toString();
                if (EmptyUtil.isNoEmpty(nameObj) && StringUtils.equals(name, nameObj.getString("name"))) {
                    String entityType = nameObj.getDataEntityType().getName();
                    Object id = nameObj.getPkValue();
                    Object innerOrgId = null;
                    if (StringUtils.equals(entityType, "bd_supplier") || StringUtils.equals(entityType, "bd_customer")) {
                        DynamicObject innerOrg = BaseDataHelper.getInternalOrg(nameObj);
                        // For a supplier or customer with no internal organization, its own
                        // entry_bank rows are checked first. With zero rows a tip is shown and no
                        // list opens.
                        if (innerOrg == null) {
                            QFilter qFilter = new QFilter("id", "=", id);
                            DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(entityType, "entry_bank", qFilter.toArray());
                            if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                                RecBillMultiCatePlugin.this.getView().showTipNotification((new CdmBizResource()).getTipCsNull());
                                return;
                            }
                        } else {
                            // A linked internal organization's id is kept, so that organization's
                            // account banks are listed instead of the supplier's or customer's own
                            // bank entries.
                            innerOrgId = innerOrg.getPkValue();
                        }
                    }

                    // Any other entity type leaves this default parameter in place.
                    ListShowParameter lsp = new ListShowParameter();
                    // Example: a bd_customer with no internal org uses
                    // getCustomerBankInfoShowParameter(id), a bos_org uses
                    // getAccountbanksInfoShowParameter(id), and a bos_user uses
                    // getPayeerInfoShowParameter(id).
                    switch (entityType) {
                        case "bd_supplier":
                            if (innerOrgId != null) {
                                lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                            } else {
                                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(id);
                            }
                            break;
                        case "bd_customer":
                            if (innerOrgId != null) {
                                lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                            } else {
                                lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(id);
                            }
                            break;
                        case "bos_org":
                            lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(id);
                            break;
                        case "bos_user":
                            lsp = ListConstructorHelper.getPayeerInfoShowParameter(id);
                    }

                    // The helper results are checked for null before use, so no form opens when a
                    // helper returns none.
                    if (lsp != null) {
                        // The account field key becomes the action id, which closedCallBack maps
                        // to issPromiseAccCloseCallBack or accPromiseAccCloseCallBack.
                        CloseCallBack closeCallBack = new CloseCallBack(RecBillMultiCatePlugin.this, accFieldKey);
                        lsp.setCloseCallBack(closeCallBack);
                        RecBillMultiCatePlugin.this.getView().showForm(lsp);
                    }
                }
            }
        });
    }

}
