/*
 * Drives the edit form of a receivable draft bill. Listener registration wires company, deliver,
 * drawer and account pickers whose selections return through closedCallBack to the matching
 * close-callback method. propertyChanged sends field edits into cascades that fill bank numbers,
 * accepter data, expiry dates and sub-bill package ranges, while the bind and new-data hooks set
 * visibility, mandatory flags and defaults from bill type, source and status. Operation hooks
 * check guarantee actions, open the endorsement dialog and push a trade bill after successful
 * operations. The cascades share the one-shot skip field, which drops the next propertyChanged
 * event so that a programmatic assignment does not re-enter its own handler.
 */
package kd.tmc.cdm.formplugin.receivablebill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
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
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.BillTypeUnitEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.AcctClassifyEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Form plugin for the receivable bill. Apart from the skip flag, all state lives in the data
 * model, and field edits enter through propertyChanged.
 */
public class ReceivableBillEdit extends AbstractTmcBillEdit {

    private static Log logger = LogFactory.getLog(ReceivableBillEdit.class);

    /**
     * One-shot guard read by propertyChanged. When it is true, the next change event other than
     * locamt is dropped and the flag is reset to false. Code sets it just before a setValue whose
     * handler must not run. For example, zeroing the sub-bill flags would otherwise hit the flag
     * cases, which reject 0 with an error and wipe the amount through setLockSubInfo.
     */
    private boolean skip = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin receives button clicks from deliveraccountbase directly, in addition to the
        // dedicated listener that deliverAccountBaseRegisterListener adds further down.
        this.getView().<TextEdit>getControl("deliveraccountbase").addButtonClickListener(this);
        this.companyRegisterListener();
        this.deliverRegisterListener();
        this.drawerRegisterListener();
        this.draweraccountnameRegisterListener();
        this.receiveraccountRegisterListener();
        this.deliverAccountBaseRegisterListener();
        this.bankAccountRegisterListener();
        // Runs after the picker wiring because it writes model values. It seeds the increased
        // amount and then applies the split or no-split sub-bill defaults from the current issplit
        // value.
        this.subbillRegisterListener();
        //票据类型控制
        DynamicObject draftbilltypeDO = (DynamicObject) getModel().getValue("draftbilltype");
            // Checks and promissory notes cannot be split, so issplit is forced off and hidden for
            // them. Other settlement types show the toggle. draftbilltypeChange applies the same
            // rule when the type is edited, and nothing happens here when no type is set.
            if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            //票据结算类型
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                this.getModel().setValue("issplit", '0');
                this.getView().setVisible(false, "issplit");
            } else {
                this.getView().setVisible(true, "issplit");
            }
        }
    }

    /**
     * 子票包监听
     */
    private void subbillRegisterListener() {
        // Seeding supperbillamount first means both branches below start from a filled increased
        // amount when amount has a value.
        this.fillBillAmount();
        // issplit is parsed from its string form, so only a value that prints as true, in any
        // case, selects the split path. Anything else takes the no-split path.
        Object issplit = this.getModel().getValue("issplit");
        if (Boolean.parseBoolean(issplit.toString())) {
            this.setFlagData();
        } else {
            this.setSubBillInfoWhenCannotSplit();
        }
    }

    /**
     * 不可拆分的情况下，子票包信息的设置
     */
    private void setSubBillInfoWhenCannotSplit() {
        // 设置增加的金额字段
        this.getModel().setValue("supperbillamount", this.getModel().getValue("amount"));
        // 子票包范围是0
        this.getModel().setValue("subbillrange", 0);
        // 子票包数量 0
        this.getModel().setValue("subbillquantity", 0L);
        //子票包开始标识为零
        this.skip = true;
        // skip is raised before each flag assignment because the subbillstartflag and
        // subbillendflag cases treat 0 as invalid. They would show an error and zero the amount
        // that was just copied into supperbillamount.
        this.getModel().setValue("subbillstartflag", 0L);
        //子票包结束标识为零
        this.skip = true;
        this.getModel().setValue("subbillendflag", 0L);
        // Clears the guard in case an assignment raised no change event and left it set. Without
        // this, the next real edit by the user would be silently dropped.
        this.skip = false;
        //设置两者为非必填
        this.getView().<FieldEdit>getControl("subbillstartflag").setMustInput(false);
        this.getView().<FieldEdit>getControl("subbillendflag").setMustInput(false);
        // With the range at 0 and the amount unchanged, setOriginalInfo stores the original amount
        // and uses the bare draft number as identity code, but only on a new or hand-registered
        // bill.
        this.setOriginalInfo();
    }

    /**
     * 子票包标识变化，金额变化的级联修改
     */
    private void setOtherSubData() {

        // Both flags are cast to primitive long, so they need values before this runs. setFlagData
        // or the flag cases of propertyChanged assign them first.
        long subbillstartflag = (long) this.getModel().getValue("subbillstartflag");
        long subbillEndflag = (long) this.getModel().getValue("subbillendflag");
        // An inverted range returns without touching range, quantity or amount, so the previous
        // package data stays in place.
        if (subbillEndflag < subbillstartflag) {
            return;
        }
        // The range is stored as the text start-end, and the quantity counts both ends. Flags 1
        // and 10000 give "1-10000" and a quantity of 10000.
        this.getModel().setValue("subbillrange", subbillstartflag + "-" + subbillEndflag);
        this.getModel().setValue("subbillquantity", subbillEndflag - subbillstartflag + 1);
        BigDecimal standardbillamount = new BigDecimal(this.getModel().getValue("standardbillamount").toString());
        BigDecimal subbillquantity = new BigDecimal(this.getModel().getValue("subbillquantity").toString());
        // The amount is rebuilt as standard amount times package count, for example 0.01 × 10000 =
        // 100.00. A typed amount is therefore replaced by a whole multiple of the standard amount.
        BigDecimal subbillamount = standardbillamount.multiply(subbillquantity);
        // skip drops the amount change so the amount case in propertyChanged does not recompute
        // the flags from a value that was just derived from them. supperbillamount has no case and
        // needs no guard.
        this.skip = true;
        this.getModel().setValue("amount", subbillamount);
        this.getModel().setValue("supperbillamount", subbillamount);
        // Refreshes original range, original amount, available amount and identity code from the
        // new range, on new or hand-registered bills only.
        this.setOriginalInfo();
    }

    /**
     * 子票包开始标识和结束标识的设置
     */
    private void setFlagData() {
        // Called when splitting is enabled. It fills missing flags with defaults and makes both
        // flags mandatory, leaving existing values alone.
        Object subbillEndflag = this.getModel().getValue("subbillendflag");
        Object subbillstartflag = this.getModel().getValue("subbillstartflag");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        BigDecimal standardbillamount = (BigDecimal) this.getModel().getValue("standardbillamount");
        if (EmptyUtil.isEmpty(subbillstartflag)) {
            this.skip = true;
            // The start flag defaults to 1. skip keeps the subbillstartflag case from validating
            // it against an end flag that may still be empty.
            this.getModel().setValue("subbillstartflag", 1L);
        }
        // An end flag is derived only when the amount covers at least one standard package.
        // Otherwise the end flag stays empty for the user to fill.
        if (EmptyUtil.isEmpty(subbillEndflag) && standardbillamount.compareTo(amount) <= 0) {
            // Counts the amount in hundredths, starting from the start flag. Amount 50.00 with
            // start 1 gives 5000 - 1 + 1 = 5000. The start is re-read from the model because it
            // may have just been defaulted to 1.
            long endFlag = (amount.multiply(new BigDecimal("100")).longValue() - (long)this.getModel().getValue("subbillstartflag")) + 1;
            this.skip = true;
            this.getModel().setValue("subbillendflag", endFlag);
        }
        //设置两者为必填
        this.getView().<FieldEdit>getControl("subbillstartflag").setMustInput(true);
        // Both flags become mandatory only in split mode. setSubBillInfoWhenCannotSplit makes them
        // optional again.
        this.getView().<FieldEdit>getControl("subbillendflag").setMustInput(true);
    }

    private void bankAccountRegisterListener() {

        BasedataEdit bankAccountEdit = (BasedataEdit) this.getControl("bankaccount");

        if (bankAccountEdit != null) {
            // The filter is rebuilt every time the F7 opens, so it follows the company currently
            // on the bill rather than the one present at registration.
            bankAccountEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject company = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("company");

                //内部账户，不允许选择
                QFilter innerAcctFilter = new QFilter("acctclassify", "!=", AcctClassifyEnum.INNER_ACCOUNT.getValue());
                //剔除销户/变更中，的账户
                QFilter companyFilter = new QFilter("acctstatus", "not in", new String[]{"closed", "changing"});

                // With no company, org id 0 is passed to TmcAccountHelper, and the resulting
                // filter is whatever the helper builds for that id.
                long orgID = company == null ? 0 : Long.parseLong(company.getPkValue().toString());
                QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                // Inner accounts and accounts in closed or changing status are excluded, and the
                // helper's org-assignment filter is combined with them in a single setFilter call.
                showParameter.getListFilterParameter().setFilter(innerAcctFilter.and(companyFilter).and(accountAuthAssignFilter));

            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Seeds supperbillamount from amount when it is empty, as registerListener does, so a bill
        // bound later also gets an increased amount.
        this.fillBillAmount();
        // 现金管理来源，新增或编辑时票面金额不允许修改
        if (SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))
                && (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())
                || OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())
        )) {
            // For bills sourced from cash management in new or edit status, the face amount is
            // locked. casamount starts as a copy of amount when it is empty and keeps any existing
            // value.
            this.getView().setEnable(false, "amount");
            // 增加金额为空时，默认显示票面金额
            Object casAmount = this.getModel().getValue("casamount");
            if (EmptyUtil.isEmpty(casAmount)) {
                this.getModel().setValue("casamount", this.getModel().getValue("amount"));
            }
        }
        // 现金管理来源新增时，到期日为空则按出票日期带出
        if (SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))
                && OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
            Object value = this.getModel().getValue("draftbillexpiredate");
            if (EmptyUtil.isEmpty(value)){
                // issuedateChange fills the expiry date from the bill type's default term, counted
                // from the issue date. It only runs when the expiry date is still empty.
                this.issuedateChange();
            }
            // 按票据类型控制承兑人开户行是否可编辑
            this.fillAccepterAccountDataEnable(this.getModel().getValue("draftbilltype"));
        }

        // 只查看时隐藏工具栏，内容面板置灰
        Object onlyView = this.getView().getFormShowParameter().getCustomParams().get("onlyView");
        // The onlyView custom parameter makes the form read-only. It hides the delete, save,
        // submit, print and refresh buttons and disables the content panel.
        if (onlyView != null && "onlyView".equals(onlyView)) {
            this.getView().setVisible(Boolean.FALSE, "bar_del", "bar_save", "bar_submit", "bar_print", "bar_refresh");
            this.getView().setEnable(Boolean.FALSE, "contentpanelflex");
        }
        // 变更时票据号不可编辑
        Object modifyData = this.getView().getFormShowParameter().getCustomParams().get("modifydata");
        // modifydata is cast to Boolean. When it is true the draft number cannot be edited.
        if (modifyData != null && (Boolean) modifyData) {
            this.getView().setEnable(Boolean.FALSE, "draftbillno");
        }
        // 票据类型控制
        setVisible(this.getModel().getValue("draftbilltype"));
        // 承兑日期显示及必填控制
        setAcceptDate();

        // 变更时设置单据状态
        if (this.getView().getFormShowParameter().getCustomParam("modifydata") != null) {
            // setBillStatus runs whenever modifydata is present, whatever its value, unlike the
            // draft-number lock above, which needs it to be true.
            this.setBillStatus();
        }

        // Re-applies the electronic status defaults on every bind. Empty status fields of a
        // splittable electronic bill get their default codes.
        this.setEleStatus();

        // DraftHelper decides from the sourceBill custom parameter whether the operation toolbar
        // is hidden.
        if (DraftHelper.needToHideToolForRecAndPayBill((String)this.getView().getFormShowParameter().getCustomParam("sourceBill"))) {
            this.setToolBarVisible();
        }
    }

    /**
     * 隐藏工具条
     */
    private void setToolBarVisible(){
        // Hides delete, save, submit, audit, voucher, process, endorse, print and refresh buttons.
        // The form then only shows the bill.
        this.getView().setVisible(Boolean.FALSE,  "bar_del", "bar_save", "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit", "generatevoucher",
                "bar_process", "bar_endorse", "bar_print", "bar_refresh");
    }

    //填充增加金额
    private void fillBillAmount() {
        // Only an empty increased amount is filled, so a value entered or stored earlier survives
        // repeated binds.
        if (EmptyUtil.isEmpty(this.getModel().getValue("supperbillamount"))) {
            this.getModel().setValue("supperbillamount",this.getModel().getValue("amount"));
        }
    }

    // 根据票据类型自动填充承兑人账户数据
    private void fillAccepterAccountData(Object draftbilltype) {
        // Only bank and commercial settlement types change anything. Checks and promissory notes
        // leave the accepter fields alone, and a missing type does nothing.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            Object accpterAcc = this.getModel().getValue("accepteraccount");
            DynamicObject accpterBase = (DynamicObject) this.getModel().getValue("accepterbebank");
            // 银行承兑汇票：承兑人账号为空时默认为0
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                // Bank acceptance: the accepter account defaults to "0" when empty, accepterbank
                // follows the selected accepterbebank, and accepterbank is locked because it is
                // derived.
                if (EmptyUtil.isEmpty(accpterAcc)) {
                    this.getModel().setValue("accepteraccount", "0");
                }
                // 承兑人开户行--承兑行
                if (EmptyUtil.isNoEmpty(accpterBase)) {
                    this.getModel().setValue("accepterbank", accpterBase.getPkValue());
                }
                this.getView().setEnable(false, "accepterbank");
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                // 默认带出-出票人帐号
                Object drawerAcc = this.getModel().getValue("draweraccountname");
                this.getModel().setValue("accepteraccount", drawerAcc);
                // 承兑人开户行--出票人开户行
                Object drawerBank = this.getModel().getValue("drawerbank");
                this.getModel().setValue("accepterbank", drawerBank);
                this.getView().setEnable(true, "accepterbank");
                // 同时修改联行号
                if (EmptyUtil.isNoEmpty(drawerBank)) {
                    // Bank number and bank name are copied from the drawer bank's union_number and
                    // name. With no drawer bank they keep their old values, although accepterbank
                    // was already cleared.
                    DynamicObject drawerBankdy = (DynamicObject) drawerBank;
                    String number = drawerBankdy.getString("union_number");
                    this.getModel().setValue("accepterbankno", number);
                    this.getModel().setValue("accepterbankname", drawerBankdy.getString("name"));
                }
            }
        }
    }

    // 根据票据类型控制承兑人开户行是否可编辑
    private void fillAccepterAccountDataEnable(Object draftbilltype) {
        // Sets only whether accepterbank can be edited, using the same bank/commercial split as
        // fillAccepterAccountData, without writing any values. It is used when a cash-management
        // bill is bound as new.
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setEnable(false, "accepterbank");
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                this.getView().setEnable(true, "accepterbank");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Runs after every operation, whether it succeeded or not. transerOperate itself checks
        // the result, so each push case does nothing on failure.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // Operation keys map to trade types for pushtradebill: transer to endorse, mandator to
            // trusteeship, billsplitsub to billsplit, payinterestdeal to payinterest. discount,
            // pledge, collect, refund, retrieve and rlspledge pass their own key.
            case "transer":
                // 确认是否转让 为否的票据不允许发起转让
                Boolean isTransfer = (Boolean) getModel().getValue("istransfer");
                // An endorsement transfer is pushed only when istransfer is true. A null or false
                // value shows the not-transferable error instead.
                if (isTransfer != null && isTransfer) {
                    this.transerOperate(operationResult,"endorse");
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("“能否转让”为否的票据不允许进行背书转让操作。",
                            "ReceivableBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            case "discount":
                this.transerOperate(operationResult,"discount");
                break;
            case "pledge":
                this.transerOperate(operationResult,"pledge");
                break;
            case "collect":
                this.transerOperate(operationResult,"collect");
                break;
            case "mandator":
                this.transerOperate(operationResult,"trusteeship");
                break;
            case "refund":
                this.transerOperate(operationResult,"refund");
                break;
            case "retrieve":
                this.transerOperate(operationResult,"retrieve");
                break;
            case "rlspledge":
                this.transerOperate(operationResult,"rlspledge");
                break;
            case "audit":
                // After audit the status-based button hiding runs again. The unaduit key re-shows
                // the buttons through rebackButtonView.
                this.setButtonView();
                break;
            case "unaduit":
                this.rebackButtonView();
                break;
            case "billsplitsub":
                // 确认是否拆分 为否的票据不允许进行拆分操作
                Boolean isSplit = (Boolean) getModel().getValue("issplit");
                // A split push needs issplit to be true. Null counts as not splittable and shows
                // the error.
                if (isSplit != null && isSplit) {
                    this.transerOperate(operationResult,"billsplit");
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("【能否拆分】为否的票据不允许进行票据拆分操作。",
                            "ReceivableBillEdit_15", "tmc-cdm-formplugin", new Object[0]));
                }
                break;

            case "payinterestdeal":
                // 【买方付息】为是的票据不允许进行买方付息操作
                Boolean isPayInterest = (Boolean) getModel().getValue("ispayinterest");
                // The buyer-pays-interest push is blocked when ispayinterest is already true. A
                // null or false value allows it.
                if (isPayInterest != null && isPayInterest) {
                    this.getView().showErrorNotification(ResManager.loadKDString("【买方付息】为是的票据不允许进行买方付息操作。",
                            "ReceivableBillEdit_16", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    this.transerOperate(operationResult,"payinterest");
                }
                break;
            case "guarantee" : case "unguarantee" :
                // 打开票据保证页面
                DynamicObject bill = this.getModel().getDataEntity(true);
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", Collections.singletonList(bill.getPkValue()));
                customParam.put("sourceBillId", bill.getPkValue());
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
                break;
        }

        if( SourceEnum.CAS.getValue().equals(this.getModel().getValue("source"))
                && "A".equalsIgnoreCase(((String) this.getModel().getValue("billstatus")))){
            Boolean value = (Boolean) this.getModel().getValue("issplit");
        }
        // 保存或提交成功后刷新页面
        if(operationResult!= null && operationResult.isSuccess()){
            // A successful save or submit triggers refresh, so the form reloads the stored bill
            // and its server-side values.
            if("save".equals(operateKey) || "submit".equals(operateKey)){
                this.getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // endorseadd and endorseedit never run as operations. They open the endorsement dialog
            // and cancel, and the dialog's close callback writes the entry.
            case "endorseadd":
                this.dialogEndorseInfoWindow(false);
                args.setCancel(true);
                break;
            case "endorseedit":
                this.dialogEndorseInfoWindow(true);
                args.setCancel(true);
                break;
            case "guarantee" : case "unguarantee" :
                // Guarantee operations are checked for this single bill before they run. First
                // comes the guarantee trade check for receivable bills, then the release check.
                DynamicObject bill = this.getModel().getDataEntity(true);
                Object id = bill.getPkValue();
                Set<Object> idSet = new HashSet<>(8);
                idSet.add(id);
                String result = GuaranteeHelper.validatedGuaranteeTrade(
                        idSet, ReceivePayTypeEnum.RECEIVEBILL.getValue(), operateKey);
                // A non-empty message cancels the operation with a tip. The break skips the
                // release check once the first check has failed.
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                    break;
                }
                result = GuaranteeHelper.validatedIsReleaseGuaranteeBill(idSet, operateKey);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getView().showTipNotification(result);
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * Shows transfer, discount, pledge, collect, refund, trusteeship and split buttons again.
     * bar_retrieve, bar_rlspledge and bar_process are not re-shown here.
     */
    private void rebackButtonView() {
        this.getView().setVisible(true,"bar_transer","bar_disount","bar_pledge","bar_collect","bar_refund","bar_mandator","bar_billsplit");
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Save is rerouted: the toolbar click is cancelled and save is invoked with the
        // op_from_edit option variable set to y.
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_save", itemKey)) {
            evt.setCancel(true);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("op_from_edit", "y");
            this.getView().invokeOperation("save", operateOption);
        }
        else if (StringUtils.equals("bar_unaudit", itemKey)) {
            // 已生成凭证时，反审核前弹框确认
            Boolean isVoucherGen = (Boolean)getModel().getValue("isvoucher");
            logger.info("isVoucher is:" + isVoucherGen);
            // When a voucher exists, unaudit is held back behind a Yes/No prompt that shows the
            // bill number. confirmCallBack runs unaudit when the answer is Yes.
            if (isVoucherGen) {
                String billnoStr = getModel().getValue("billno").toString();
                this.getView().showConfirm(String.format(ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？",
                        "ReceivableBillEdit_17", "tmc-cdm-formplugin", new Object[0]), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_UNAUDITBILLREC_CALLBACK", this));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The delete callback id runs delete on Yes. The voucher prompt's id runs unaudit on Yes.
        // Any other answer leaves the bill as it is.
        if (StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("delete");
            }
        }
        else if ("CONFIRM_UNAUDITBILLREC_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) ) {
            this.getView().invokeOperation("unaudit");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Endorsement dialog ids go to endorseInfoCloseCallBack. Every other id is a list picker
        // whose return data is a selected-row collection, of which only the first row is used.
        String actionId = e.getActionId();
        if ("btnendorseadd".equals(actionId)) {
            this.endorseInfoCloseCallBack(e,false);
        } else if ("btnendorseedit".equals(actionId)) {
            this.endorseInfoCloseCallBack(e,true);
        } else {
            // Null return data is ignored. deliveraccountbase reuses the drawer-account handler
            // with isDeliver set, so the deliver fields are filled instead of the drawer fields.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (rows != null) {
                ListSelectedRow row = rows.get(0);
                if (EmptyUtil.isNoEmpty(row)) {
                    switch (actionId) {
                        case "company":
                            this.companyCloseCallBack(row);
                            break;
                        case "deliver":
                            this.deliverCloseCallBack(row);
                            break;
                        case "drawer":
                            this.drawerCloseCallBack(row);
                            break;
                        case "draweraccountname":
                            this.draweraccountnameCloseCallBack(row,false);
                            break;
                        case "receiveraccount":
                            this.receiveraccountCloseCallBack(row);
                            break;
                        case "deliveraccountbase":
                            this.draweraccountnameCloseCallBack(row,true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before values reach the controls. It hides buttons by type and status, refreshes
        // the label texts on every endorsement row, and makes bankaccount mandatory for electronic
        // bills.
        this.setButtonView();
        this.setEndorseInfo();
        //电子票据时开户银行必填
        this.setBankAccountMustInput();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults for a new bill: the expiry date from the issue date first, then receiver name
        // and currency from the company.
        this.issuedateChange();
        DynamicObject companyDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(companyDO)) {
            // Unless the company's second-hand-bill parameter is on, the receiver name is the
            // company's name. The currency becomes the company's base currency when one is found.
            boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companyDO.getLong("id"), "issecondhandbill");
            if (!isSecondHandBill) {
                this.getModel().setValue("receivername", companyDO.getString("name"));
            }
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long)companyDO.getPkValue());
            if (!EmptyUtil.isEmpty(baseCurrency)) {
                this.getModel().setValue("currency", baseCurrency.getPkValue());
            }
        }

        // deliver starts out mandatory. payeetypeChange relaxes this when the payee type is OTHER.
        this.getView().<FieldEdit>getControl("deliver").setMustInput(true);

        Object draftbilltype = this.getModel().getValue("draftbilltype");
        FormShowParameter sp = this.getView().getFormShowParameter();
        OperationStatus status = sp.getStatus();
        //新增时自动填充承兑人帐户数据
        if (OperationStatus.ADDNEW.equals(status)) {
            // Accepter data is filled only for new bills, so an opened existing bill keeps its
            // stored accepter fields.
            this.fillAccepterAccountData(draftbilltype);
        }
        //根据承兑人开户行名称反写开户行
        Object accpterBankName = this.getModel().getValue("accepterbankname");
        Object accpterBankBase = this.getModel().getValue("accepterbank");
        if (EmptyUtil.isNoEmpty(accpterBankName) && EmptyUtil.isEmpty(accpterBankBase)) {
            // When only the accepter bank name is known, bd_bebank is searched by exact name and
            // the loaded record's id becomes accepterbank. No match leaves accepterbank empty.
            DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle("bd_bebank", "id", new QFilter[]{new QFilter("name", "=", accpterBankName)});
            if (EmptyUtil.isNoEmpty(bdBebankDO)) {
                this.getModel().setValue("accepterbank", bdBebankDO.getPkValue());
            }
        }
        //设置 承兑日期是否必填
        this.setAcceptDateMust(draftbilltype);
        this.setEleStatus();
    }

    private void setEleStatus() {
        // Electronic medium with splitting on: empty status fields get fixed default codes.
        // Non-electronic types clear both fields. An electronic bill that cannot be split keeps
        // whatever values it has.
        DynamicObject draftbilltype = (DynamicObject) this.getModel().getValue("draftbilltype");
        if(EmptyUtil.isNoEmpty(draftbilltype)){
            String billMedium = draftbilltype.getString("billmedium");
            if(BillMediumEnum.ELECTRIC.getValue().equals(billMedium)){
                // issplit is cast to primitive boolean, so the field needs a value whenever the
                // bill type is electronic.
                boolean issplit = (boolean)this.getModel().getValue("issplit");
                if(issplit){
                    Object eledraftstatusnew = this.getModel().getValue("eledraftstatusnew");
                    Object elccirculatestatus = this.getModel().getValue("elccirculatestatus");
                    if(EmptyUtil.isEmpty(eledraftstatusnew)){
                        this.getModel().setValue("eledraftstatusnew","CS03");
                    }
                    if(EmptyUtil.isEmpty(elccirculatestatus)){
                        this.getModel().setValue("elccirculatestatus","TF0301");
                    }
                }
            }else {
                this.getModel().setValue("eledraftstatusnew",null);
                this.getModel().setValue("elccirculatestatus",null);
            }
        }
    }

    /**
     * 设置承兑日期必录
     */
    private void setAcceptDateMust(Object draftBillTypeObj) {
        // Unlike setAcceptDate, this overwrites acceptdate with the issue date for bank and
        // commercial types. It is called on new data, on type changes, and for a sourced bill with
        // no accept date. Other types hide the field and make it optional without clearing its
        // value.
        if (EmptyUtil.isEmpty(draftBillTypeObj)) {
            return;
        }
        DynamicObject draftBillType = (DynamicObject) draftBillTypeObj;
        String settlementType = draftBillType.getString("settlementtype");
        Date issueDate = (Date) this.getModel().getValue("issuedate");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) { // 业务类型为银票与商票时，需显示承兑日期
            this.getView().setVisible(true, "acceptdate");
            this.getModel().setValue("acceptdate", issueDate);
            this.getView().<DateEdit>getControl("acceptdate").setMustInput(true);
        } else {
            // 业务类型为不为银票或者商票时，不显示承兑日期
            this.getView().setVisible(false, "acceptdate");
            this.getView().<DateEdit>getControl("acceptdate").setMustInput(false);
        }
    }

    private void setAcceptDate() {
        DynamicObject draftBillType = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        // Called on every bind. It sets only visibility and the mandatory state, except that a
        // bill with a positive sourcebillid and an empty accept date gets the issue date through
        // setAcceptDateMust.
        long sourceBillId = (long)this.getModel().getValue("sourcebillid");
        if (EmptyUtil.isEmpty(draftBillType)) {
            return;
        }
        //有来源单据且承兑日期为空时，按票据类型设置承兑日期
        if (!EmptyUtil.isEmpty(sourceBillId) && sourceBillId > 0
                && EmptyUtil.isEmpty(this.getModel().getValue("acceptdate"))) {
            this.setAcceptDateMust(draftBillType);
        }
        String settlementType = draftBillType.getString("settlementtype");
        if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) { // 业务类型为银票与商票时，需显示承兑日期
            this.getView().setVisible(true, "acceptdate");
            this.getView().<DateEdit>getControl("acceptdate").setMustInput(true);
        } else {
            // 业务类型为不为银票或者商票时，不显示承兑日期
            this.getView().setVisible(false, "acceptdate");
            this.getView().<DateEdit>getControl("acceptdate").setMustInput(false);
        }
    }

    /**
     * 按票据介质设置开户银行字段是否必填
     */
    private void setBankAccountMustInput() {
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("draftbilltype");
        if (Objects.nonNull(draftBillType)) {
            FieldEdit bankAccountEdit = (FieldEdit) this.getControl("bankaccount");
            // An electronic medium makes bankaccount mandatory and any other medium makes it
            // optional. With no bill type the current setting is kept.
            if(Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())){
                bankAccountEdit.setMustInput(true);
            }else{
                bankAccountEdit.setMustInput(false);
            }
        }
    }

    /**
     * 按票据类型和票据状态隐藏不应该出现的按钮
     */
    private void setButtonView() {
        // Only hides buttons and never shows them. Bank and commercial bills: registered hides
        // bar_retrieve and bar_rlspledge; collocated hides bar_rlspledge, bar_mandator and
        // bar_refund; pledged hides transfer, discount, pledge, retrieve, refund and trusteeship;
        // any other status hides bar_process. Checks and promissory notes follow the same pattern
        // with bar_billsplit added to the hidden sets, and collocated falls to the bar_process
        // case.
        String draftbillstatus = this.getModel().getValue("draftbillstatus").toString();
        DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())) {
                    this.getView().setVisible(false, "bar_retrieve", "bar_rlspledge");
                } else if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.COLLOCATED.getValue())) {
                    this.getView().setVisible(false, "bar_rlspledge", "bar_mandator", "bar_refund");
                } else if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PLEDGED.getValue())) {
                    this.getView().setVisible(false, "bar_transer", "bar_disount", "bar_pledge", "bar_retrieve", "bar_refund", "bar_mandator");
                } else {
                    this.getView().setVisible(false, "bar_process");
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.REGISTERED.getValue())){
                    this.getView().setVisible(false, "bar_disount", "bar_retrieve", "bar_rlspledge", "bar_mandator", "bar_billsplit");
                } else if (StringUtils.equals(draftbillstatus, DraftBillStatusEnum.PLEDGED.getValue())) {
                    this.getView().setVisible(false, "bar_transer", "bar_disount", "bar_pledge", "bar_retrieve", "bar_refund", "bar_mandator", "bar_billsplit");
                } else {
                    this.getView().setVisible(false, "bar_process");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first entry of the change set is read. It provides both the new value and the
        // old value.
        Object propValue = valSet[0].getNewValue();
        Object oldPropValue = valSet[0].getOldValue();
        Object draftbilltype = this.getModel().getValue("draftbilltype");
        // When modifydata is present, the bill is in modify mode, and the sub-bill flag cases then
        // recompute range and quantity without validation or amount changes.
        boolean isModifyData = false;
        if (this.getView().getFormShowParameter().getCustomParam("modifydata") != null) {
            isModifyData = true;
        }

        //锁定金额的变更不做处理
        if ("locamt".equals(key)){
            // locamt is checked before skip, so a locamt change never consumes a pending skip
            // meant for another field.
            return;
        }

        // Consumes the one-shot guard. The event right after a guarded setValue is dropped,
        // whatever its field.
        if (this.skip) {
            this.skip = false;
            return;
        }

        switch (key) {
            case "issuedate" :
                // A new issue date refreshes the default expiry only when the expiry is empty or
                // later than the new default.
                this.issuedateChange();
                break;
            case "draftbilltype" :
                // A type change updates its dependents in order: visibility, bill type and expiry,
                // bank-account mandatory flag, accepter data, accept date and electronic status.
                // The type is read from the model before the switch, so every step sees the new
                // type.
                this.setVisible(draftbilltype);
                this.draftbilltypeChange(e,draftbilltype);
                //电子票据时开户银行必填
                this.setBankAccountMustInput();
                //填充承兑人账号数据
                this.fillAccepterAccountData(draftbilltype);
                //设置 承兑日期是否必填
                this.setAcceptDateMust(draftbilltype);
                this.setEleStatus();
                break;
            case "draftbillexpiredate" :
                // Checks a manual expiry date against the maximum term of the bill type.
                this.draftbillexpiredateChange(e);
                break;
            case "deliver" :
                this.deliverChange(draftbilltype);
                break;
            case "deliveraccountbase" :
                //填充开户行和联行号
                if(EmptyUtil.isEmpty(propValue)){
                    // An emptied account clears the opening bank and its number. Otherwise the
                    // bank is looked up from the deliver's records.
                    this.fillBankDataWhenAccountChange(null,null);
                }else{
                    this.fillOpenBankAndNum(propValue);
                }
                break;
            case "drawer" :
                this.drawerChange(draftbilltype);
                break;
            case "drawerbank" :
                this.drawerbankChange(draftbilltype);
                break;
            case "receiverbank" :
                this.receiverbankChange(draftbilltype);
                break;
            case "drawername" :
                this.drawernameChange(draftbilltype);
                break;
            case "payeetype" :
                this.payeetypeChange();
                break;
            case "receivername" :
                // A new receiver name clears the receiver's account, bank and bank number, because
                // they belonged to the previous receiver.
                this.getModel().setValue("receiveraccount", null);
                this.getModel().setValue("receiverbank", null);
                this.getModel().setValue("receiverbankno", null);
                break;
            case "accepterbebank":
                // Choosing the accepter's bank copies its name, id and union_number into the
                // accepter bank fields, and the bank name also becomes the accepter name. Clearing
                // it changes nothing.
                DynamicObject accepterBeBank = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(accepterBeBank)) {
                    this.getModel().setValue("accepterbankname", accepterBeBank.get("name"));
                    this.getModel().setValue("accepterbank", accepterBeBank.getPkValue());
                    this.getModel().setValue("accepterbankno", accepterBeBank.get("union_number"));
                    // 承兑人名称 与 开户行名称 相同
                    this.getModel().setValue("acceptername", accepterBeBank.get("name"));
                }
                break;
            case "accepterbank":
                // Picking an accepter bank copies its name and union_number. Clearing it leaves
                // name and number as they were.
                DynamicObject accepterBank = (DynamicObject)propValue;
                if (Objects.nonNull(accepterBank)) {
                    this.getModel().setValue("accepterbankname", accepterBank.get("name"));
                    this.getModel().setValue("accepterbankno", accepterBank.get("union_number"));
                }
                break;
            case "subbillstartflag":
                // 如果是变更，则子票包的情况直接计算
                if (isModifyData) {
                    // In modify mode both flags are read from the model and range and quantity are
                    // recomputed directly. The order check, the minimum check and the amount
                    // recomputation are skipped.
                    long subbillstartflag = (long) this.getModel().getValue("subbillstartflag");
                    long subbillEndflag = (long) this.getModel().getValue("subbillendflag");
                    // 设置子票包范围 数量
                    this.getModel().setValue("subbillrange", subbillstartflag + "-" + subbillEndflag);
                    this.getModel().setValue("subbillquantity", subbillEndflag - subbillstartflag + 1);
                    break;
                }
                // 如果子票包的开始标识大于截至标识，直接不允许赋值
                long endFlag = (long)this.getModel().getValue("subbillendflag");
                long value = (long)propValue;
                // The start flag must not exceed the end flag and must be at least 1. On failure
                // it is reset to 0 under skip, setLockSubInfo zeroes amount, range and quantity,
                // and an error is shown. Start 150 with end 100 gives the order error, and start 0
                // gives the minimum error.
                if (value > endFlag) {
                    this.skip = true;
                    this.getModel().setValue("subbillstartflag", 0L);
                    this.setLockSubInfo();
                    this.getView().showErrorNotification(ResManager.loadKDString("子票包开始标识不能大于结束标识。",
                            "ReceivableEdit_0", "tmc-cdm-formplugin", new Object[0]));
                } else if (value < 1) {
                    this.skip = true;
                    this.getModel().setValue("subbillstartflag", 0L);
                    this.setLockSubInfo();
                    this.getView().showErrorNotification(ResManager.loadKDString("子票包开始标识只能是大于0的整数。",
                            "ReceivableEdit_1", "tmc-cdm-formplugin", new Object[0]));
                }else {
                    // A valid start recomputes range, quantity and amount from the flags through
                    // setOtherSubData.
                    this.setOtherSubData();
                }
                break;
            case "subbillendflag":
                // A cleared end flag is ignored, so no validation or recomputation runs for it.
                if(null == propValue){
                    break;
                }
                // 如果是变更，则子票包的情况直接计算
                if (isModifyData) {
                    long subbillstartflag = (long) this.getModel().getValue("subbillstartflag");
                    long subbillEndflag = (long) this.getModel().getValue("subbillendflag");
                    // 设置子票包范围 数量
                    this.getModel().setValue("subbillrange", subbillstartflag + "-" + subbillEndflag);
                    this.getModel().setValue("subbillquantity", subbillEndflag - subbillstartflag + 1);
                    break;
                }
                long startFlag = (long)this.getModel().getValue("subbillstartflag");
                long subbillEnd= (long)propValue;
                // The order check comes first, then the minimum check. Start 10 with end 5 fails
                // the first. Start 0 with end 0 passes it and then fails the minimum check with
                // the end-flag message.
                if (startFlag > subbillEnd) {
                    this.skip = true;
                    this.getModel().setValue("subbillendflag", 0L);
                    this.setLockSubInfo();
                    this.getView().showErrorNotification(ResManager.loadKDString("子票包开始标识不能大于结束标识。",
                            "ReceivableEdit_0", "tmc-cdm-formplugin", new Object[0]));
                }else {
                    if (subbillEnd < 1) {
                        this.skip = true;
                        this.getModel().setValue("subbillendflag", 0L);
                        this.setLockSubInfo();
                        this.getView().showErrorNotification(ResManager.loadKDString("子票包结束标识只能是大于0的整数。",
                                "ReceivableEdit_2", "tmc-cdm-formplugin", new Object[0]));
                    } else {
                        this.setOtherSubData();
                    }
                }
                break;
            case "issplit":
                // A cleared issplit is ignored, and otherwise the value is cast to Boolean.
                if(null == propValue){
                    break;
                }
                Object source = this.getModel().getValue("source");
                // Turning splitting on defaults the flags and recomputes package data and
                // electronic status. For cas sources the increased amount becomes editable.
                // Turning it off zeroes the package fields and, for cas sources, locks the
                // increased amount.
                if ((Boolean)propValue) {
                    //如果可以拆分，子票包的标识设置为必填
                    this.setFlagData();
                    this.setOtherSubData();
                    this.setEleStatus();
                    if(EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())){
                        this.getView().setEnable(true, "supperbillamount");
                    }
                } else {
                    //设置子票包信息
                    this.setSubBillInfoWhenCannotSplit();
                    if(EmptyUtil.isNoEmpty(source) && "cas".equalsIgnoreCase(source.toString())){
                        this.getView().setEnable(false, "supperbillamount");
                    }
                }
                break;
            case "amount":
                if(null == propValue){
                    break;
                }
                // 每次金额修改都需要同步修改增加金额
                this.getModel().setValue("supperbillamount",this.getModel().getValue("amount"));
                // supperbillamount was copied before the split check. The non-split branch repeats
                // the copy, refreshes the original info and stops there.
                boolean isSplit = (boolean) this.getModel().getValue("issplit");
                // 不可拆分
                if (!isSplit) {
                    this.getModel().setValue("supperbillamount",this.getModel().getValue("amount"));
                    this.setOriginalInfo();
                    break;
                }
                Object subStandAmount = this.getModel().getValue("standardbillamount");
                // Both amounts are parsed from their string form, so the standard amount needs a
                // value on splittable bills.
                BigDecimal standardbillamount = new BigDecimal(subStandAmount.toString());
                BigDecimal propValueAmount = new BigDecimal(propValue.toString());
                // 票面金额不能小于标准金额
                if (standardbillamount.compareTo(propValueAmount) <= 0) {
                    // An amount of at least the standard amount sets the flags to 1 and amount
                    // divided by standard, truncated. setOtherSubData then rebuilds the amount as
                    // a whole multiple: amount 1.5 with standard 1 gives end flag 1 and amount 1.
                    // Both flag assignments are guarded, so their validation cases do not run.
                    BigDecimal amount = (new BigDecimal(propValue.toString()).divide(standardbillamount));
                    this.skip = true;
                    this.getModel().setValue("subbillstartflag",1L);
                    this.skip = true;
                    this.getModel().setValue("subbillendflag", amount.longValue());
                    setOtherSubData();
                } else {
                    // An amount below the standard amount is refused. Amount and increased amount
                    // are cleared, with the amount event guarded, original info is refreshed, and
                    // the error quotes the standard amount.
                    this.skip = true;
                    this.getModel().setValue("amount",null);
                    this.getModel().setValue("supperbillamount",null);
                    this.setOriginalInfo();
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("能否拆分打开时,票面金额不能小于子票包标准金额 %s。",
                            "ReceivableEdit_3", "tmc-cdm-formplugin", new Object[0]), subStandAmount));
                }

                break;
            case "deliveropenbank":
                // The bank's number field is copied into deliveropenbanknum. Clearing the bank
                // clears the number.
                if(null == propValue){
                    this.getModel().setValue("deliveropenbanknum",null);
                    break;
                }
                DynamicObject deliveropenbank = (DynamicObject)propValue;
                String union_numberStr = deliveropenbank.getString("number");
                this.getModel().setValue("deliveropenbanknum",union_numberStr);
                break;
            case "draweraccountname" :
                if (EmptyUtil.isNoEmpty(propValue)) {
                    // A drawer account value re-runs the accepter fill. For commercial acceptance
                    // it becomes the accepter account.
                    this.fillAccepterAccountData(draftbilltype);
                }
                break;
            case "draftbillno":
                // A new draft number refreshes the identity code and original values on new or
                // hand-registered bills.
                this.setOriginalInfo();
                break;
        }
    }

    private void setLockSubInfo() {
        // Zeroes amount, range and quantity after a rejected flag value. These assignments carry
        // no skip guard.
        this.getModel().setValue("amount", 0);
        this.getModel().setValue("subbillrange", 0);
        this.getModel().setValue("subbillquantity", 0L);
    }

    private void fillOpenBankAndNum(Object propValue){

        // Looks up the opening bank for a deliver account, based on the deliver type stored in
        // delivertype. Each assignment goes through fillBankDataWhenAccountChange, so the
        // deliveropenbank case of propertyChanged is bypassed.
        final DynamicObject deliverDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("deliver");
        Object deliverType = this.getModel().getValue("delivertype");
        if (EmptyUtil.isEmpty(deliverDO)) {
            this.fillBankDataWhenAccountChange(null,null);
        } else {
            if (deliverType.equals("bd_supplier") || deliverType.equals("bd_customer")) {
                // Suppliers and customers linked to an internal org are resolved through that
                // org's bank accounts. Unlinked ones are resolved through their own entry_bank
                // rows.
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(deliverDO);
                if (internalOrg == null) {
                    DynamicObject pledgeData = TmcDataServiceHelper.loadSingle(deliverDO.getPkValue(), deliverDO.getDataEntityType().getName());
                    DynamicObjectCollection banks = pledgeData.getDynamicObjectCollection("entry_bank");
                    // Rows are scanned in order. Each non-matching row clears the bank, and the
                    // first row whose account equals the value fills it and returns. No match ends
                    // with cleared fields, while zero rows leave the fields unchanged.
                    for(DynamicObject bank : banks){
                        if(bank.getString("bankaccount").equals(propValue.toString())){
                            DynamicObject entry_bankInfo = (DynamicObject)bank.getDynamicObject("bank");
                            if(EmptyUtil.isNoEmpty(entry_bankInfo)){
                                Object bankObj = entry_bankInfo.getPkValue();
                                String bankNum = entry_bankInfo.getString("number");
                                this.fillBankDataWhenAccountChange(bankObj,bankNum);
                            }else{
                                this.fillBankDataWhenAccountChange(null,null);
                            }
                            return;
                        } else {
                            fillBankDataWhenAccountChange(null, null);
                        }
                    }
                } else {
                    //用内部组织的银行帐号反填开户自银行数据
                    DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank", new QFilter[]{new QFilter("bankaccountnumber", "=", propValue)});
                    // bd_accountbanks is searched by account number, and its bank's bebank
                    // supplies id and number. An account that is not found leaves the fields as
                    // they were.
                    if (EmptyUtil.isNoEmpty(bankAccount)) {
                        DynamicObject bank = bankAccount.getDynamicObject("bank");
                        if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                            Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                            String bankNum = bank.getDynamicObject("bebank").getString("number");
                            this.fillBankDataWhenAccountChange(pkValue, bankNum);
                        } else {
                            this.fillBankDataWhenAccountChange(null,null);
                        }
                    }
                }
            } else if (deliverType.equals("bos_org")) {
                //用内部组织的银行帐号反填开户自银行数据
                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank", new QFilter[]{new QFilter("bankaccountnumber", "=", propValue).and(BankAccountHelper.getNormalBankStatusFilter())});
                // The internal-org deliver is resolved like a linked supplier, but only accounts
                // passing BankAccountHelper's normal-status filter are matched.
                if (EmptyUtil.isNoEmpty(bankAccount)) {
                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                    if(EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))){
                        Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                        String bankNum = bank.getDynamicObject("bebank").getString("number");
                        this.fillBankDataWhenAccountChange(pkValue,bankNum);
                    }else{
                        this.fillBankDataWhenAccountChange(null,null);
                    }
                }
            } else if (deliverType.equals("bos_user")) {
                // For a user deliver, the er_payeer record with this account for this user
                // supplies payerbank. Without such a record or bank, the fields are cleared.
                DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank", new QFilter[]{new QFilter("payeraccount", "=", propValue), new QFilter("payer.id", "=", deliverDO.getPkValue())});
                DynamicObject payerbankInfo = null;
                if(erPayeer != null){
                    payerbankInfo = (DynamicObject)erPayeer.getDynamicObject("payerbank");
                }
                if (payerbankInfo != null && erPayeer != null) {
                    Object pkvalue = erPayeer.getDynamicObject("payerbank").getPkValue();
                    String bankNum = erPayeer.getDynamicObject("payerbank").getString("number");
                    this.fillBankDataWhenAccountChange(pkvalue, bankNum);
                } else {
                    this.fillBankDataWhenAccountChange(null,null);
                }
            } else {
                // Any other deliver type clears the opening bank and its number.
                this.fillBankDataWhenAccountChange(null,null);
            }
        }
    }

    private void setVisible(Object draftBillType){
        if(!EmptyUtil.isNoEmpty(draftBillType)){
            return;
        }
        // accepterbebank is shown only for bank acceptance. acceptername is hidden for bank
        // acceptance and checks and shown otherwise. Nothing changes when no type is set.
        String settlementType = ((DynamicObject) draftBillType).getString("settlementtype");
        this.getView().setVisible(StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()), "accepterbebank");
        this.getView().setVisible(!StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) &&
                !StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue()), "acceptername");
    }

    /**
     * 付款人类型变化事件
     */
    private void payeetypeChange() {
        // A payee type change clears the drawer name, deliver, deliver account and opening-bank
        // fields. updateView refreshes the controls before deliver's mandatory flag is reset.
        this.getModel().setValue("drawername", null);
        this.getModel().setValue("deliver", null);
        this.getModel().setValue("deliveraccountbase", null);
        this.getModel().setValue("deliveraccounttext", null);
        this.getModel().setValue("deliveropenbank", null);
        this.getModel().setValue("deliveropenbanknum", null);
        this.getView().updateView();
        String payeetype = this.getModel().getValue("payeetype").toString();
        // The OTHER payee type makes deliver optional, and every other type makes it mandatory.
        if (StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
            this.getView().<FieldEdit>getControl("deliver").setMustInput(false);
        } else {
            this.getView().<FieldEdit>getControl("deliver").setMustInput(true);
        }
    }

    /**
     * 出票人变化事件
     */
    private void drawernameChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                // Commercial acceptance copies the drawer name into the accepter name, because the
                // drawer is the accepter.
                this.getModel().setValue("acceptername", this.getModel().getValue("drawername"));
            }
            // Drawer account, bank and bank number are cleared first. They are refilled from the
            // deliver's default bank only when the drawer name equals the deliver's name.
            this.getModel().setValue("draweraccountname", null);
            this.getModel().setValue("drawerbank", null);
            this.getModel().setValue("drawerbankno", null);
            DynamicObject deliverDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("deliver");
            String drawername = this.getModel().getValue("drawername").toString();
            if (EmptyUtil.isNoEmpty(deliverDO) && StringUtils.equals(deliverDO.getString("name"), drawername)) {
                String deliverType = deliverDO.getDataEntityType().getName();
                switch (deliverType) {
                    case "bd_supplier":
                    case "bd_customer":
                        // For suppliers and customers, the first entry_bank row flagged
                        // isdefault_bank supplies the account and bank. union_number is read from
                        // a fresh load of that bank record.
                        DynamicObject bank = TmcDataServiceHelper.loadSingle(deliverType, "bankaccount,bank,isdefault_bank", new QFilter[]{new QFilter("id", "=", deliverDO.getPkValue())});
                        if (!EmptyUtil.isEmpty(bank)) {
                            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                            Iterator iterator = entryBank.iterator();
                            while(iterator.hasNext()) {
                                DynamicObject entry = (DynamicObject)iterator.next();
                                if (entry.getBoolean("isdefault_bank")) {
                                    this.getModel().setValue("draweraccountname", entry.getString("bankaccount"));
                                    DynamicObject bankDO = entry.getDynamicObject("bank");
                                    if (!EmptyUtil.isEmpty(bankDO)) {
                                        this.getModel().setValue("drawerbank", bankDO.getPkValue());
                                    }
                                    //设置联行号
                                    if (EmptyUtil.isNoEmpty(bankDO)) {
                                        DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(entry.getDynamicObject("bank").getPkValue(), entry.getDynamicObject("bank").getDataEntityType().getName());
                                        this.getModel().setValue("drawerbankno", bdBebankDO.getString("union_number"));
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    case "bos_user":
                        // For users, the er_payeer record flagged isdefault supplies account and
                        // bank. Other deliver types leave the drawer fields cleared.
                        DynamicObject payeerDO = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank,payeraccount", new QFilter[]{new QFilter("payer.id", "=", deliverDO.getPkValue()), new QFilter("isdefault", "=", "1")});
                        if (EmptyUtil.isNoEmpty(payeerDO)) {
                            this.getModel().setValue("draweraccountname", payeerDO.getString("payeraccount"));
                            DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                            if (!EmptyUtil.isEmpty(payerbankDO)) {
                                this.getModel().setValue("drawerbank", payerbankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue("drawerbankno", bdBebankDO.getString("union_number"));
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * 收款人开户行变化
     */
    private void receiverbankChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // Reloads the selected receiver bank to copy its union_number into receiverbankno. An
            // empty bank leaves the number untouched, and nothing runs without a bill type.
            Object value = this.getModel().getValue("receiverbank");
            if (EmptyUtil.isNoEmpty(value)) {
                DynamicObject receiverbankDO = (DynamicObject) value;
                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(receiverbankDO.getPkValue(), receiverbankDO.getDataEntityType().getName());
                this.getModel().setValue("receiverbankno", bdBebankDO.get("union_number"));
            }
        }
    }

    //出票人账号按钮点击：弹出账户选择列表
    private void draweraccountnameRegisterListener() {
        TextEdit draweraccountname = this.<TextEdit>getControl("draweraccountname");
        // The button opens an account list only when a deliver is set and the drawer name equals
        // the deliver's name. The list follows the deliver's entity type, and the selection
        // returns as draweraccountname through closedCallBack.
        draweraccountname.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                IDataModel model = getModel();
                DynamicObject draftTradeBill = model.getDataEntity();
                DynamicObject deliver = (DynamicObject) draftTradeBill.getDynamicObject("deliver");
                String drawername = model.getValue("drawername").toString();
                if (EmptyUtil.isNoEmpty(deliver)) {
                    // 出票人填在【出票人】字段上的名称
                    if (StringUtils.equals(drawername, deliver.getString("name"))) {
                        // 列表类型(供应商/客户/内部组织/内部核算单元)或名称
                        String receiverEntityType = deliver.getDataEntityType().getName();
                        // 收款人主键Id
                        Object receiverId = deliver.getPkValue();

                        Object innerOrgId = null;
                        // A supplier or customer linked to an internal org is listed by that org's
                        // bank accounts. An unlinked one needs at least one entry_bank row, or a
                        // tip is shown and no list opens.
                        if (StringUtils.equals(receiverEntityType, "bd_supplier") || StringUtils.equals(receiverEntityType, "bd_customer")) {
                            DynamicObject innerOrg = BaseDataHelper.getInternalOrg(deliver);
                            if (innerOrg == null) {
                                QFilter qFilter = new QFilter("id", "=", receiverId);
                                DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                                if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                                    getView().showTipNotification(new CdmBizResource().getTipCsNull());
                                    return;
                                }
                            } else {
                                innerOrgId = innerOrg.getPkValue();
                            }
                        }

                        ListShowParameter lsp = new ListShowParameter();
                        // Suppliers and customers map to their bank-info lists or the internal
                        // org's accounts, organisations to account banks, and users to payee
                        // records.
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

                        if (lsp != null) {
                            // The callback id draweraccountname sends the pick to
                            // draweraccountnameCloseCallBack with isDeliver false.
                            CloseCallBack closeCallBack = new CloseCallBack(ReceivableBillEdit.this, "draweraccountname");
                            lsp.setCloseCallBack(closeCallBack);
                            getView().showForm(lsp);
                        }
                    }
                } else {
                    // 付款人
                    DynamicObject dynamicObject = ReceivableBillEdit.this.getModel().getDataEntity().getDynamicObject("draftbilltype");
                    // With no deliver, a tip asks for one unless the bill type is missing, the
                    // bill is a check, or the payee type is OTHER. No list opens in any of these
                    // cases.
                    if (dynamicObject != null && !StringUtils.equals(dynamicObject.getString("settlementtype"), SettleMentTypeEnum.CHECK.getValue())) {
                        String payeetype = ReceivableBillEdit.this.getModel().getValue("payeetype").toString();
                        if (!StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
                            getView().showTipNotification(new CdmBizResource().getTipDeliverShort());
                            return;
                        }
                    }
                }
            }
        });
    }

    private void deliverAccountBaseRegisterListener() {
        TextEdit deliverAccount = this.<TextEdit>getControl("deliveraccountbase");
        // Uses the same checks as the drawer-account button, but the pick fills the deliver
        // account, opening bank and bank number through the deliveraccountbase callback.
        deliverAccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                IDataModel model = getModel();
                DynamicObject draftTradeBill = model.getDataEntity();
                DynamicObject deliver = (DynamicObject) draftTradeBill.getDynamicObject("deliver");
                String drawername = model.getValue("drawername").toString();
                if (EmptyUtil.isNoEmpty(deliver)) {
                    //出票人填在【出票人】字段上的名称
                    if (StringUtils.equals(drawername, deliver.getString("name"))) {
                        //列表类型(供应商/客户/内部组织/内部核算单元)或名称
                        String receiverEntityType = deliver.getDataEntityType().getName();
                        //收款人主键Id
                        Object receiverId = deliver.getPkValue();

                        Object innerOrgId = null;
                        if (StringUtils.equals(receiverEntityType, "bd_supplier") || StringUtils.equals(receiverEntityType, "bd_customer")) {
                            DynamicObject innerOrg = BaseDataHelper.getInternalOrg(deliver);
                            if (innerOrg == null) {
                                QFilter qFilter = new QFilter("id", "=", receiverId);
                                DynamicObject entryBankDO = TmcDataServiceHelper.loadSingle(receiverEntityType, "entry_bank", qFilter.toArray());
                                if (entryBankDO.getDynamicObjectCollection("entry_bank").size() == 0) {
                                    getView().showTipNotification(new CdmBizResource().getTipCsNull());
                                    return;
                                }
                            } else {
                                innerOrgId = innerOrg.getPkValue();
                            }
                        }

                        ListShowParameter lsp = new ListShowParameter();

                        DynamicObject company = (DynamicObject) draftTradeBill.getDynamicObject("company");
                        // When the bill's company is itself an internal org, a supplier or
                        // customer linked to an internal org is listed by its own bank rows
                        // instead of the org's accounts. draweraccountnameCloseCallBack follows
                        // the same rule when isDeliver is true.
                        boolean isInternalOrg = BaseDataHelper.isInternalOrg(company);

                        switch (receiverEntityType) {
                            case "bd_supplier":
                                if (innerOrgId != null) {
                                   if(isInternalOrg){
                                       // 公司为内部组织时，取供应商银行信息
                                       lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                                   }else {
                                       lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                                    }
                                } else {
                                    lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(receiverId);
                                }
                                break;
                            case "bd_customer":
                                if (innerOrgId != null) {
                                    if(isInternalOrg){
                                        // 公司为内部组织时，取客户银行信息
                                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                                    }else {
                                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(innerOrgId);
                                    }
                                } else {
                                    lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(receiverId);
                                }
                                break;
                            case "bos_org":
                                // An organisation deliver uses getBankAccountShowParameter here,
                                // while the drawer-account button uses the account-banks list.
                                lsp = ListConstructorHelper.getBankAccountShowParameter(receiverId);
                                break;
                            case "bos_user":
                                lsp = ListConstructorHelper.getPayeerInfoShowParameter(receiverId);
                                break;
                            default:
                                break;
                        }

                        if (lsp != null) {
                            // The callback id deliveraccountbase makes closedCallBack call
                            // draweraccountnameCloseCallBack with isDeliver true.
                            CloseCallBack closeCallBack = new CloseCallBack(ReceivableBillEdit.this, "deliveraccountbase");
                            lsp.setCloseCallBack(closeCallBack);
                            getView().showForm(lsp);
                        }

                    }
                } else {
                    //付款人
                    DynamicObject dynamicObject = ReceivableBillEdit.this.getModel().getDataEntity().getDynamicObject("draftbilltype");
                    if (dynamicObject != null && !StringUtils.equals(dynamicObject.getString("settlementtype"), SettleMentTypeEnum.CHECK.getValue())) {
                        String payeetype = ReceivableBillEdit.this.getModel().getValue("payeetype").toString();
                        if (!StringUtils.equals(payeetype, PayeeTypeEnum.OTHER.getValue())) {
                            getView().showTipNotification(new CdmBizResource().getTipDeliverShort());
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * 收款人账号
     */
    private void receiveraccountRegisterListener() {
        TextEdit receiveraccount = this.<TextEdit>getControl("receiveraccount");
        receiveraccount.addButtonClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                DynamicObject company = (DynamicObject) getModel().getDataEntity().getDynamicObject("company");
                ListShowParameter lsp = null;
                String receiver = getModel().getDataEntity().getString("receivername");
                // The picker opens only when the receiver name equals the company name. It lists
                // the company's accounts, restricted to normal or freeze status and excluding
                // virtual accounts. Otherwise the click does nothing.
                if (StringUtils.equals(company.getString("name"), receiver)) {
                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(company.getPkValue());
                    ListFilterParameter lfp = lsp.getListFilterParameter();
                    String[] temp = {"normal","freeze"};
                    lfp.setFilter(new QFilter("acctstatus","in",temp).and(VisibleVirtualAcctHelper.notVirtualAcctQf()));
                    lsp.setListFilterParameter(lfp);
                }
                if (lsp != null) {
                    CloseCallBack closeCallBack = new CloseCallBack(ReceivableBillEdit.this, "receiveraccount");
                    lsp.setCloseCallBack(closeCallBack);
                    getView().showForm(lsp);
                }
            }
        });
    }

    private void drawerRegisterListener() {
        // Skipped on forms without a drawer property. The F7 gets a close callback with id drawer,
        // so the pick is handled by drawerCloseCallBack, which also copies the row's name into
        // drawername.
        if (this.getModel().getProperty("drawer") == null) {
            return;
        }
        BasedataEdit drawer = (BasedataEdit) this.getControl("drawer");
        if (drawer != null) {
            drawer.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                CloseCallBack closeCallBack = new CloseCallBack(this, "drawer");
                showParameter.setCloseCallBack(closeCallBack);
            });
        }
    }

    private void deliverRegisterListener() {
        if (this.getModel().getProperty("deliver") == null) {
            return;
        }
        BasedataEdit deliver = (BasedataEdit) this.getControl("deliver");
        // payeetype is read once, when listeners are registered, and the lambda keeps that value
        // for every later F7 open of deliver.
        String payeetype = this.getModel().getValue("payeetype").toString();
        if(deliver != null){
            deliver.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // For the BOS_ORG payee type, the organisation list is narrowed to fisbankroll = 1
                // and orgFuncId 08 is passed as a custom parameter.
                if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                    // 按资金职能过滤组织
                    QFilter filter = new QFilter("fisbankroll", "=", "1");
                    showParameter.setCustomParam("orgFuncId", "08");
                    List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                    qfilter.add(filter);
                }
                CloseCallBack closeCallBack = new CloseCallBack(this,"deliver");
                showParameter.setCloseCallBack(closeCallBack);
            });
        }
    }

    //公司事件监听
    private void companyRegisterListener() {
        if (this.getModel().getProperty("company") == null) {
            return;
        }
        // The F7 gets a close callback with id company, so the pick goes to companyCloseCallBack
        // for receiver and currency defaults.
        BasedataEdit company = (BasedataEdit) this.getControl("company");
        if (company != null) {
            company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                showParameter.setCloseCallBack(closeCallBack);
            });
        }
    }

    /**
     * 收款人账号:关闭回传事件
     */
    private void receiveraccountCloseCallBack(ListSelectedRow row) {
        // The picked row's number becomes the receiver account. The bank fields are cleared first,
        // so a lookup that finds nothing leaves them empty.
        this.getModel().setValue("receiveraccount", row.getNumber());
        this.getModel().setValue("receiverbankno", null);
        this.getModel().setValue("receiverbank", null);
        // The account-bank record supplies the bank number from its bank's union_number and
        // receiverbank from that bank's bebank.
        DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
        if (!EmptyUtil.isEmpty(accountbanksDO)) {
            DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
            if (!EmptyUtil.isEmpty(bankDO)) {
                this.getModel().setValue("receiverbankno", bankDO.getString("union_number"));
                DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                if (!EmptyUtil.isEmpty(bebankDO)) {
                    this.getModel().setValue("receiverbank", bebankDO.getPkValue());
                }
            }
        }
    }

    /**
     * 出票人账号或者付款人账号:关闭回传事件
     */
    private void draweraccountnameCloseCallBack(ListSelectedRow row, boolean isDeliver) {
        // isDeliver switches the target fields from drawer account, bank and bank number to
        // deliver account, opening bank and its number.
        String account = "draweraccountname";
        String openBank = "drawerbank";
        String bankNum = "drawerbankno";
        if (isDeliver) {
            account = "deliveraccountbase";
            openBank = "deliveropenbank";
            bankNum = "deliveropenbanknum";
        }
        Object entryKey = row.getEntryPrimaryKeyValue();
        // deliver is used without a null check. Both buttons open the list only when a deliver is
        // set.
        DynamicObject deliver = this.getModel().getDataEntity().getDynamicObject("deliver");
        boolean isInternalOrg = false;// 公司是否为内部组织
        DynamicObject innerOrg = null;
        String entityName = deliver.getDataEntityType().getName();

        if ("bd_supplier".equals(entityName) || "bd_customer".equals(entityName)) {
            innerOrg = BaseDataHelper.getInternalOrg(deliver);
            IDataModel model = getModel();
            DynamicObject draftTradeBill = model.getDataEntity();
            // The company's internal-org status is checked only for the deliver callback. For the
            // drawer callback it stays false.
            if (isDeliver) {
                DynamicObject company = (DynamicObject) draftTradeBill.getDynamicObject("company");
                isInternalOrg = BaseDataHelper.isInternalOrg(company);
            }
        }
        // Unlinked supplier or customer: the row's entry key selects the entry_bank row, which
        // supplies account, bank id and union_number.
        if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg == null) {
            DynamicObject bank = TmcDataServiceHelper.loadSingle(deliver.getDataEntityType().getName(),
                    "bankaccount,bank",
                    new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
            if (!EmptyUtil.isEmpty(bank)) {
                DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                if (!EmptyUtil.isEmpty(entryBank)) {
                    Iterator iterator = entryBank.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) iterator.next();
                        if (entry.getPkValue().equals(entryKey)) {
                            this.getModel().setValue(account, entry.getString("bankaccount"));
                            DynamicObject bankDO = entry.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bankDO)) {
                                this.getModel().setValue(openBank, bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue(bankNum, bdBebankDO.getString("union_number"));
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else if ((StringUtils.equals(entityName, "bd_supplier") || StringUtils.equals(entityName, "bd_customer")) && innerOrg != null && isInternalOrg) {
            // A linked supplier or customer with an internal-org company is resolved like an
            // unlinked one. This matches the bank-row list the deliver button opens in that case.
            DynamicObject bank = TmcDataServiceHelper.loadSingle(deliver.getDataEntityType().getName(),
                    "bankaccount,bank",
                    new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
            if (!EmptyUtil.isEmpty(bank)) {
                DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                if (!EmptyUtil.isEmpty(entryBank)) {
                    Iterator iterator = entryBank.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entry = (DynamicObject) iterator.next();
                        if (entry.getPkValue().equals(entryKey)) {
                            this.getModel().setValue(account, entry.getString("bankaccount"));
                            DynamicObject bankDO = entry.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bankDO)) {
                                this.getModel().setValue(openBank, bankDO.getPkValue());
                                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(bankDO.getPkValue(), bankDO.getDataEntityType().getName());
                                if (!EmptyUtil.isEmpty(bdBebankDO)) {
                                    this.getModel().setValue(bankNum, bdBebankDO.getString("union_number"));
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else if (StringUtils.equals(entityName, "bos_user")) {
            // For users, the row number is the account, and the er_payeer record supplies the bank
            // and its union_number.
            this.getModel().setValue(account, row.getNumber());
            DynamicObject payeerDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "er_payeer");
            if (EmptyUtil.isNoEmpty(payeerDO)) {
                DynamicObject payerbankDO = payeerDO.getDynamicObject("payerbank");
                if (!EmptyUtil.isEmpty(payerbankDO)) {
                    this.getModel().setValue(openBank, payerbankDO.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(payerbankDO.getPkValue(), payerbankDO.getDataEntityType().getName());
                    if (!EmptyUtil.isEmpty(bdBebankDO)) {
                        this.getModel().setValue(bankNum, bdBebankDO.getString("union_number"));
                    }
                }
            }
        } else {
            // Everything else is a bd_accountbanks row, including organisations and, for the
            // drawer callback, linked suppliers and customers. Its number is the account, its
            // bank's union_number the bank number, and its bebank the opening bank.
            this.getModel().setValue(account, row.getNumber());
            DynamicObject accountbanksDO = TmcDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bd_accountbanks");
            if (!EmptyUtil.isEmpty(accountbanksDO)) {
                DynamicObject bankDO = accountbanksDO.getDynamicObject("bank");
                if (!EmptyUtil.isEmpty(bankDO)) {
                    this.getModel().setValue(bankNum, bankDO.getString("union_number"));
                    DynamicObject bebankDO = bankDO.getDynamicObject("bebank");
                    if (!EmptyUtil.isEmpty(bebankDO)) {
                        this.getModel().setValue(openBank, bebankDO.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * 出票人:关闭回传事件
     */
    private void drawerCloseCallBack(ListSelectedRow row) {
        // drawername is set before drawer, so the drawer case of propertyChanged sees the new name
        // when there is no drawer record.
        this.getModel().setValue("drawername", row.getName());
        this.getModel().setValue("drawer", row.getPrimaryKeyValue());
    }

    /**
     * 付款人:关闭回传事件
     */
    private void deliverCloseCallBack(ListSelectedRow row) {
        // delivername is set first. The deliver assignment then feeds the deliver case of
        // propertyChanged, which fills the drawer name and default bank data.
        this.getModel().setValue("delivername", row.getName());
        this.getModel().setValue("deliver", row.getPrimaryKeyValue());
    }

    /**
     * 公司:关闭回传事件
     */
    private void companyCloseCallBack(ListSelectedRow row) {
        // Applies the same receiver and currency defaults as afterCreateNewData to the picked
        // company. The company value itself is written before the currency.
        boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean((long) row.getPrimaryKeyValue(), "issecondhandbill");

        if (!isSecondHandBill) {
            this.getModel().setValue("receivername", row.getName());
        }
        this.getModel().setValue("company", row.getPrimaryKeyValue());
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long)row.getPrimaryKeyValue());
        if (!EmptyUtil.isEmpty(baseCurrency)) {
            this.getModel().setValue("currency", baseCurrency.getPkValue());
        }
    }

    /**
     * 出票人开户行变化
     * @param draftbilltype
     */
    private void drawerbankChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // The drawer bank is read from the model after the change, so both branches use the
            // new value.
            DynamicObject drawerbank = (DynamicObject) this.getModel().getValue("drawerbank");
            // Bank acceptance: the drawer bank is the accepter, so its name fills both accepter
            // name fields, and its id, union_number and record fill accepterbank, accepterbankno
            // and accepterbebank. accepterbank is locked.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                this.getView().setEnable(false, "accepterbank");
                if (EmptyUtil.isNoEmpty(drawerbank)) {
                    this.getModel().setValue("acceptername", drawerbank.getString("name"));
                    this.getModel().setValue("accepterbankname", drawerbank.getString("name"));
                    this.getModel().setValue("accepterbank", drawerbank.getPkValue());
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(drawerbank.getPkValue(), drawerbank.getDataEntityType().getName());
                    this.getModel().setValue("accepterbankno", bdBebankDO.getString("union_number"));
                    this.getModel().setValue("accepterbebank", drawerbank);
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                // Commercial acceptance: accepterbank, its name and its number follow the drawer
                // bank and stay editable. The accepter name is not touched here.
                this.getView().setEnable(true, "accepterbank");
                if (EmptyUtil.isNoEmpty(drawerbank)) {
                    this.getModel().setValue("accepterbank", drawerbank.getPkValue());
                    this.getModel().setValue("accepterbankname", drawerbank.getString("name"));
                    DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(drawerbank.getPkValue(), drawerbank.getDataEntityType().getName());
                    this.getModel().setValue("accepterbankno", bdBebankDO.getString("union_number"));
                }
            }
            //查联行号
            Object value = this.getModel().getValue("drawerbank");
            // drawerbankno is refreshed from the bank record's union_number whatever the
            // settlement type, as long as a bill type is set.
            if (EmptyUtil.isNoEmpty(value)) {
                DynamicObject drawerbankDO = (DynamicObject) value;
                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingle(drawerbankDO.getPkValue(), drawerbankDO.getDataEntityType().getName());
                this.getModel().setValue("drawerbankno", bdBebankDO.getString("union_number"));
            }
        }
    }

    /**
     * 付款人变化事件
     */
    private void deliverChange(Object draftbilltype) {
        // The deliver is read from the data entity after the change. A cleared deliver leaves
        // every dependent field as it was.
        DynamicObject deliverDO = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("deliver");
        final DynamicObject draftbilltypeDO = (DynamicObject) this.getModel().getValue("draftbilltype");
        boolean ischeck = false;
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementType = draftbilltypeDO.getString("settlementtype");
            if (EmptyUtil.isNoEmpty(settlementType)) {
                if (StringUtils.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                    ischeck = true;
                }
            }
        }
        if (EmptyUtil.isNoEmpty(deliverDO)) {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            // delivername always follows the deliver. drawername follows too, unless the company's
            // second-hand parameter is on or the bill is a check.
            boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(company.getLong("id"), "issecondhandbill");
            this.getModel().setValue("delivername", deliverDO.getString("name"));
            if (!isSecondHandBill) {
                if(!ischeck){
                    this.getModel().setValue("drawername", deliverDO.getString("name"));
                }
            }

            Object deliverType = this.getModel().getValue("delivertype");
            if (!EmptyUtil.isEmpty(deliverType)) {
                // Suppliers and customers are reloaded to read their entry_bank rows, since the
                // picked reference may not carry them.
                if (deliverType.equals("bd_supplier") || deliverType.equals("bd_customer")) {
                    // 取默认银行信息
                    DynamicObject deliver = TmcDataServiceHelper.loadSingle(deliverDO.getPkValue(), deliverDO.getDataEntityType().getName());
                    DynamicObjectCollection banks = deliver.getDynamicObjectCollection("entry_bank");
                    if (!EmptyUtil.isEmpty(banks)) {
                        boolean hasDefault = false;
                        for (DynamicObject bank : banks) {
                            // Only rows flagged default that also have a bank qualify, and the
                            // first qualifying row wins.
                            if (!bank.getBoolean("isdefault_bank") || bank.getDynamicObject("bank") == null) {
                                continue;
                            }
                            this.getModel().setValue("deliveraccountbase", bank.getString("bankaccount"));
                            // The account assignment runs the deliveraccountbase case first. skip
                            // then drops the deliveropenbank event, so the explicit number
                            // assignment that follows stands.
                            this.skip = true;
                            this.getModel().setValue("deliveropenbank",bank.getDynamicObject("bank").getPkValue());
                            this.getModel().setValue("deliveropenbanknum",bank.getDynamicObject("bank").getString("number"));
                            hasDefault = true;
                            break;
                        }
                        // No qualifying row, or no rows at all, clears the account, opening bank
                        // and number.
                        if (!hasDefault) {
                            this.getModel().setValue("deliveraccountbase",null);
                            this.getModel().setValue("deliveropenbank",null);
                            this.getModel().setValue("deliveropenbanknum",null);
                        }
                    }else{
                        this.getModel().setValue("deliveraccountbase",null);
                        this.getModel().setValue("deliveropenbank",null);
                        this.getModel().setValue("deliveropenbanknum",null);
                    }
                } else if (deliverType.equals("bos_org")) {
                    // Organisation: the first bd_accountbanks row of the organisation in normal
                    // status supplies the account. Its bank's bebank gives the opening bank, and
                    // with no bebank only the account changes.
                    DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks", "bankaccountnumber,bank", new QFilter[]{new QFilter("company", "in", deliverDO.getPkValue()).and(BankAccountHelper.getNormalBankStatusFilter())});
                    if (!EmptyUtil.isEmpty(bankAccts)) {
                        this.getModel().setValue("deliveraccountbase", bankAccts[0].getString("bankaccountnumber"));
                        DynamicObject bank = bankAccts[0].getDynamicObject("bank");
                        if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                            this.skip = true;
                            this.getModel().setValue("deliveropenbank",bank.getDynamicObject("bebank").getPkValue());
                            this.getModel().setValue("deliveropenbanknum",bank.getDynamicObject("bebank").getString("number"));
                        }
                    }else{
                        this.getModel().setValue("deliveraccountbase",null);
                        this.getModel().setValue("deliveropenbank",null);
                        this.getModel().setValue("deliveropenbanknum",null);
                    }
                } else if (deliverType.equals("bos_user")) {
                    DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer","payeraccount,payerbank",
                            new QFilter[]{new QFilter("payer.id", "=", deliverDO.getPkValue()), new QFilter("enable", "=", "1")}, "isdefault desc");
                    // Users: enabled er_payeer records are sorted with the default first. The top
                    // record is used only if it has a payer bank, otherwise the fields are
                    // cleared.
                    if(erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                        this.getModel().setValue("deliveraccountbase", erPayers[0].getString("payeraccount"));
                        this.skip = true;
                        this.getModel().setValue("deliveropenbank",erPayers[0].getDynamicObject("payerbank").getPkValue());
                        this.getModel().setValue("deliveropenbanknum",erPayers[0].getDynamicObject("payerbank").getString("number"));
                    }else{
                        this.getModel().setValue("deliveraccountbase",null);
                        this.getModel().setValue("deliveropenbank",null);
                        this.getModel().setValue("deliveropenbanknum",null);
                    }
                }
            }
        }
    }

    /**
     * 出票人变化事件
     * @param draftbilltype
     */
    private void drawerChange(Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // Commercial acceptance: the accepter name is the drawer record's name, or the typed
            // drawer name when the drawer field is empty.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                Object value = this.getModel().getValue("drawer");
                if (EmptyUtil.isEmpty(value)) {
                    this.getModel().setValue("acceptername", this.getModel().getValue("drawername"));
                } else {
                    DynamicObject drawerDO = (DynamicObject) value;
                    this.getModel().setValue("acceptername", drawerDO.getString("name"));
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                // For a check, the drawer record's id is written into drawerbank, and an empty
                // drawer leaves drawerbank untouched.
                Object value = this.getModel().getValue("drawer");
                if (!EmptyUtil.isEmpty(value)) {
                    DynamicObject drawerDO = (DynamicObject) value;
                    this.getModel().setValue("drawerbank", drawerDO.getPkValue());
                }
            }
        }
    }

    /**
     * 票据结算到期日变化事件
     * @param e
     */
    private void draftbillexpiredateChange(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        Date newValue = (Date)changeSet[0].getNewValue();
        Date oldValue = (Date)changeSet[0].getOldValue();
        // Only edits of an existing expiry date are checked, so the first assignment, with a null
        // old value, passes.
        if (oldValue != null) {
            Date draftBillExpiredate = this.getDraftBillExpireDate();
            Date issuedate = (Date)this.getModel().getDataEntity().getDate("issuedate");
            // The maximum comes from getDraftBillExpireDate. A date after it, or one not after the
            // issue date, is replaced by the maximum with an error. Without a computable maximum
            // no check runs.
            if (draftBillExpiredate != null && newValue != null && newValue.after(draftBillExpiredate)) {
                this.getView().showErrorNotification((new CdmBizResource().getRbDraftBillExpiredateCheck()));
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            } else if (draftBillExpiredate != null && newValue != null && issuedate != null && !newValue.after((Date)issuedate)) {
                this.getView().showErrorNotification(new CdmBizResource().getRbDraftBillExpiredateCheck2());
                this.getModel().setValue("draftbillexpiredate", draftBillExpiredate);
            }
        }
    }

    /**
     * 票据种类变化事件
     * @param e
     */
    private void draftbilltypeChange(PropertyChangedArgs e, Object draftbilltype) {
        if (EmptyUtil.isNoEmpty(draftbilltype)) {
            DynamicObject draftbilltypeDO = (DynamicObject) draftbilltype;
            // The type's default term, counted from the issue date, always replaces the expiry
            // date when it can be computed.
            Date draftBillExpireDate = this.getDraftBillDefaultExpireDate();
            if (draftBillExpireDate != null) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
            }
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            // The settlement type selects one of four receivable bill type constants. An unmatched
            // type leaves billtype unchanged.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.RECEIVABLEBILL_BANK);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.RECEIVABLEBILL_BUSINESS);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.RECEIVABLEBILL_CHECK);
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                this.getModel().setValue("billtype", CdmBizConstant.RECEIVABLEBILL_PROMISSORY);
            }
            // Checks and promissory notes force issplit off and hide it, the same rule
            // registerListener applies.
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())
                    || StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                this.getModel().setValue("issplit", '0');
                this.getView().setVisible(false, "issplit");
            } else {
                this.getView().setVisible(true, "issplit");
            }
            // The type is written back from the change set before updateView refreshes every
            // control.
            this.getModel().setValue("draftbilltype", (DynamicObject) e.getChangeSet()[0].getNewValue());
            this.getView().updateView();
        }
    }

    /**
     * 出票日期变化事件
     */
    private void issuedateChange() {
        Date draftBillExpireDate = this.getDraftBillDefaultExpireDate();
        Date date = (Date)this.getModel().getDataEntity().getDate("draftbillexpiredate");
        // Example with a 6-month default term: an empty expiry, or one later than that default, is
        // replaced, while an earlier expiry is kept. Without a default nothing changes.
        if (date == null && draftBillExpireDate != null || draftBillExpireDate != null && date != null && date.after(draftBillExpireDate)) {
                this.getModel().setValue("draftbillexpiredate", draftBillExpireDate);
        }
    }

    /**
     * 操作成功后按交易类型下推交易单据
     */
    private void transerOperate(OperationResult operationResult,String type) {
        // Pushes only after a successful operation, passing the type as the tradeType option
        // variable of pushtradebill.
        if (operationResult != null && operationResult.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            this.getView().invokeOperation("pushtradebill", option);
        }
    }

    /**
     * 根据票面日期和汇票类型，去获取汇票的到期日期
     */
    private Date getDraftBillExpireDate() {
        DynamicObject draftbilltypeDO = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            // This is the upper bound for manual expiry edits. It adds the type's validitytime, in
            // months or days, to the issue date, and returns null when the type, issue date, term
            // or a supported unit is missing.
            int validitytime = draftbilltypeDO.getInt("validitytime");
            String unit = draftbilltypeDO.getString("unit");
            Date issuedate = (Date)this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && EmptyUtil.isNoEmpty(issuedate) && EmptyUtil.isNoEmpty(validitytime)) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                // When the month step lands on a different day of month than the issue date, the
                // result is passed to DateUtils.getNextDay with minus its own day of month. A
                // result on day 2 gets offset -2.
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && EmptyUtil.isNoEmpty(issuedate) && EmptyUtil.isNoEmpty(validitytime)) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        } else {
            return null;
        }
    }

    private Date getDraftBillDefaultExpireDate() {
        // Same calculation using defaulttime and defaultunit. It prefills the expiry date and does
        // not check the term for emptiness before using it.
        DynamicObject draftbilltypeDO = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("draftbilltype");
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            Date draftbillexpiredate = null;
            int validitytime = draftbilltypeDO.getInt("defaulttime");
            String unit = draftbilltypeDO.getString("defaultunit");
            Date issuedate = (Date)this.getModel().getValue("issuedate");
            if (StringUtils.equals(unit, BillTypeUnitEnum.MONTH.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextMonth(issuedate, validitytime);
                if (draftbillexpiredate.getDate() != issuedate.getDate()) {
                    draftbillexpiredate = DateUtils.getNextDay(draftbillexpiredate, -draftbillexpiredate.getDate());
                }
            } else if (StringUtils.equals(unit, BillTypeUnitEnum.DAY.getValue()) && issuedate != null) {
                draftbillexpiredate = DateUtils.getNextDay(issuedate, validitytime);
            }
            return draftbillexpiredate;
        } else {
            return null;
        }
    }

    /**
     * 弹出背书信息窗口
     */
    private void dialogEndorseInfoWindow(Boolean isEdit) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens cdm_billcheckinendorinfo as a modal dialog. The callback id tells closedCallBack
        // whether a row is added or the current one edited.
        showParameter.setFormId("cdm_billcheckinendorinfo");
        if (isEdit){
            showParameter.setCustomParam("endorsetype",this.getModel().getValue("endorsetype"));
            showParameter.setCustomParam("initiatorname",this.getModel().getValue("initiatorname"));
            showParameter.setCustomParam("opponentname",this.getModel().getValue("opponentname"));
            showParameter.setCustomParam("endorseistransfer",this.getModel().getValue("endorseistransfer"));
            showParameter.setCustomParam("signdate",this.getModel().getValue("signdate"));
            showParameter.setCustomParam("pledgereleasedate",this.getModel().getValue("pledgereleasedate"));
            showParameter.setCloseCallBack(new CloseCallBack(this,"btnendorseedit"));

        }else{
            // Adding passes only the bill's istransfer as the default transfer flag, while editing
            // passes every current endorsement value read from the model.
            showParameter.setCustomParam("endorseistransfer",this.getModel().getValue("istransfer"));

            showParameter.setCloseCallBack(new CloseCallBack(this,"btnendorseadd"));

        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void endorseInfoCloseCallBack(ClosedCallBackEvent closedCallBackEvent,Boolean isEdit){
        // Null return data means nothing is written.
        DynamicObject returnData = (DynamicObject)closedCallBackEvent.getReturnData();
        if(returnData != null){
            // For an add, newentry runs first, so the setValue calls that follow land on the new
            // endorsement row.
            if(!isEdit){
                this.getView().invokeOperation("newentry");
            }
            // The dialog returns the type under endortype, which is stored as endorsetype, and
            // labels are then built for the focused row through the model.
            Object endorseType = returnData.get("endortype");
            Object isTransfer = returnData.get("istransfer");
            this.getModel().setValue("endorsetype",endorseType);
            this.getModel().setValue("initiatorname",returnData.get("initiatorname"));
            this.getModel().setValue("opponentname",returnData.get("opponentname"));
            this.getModel().setValue("endorseistransfer",isTransfer);
            this.getModel().setValue("signdate",returnData.get("signdate"));
            this.getModel().setValue("pledgereleasedate",returnData.get("pledgereleasedate"));
            this.buildEndorseTitleInfo(endorseType, isTransfer, null);
        }
    }

    //背书信息的处理
    private void setEndorseInfo(){
        // Label texts are written straight onto each endorsement row object, not through the
        // model's setValue, so every stored row gets its captions on bind.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("endorseentry");
        for(DynamicObject endorseInfo : entryEntity){
            Object endorseType = endorseInfo.get("endorsetype");
            Object isTransfer = endorseInfo.get("endorseistransfer");
            this.buildEndorseTitleInfo(endorseType, isTransfer, endorseInfo);
        }
    }

    private void buildEndorseTitleInfo(Object endorseType, Object isTransfer,DynamicObject db){
        // Transfer reads yes only for Boolean.TRUE. Null or false reads no.
        String isTransferTitle = ResManager.loadKDString("否", "ReceivableBillEdit_1", "tmc-cdm-formplugin", new Object[0]);
        if (Boolean.TRUE.equals(isTransfer)){
            isTransferTitle =  ResManager.loadKDString("是", "ReceivableBillEdit_2", "tmc-cdm-formplugin", new Object[0]);
        }

        // Transfer, note-discount, acceptance and invoice types share the endorser captions.
        // Pledge and promise have their own. An unknown type leaves an empty initiator caption and
        // the no text in the other captions.
        String initiatorNameTitle = "";
        String opponentNameTitle = ResManager.loadKDString("否", "ReceivableBillEdit_3", "tmc-cdm-formplugin", new Object[0]);
        String signDateTitle = ResManager.loadKDString("否", "ReceivableBillEdit_4", "tmc-cdm-formplugin", new Object[0]);
        String endorseTypeTitle = ResManager.loadKDString("否", "ReceivableBillEdit_5", "tmc-cdm-formplugin", new Object[0]);
        // 背书类型  BillEndorseTypeEnum
        if (BillEndorseTypeEnum.TRANSFER.getValue().equals(endorseType)){
            initiatorNameTitle = ResManager.loadKDString("背书人：", "ReceivableBillEdit_6", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle =  ResManager.loadKDString("被背书人：", "ReceivableBillEdit_7", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle = ResManager.loadKDString("背书日期：", "ReceivableBillEdit_8", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.TRANSFER.getName();
        }
        else if(BillEndorseTypeEnum.NOTEDISCOUNT.getValue().equals(endorseType)){
            initiatorNameTitle =  ResManager.loadKDString("背书人：", "ReceivableBillEdit_6", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle =  ResManager.loadKDString("被背书人：", "ReceivableBillEdit_7", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle =  ResManager.loadKDString("背书日期：", "ReceivableBillEdit_8", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.NOTEDISCOUNT.getName();
        }
        else if(BillEndorseTypeEnum.PLEDGE.getValue().equals(endorseType)){
            initiatorNameTitle =  ResManager.loadKDString("出质人：", "ReceivableBillEdit_9", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle =  ResManager.loadKDString("质权人：", "ReceivableBillEdit_10", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle =  ResManager.loadKDString("出质日期：","ReceivableBillEdit_11", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.PLEDGE.getName();
        }
        else if(BillEndorseTypeEnum.PROMISE.getValue().equals(endorseType)){
            initiatorNameTitle =  ResManager.loadKDString("被保证人：","ReceivableBillEdit_12", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle = ResManager.loadKDString("保证人：","ReceivableBillEdit_13", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle =  ResManager.loadKDString("保证日期：","ReceivableBillEdit_14", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.PROMISE.getName();
        }

        else if(BillEndorseTypeEnum.ACCEPTANCE.getValue().equals(endorseType)){
            initiatorNameTitle =  ResManager.loadKDString("背书人：", "ReceivableBillEdit_6", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle =  ResManager.loadKDString("被背书人：", "ReceivableBillEdit_7", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle =  ResManager.loadKDString("背书日期：", "ReceivableBillEdit_8", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.ACCEPTANCE.getName();
        }
        else if(BillEndorseTypeEnum.INVOICE.getValue().equals(endorseType)){
            initiatorNameTitle =  ResManager.loadKDString("背书人：", "ReceivableBillEdit_6", "tmc-cdm-formplugin", new Object[0]);
            opponentNameTitle =  ResManager.loadKDString("被背书人：", "ReceivableBillEdit_7", "tmc-cdm-formplugin", new Object[0]);
            signDateTitle =  ResManager.loadKDString("背书日期：", "ReceivableBillEdit_8", "tmc-cdm-formplugin", new Object[0]);
            endorseTypeTitle = BillEndorseTypeEnum.INVOICE.getName();
        }

        // A row object gets the labels directly. With no row they go through setValue to the
        // model's current values, as after the dialog closes.
        if(db != null){
            db.set("labelinitiatorname",initiatorNameTitle);
            db.set("labelopponentname",opponentNameTitle);
            db.set("labelsigndate",signDateTitle);
            db.set("labelendorsetype",endorseTypeTitle);
            db.set("labelendorseistransfer",isTransferTitle);
        }else{
            this.getModel().setValue("labelinitiatorname",initiatorNameTitle);
            this.getModel().setValue("labelopponentname",opponentNameTitle);
            this.getModel().setValue("labelsigndate",signDateTitle);
            this.getModel().setValue("labelendorsetype",endorseTypeTitle);
            this.getModel().setValue("labelendorseistransfer",isTransferTitle);
        }
    }

    private void fillBankDataWhenAccountChange(Object pkValue, String bankNum) {
        // skip drops the deliveropenbank event, whose handler would recompute the number from the
        // bank record. The number is set from the argument instead, so two nulls clear both
        // fields.
        this.skip = true;
        this.getModel().setValue("deliveropenbank", pkValue);
        this.getModel().setValue("deliveropenbanknum",bankNum);
    }

    //复制的时候
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //清空复制过来之后清空一些数据
        this.getModel().setValue("ispayinterest", 0);
        // Clears fields tied to the source bill's history on a copy: interest and list flags,
        // equal-bill links, lock and usage amounts, sub-bill original values, identity code,
        // refund flag, endorsement rows and endorser.
        this.getModel().setValue("whitelist", false);
        this.getModel().setValue("blacklist", false);
        this.getModel().setValue("listinformation", null);
        this.getModel().setValue("isequalbill", false);
        this.getModel().setValue("isfromequalspilt", false);
        this.getModel().setValue("euqaldifferetype", null);
        this.getModel().setValue("elccirculatestatus", null);
        this.getModel().setValue("description", null);
        this.getModel().setValue("supperbillid", 0L);
        this.getModel().setValue("billidentitycode", null);
        this.getModel().setValue("equaltradebilltype", null);
        this.getModel().setValue("equaltradebillid",0L);
        this.getModel().setValue("lockedamount",null);
        this.getModel().setValue("usedamount",null);
        this.getModel().setValue("originalsubbillamount",null);
        this.getModel().setValue("originalsubbillrang",null);
        this.getModel().setValue("supperbillamount",null);
        this.getModel().setValue("isrefund",false);
        this.getModel().setValue("endorseentry", null);
        this.getModel().setValue("beendorsor", null);
        // DraftHelper resets the guarantee data on the copied model.
        DraftHelper.resetGuaranteeInfo(this.getModel());
    }

    private void setBillStatus(){
        // Only bill views with a billstatus property are touched.
        IDataEntityProperty property = this.getModel().getProperty("billstatus");
        if (property != null && this.getView() instanceof IBillView) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            logger.info("BillStatus:"+status.toString());
            // In modify mode, a form opened as ADDNEW is switched to edit status, and modifytag is
            // set to done.
            if(status == OperationStatus.ADDNEW){
                IBillView vi = (IBillView) this.getView();
                vi.setBillStatus( BillOperationStatus.EDIT);
                this.getModel().setValue("modifytag","done");
            }
        }
    }

    /**
     * 新单据或手工登记的票据，填充原始子票包范围、原始票面金额、可用金额和票据标识
     */
    private void setOriginalInfo() {
        Object source = this.getModel().getValue("source");
        BigDecimal subBillAmount = (BigDecimal) this.getModel().getValue("amount");
        Object subbillrange = this.getModel().getValue("subbillrange");
        Object draftbillno = this.getModel().getValue("draftbillno");
        long billId = this.getModel().getDataEntity().getLong("id");
        boolean issplit = (boolean) this.getModel().getValue("issplit");
        // Original values are written only for an unsaved bill with id 0 or a hand-registered one.
        // Other bills keep what they have. The available amount starts equal to the current
        // amount.
        if (0L == billId) {
            //增加原始子票包范围
            this.getModel().setValue("originalsubbillrang", subbillrange);
            //增加原始商票金额
            this.getModel().setValue("originalsubbillamount", subBillAmount);
            //增加可用金额
            this.getModel().setValue("availableamount", subBillAmount);
            // 增加标识
            if (issplit) {
                // Splittable bills get the draft number plus the range, so A01 with range 1-10000
                // gives A01-1-10000. With no draft number the code is empty. Non-splittable bills
                // use the draft number alone.
                this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
            } else {
                this.getModel().setValue("billidentitycode", draftbillno);
            }
        } else if (EmptyUtil.isNoEmpty(source) && SourceEnum.HANDREGISTER.getValue().equals(source)) {
            //增加原始子票包范围
            this.getModel().setValue("originalsubbillrang", subbillrange);
            //增加原始商票金额
            this.getModel().setValue("originalsubbillamount", subBillAmount);
            //增加可用金额
            this.getModel().setValue("availableamount", subBillAmount);
            // 增加标识
            if (issplit) {
                // Hand-registered bills that are already saved get the same identity code rule as
                // new bills.
                this.getModel().setValue("billidentitycode", EmptyUtil.isNoEmpty(draftbillno) ? draftbillno + "-" + subbillrange : "");
            } else {
                this.getModel().setValue("billidentitycode", draftbillno);
            }
        }
    }


}
