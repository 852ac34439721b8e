/*
 * Pairs payable bills (cdm_payablebill) with pre-issued electronic bills (cdm_electronic_pay_deal)
 * in two list controls on one form. The form is opened with custom parameters "id", the source
 * bill ids, and "srcbilltype", which names the side those ids belong to. afterCreateNewData copies
 * header values from the first source bill into the model. The list filters then use those values:
 * the source side is matched by id, and the other side by header fields and by the source amounts.
 * refresh reapplies both filters, reloads both sets into the paybills and elebills fields, and
 * writes their totals and counts, which the confirm and create actions check before calling
 * RlatedPreBillHelper.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.RlatedPreBillHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 应付票据关联预出票
 */
public class RelatedPreBillPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /**
     * Source bill ids taken from the "id" custom parameter. The array stays empty when the
     * parameter is absent, and ids[0] is read as the bill whose header fills the model.
     */
    private Long[] ids = new Long[0];
    /**
     * Payable bills last loaded by getPaybills; overwritten on each call, so the actions reload it
     * before use.
     */
    private DynamicObject[] paybills = new DynamicObject[0];
    /**
     * Pre-issued bills last loaded by getElebills; overwritten on each call like paybills.
     */
    private DynamicObject[] elebills = new DynamicObject[0];

    @Override
    public void initialize() {
        super.initialize();
        // The parameter is read here as well as in afterCreateNewData, so ids is already set when
        // registerListener builds the list filters.
        JSONArray billids = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("id");
        if(billids!=null){
            ids = billids.stream().toArray(Long[]::new);
        }
        BillList payableBilllist = this.getControl("billlistap_payablebill");
        payableBilllist.setOrderBy("amount,billno,draftbillno,issuedate");
        BillList electronicpaybill = this.getControl("billlistap_electronic_pay");
        electronicpaybill.setOrderBy("amount,billno,issueticketdate");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        drafttypeRegisterListener();
        this.addItemClickListeners("toolbarap","comfirmrelated","cancelrelated","reletedcreate","refresh","exit","billlistap_payablebill","billlistap_electronic_pay");
        BillList payableBillList = this.getControl("billlistap_payablebill");
        BillList electronicpaybillList = this.getControl("billlistap_electronic_pay");
        // Filters are only set once a data entity exists. srcbilltype picks which list is filtered
        // by the passed ids and which one by matching header values.
        if(getModel().getDataEntity() != null){
            String srcbilltype = (String) getModel().getValue("srcbilltype");
            // With payable bills as the source, the payable list shows the passed ids not yet
            // related, and the electronic list shows candidates that match the header and amounts.
            if ("cdm_payablebill".equals(srcbilltype)) {
                payableBillList.setFilter(getPaybillStateFilter(ids));
                electronicpaybillList.setFilter(getElectronicBillFilter(ids));
            } else {
                payableBillList.setFilter(getPaybillFilter(ids));
                electronicpaybillList.setFilter(getElectronicPayDealFilter(ids));
            }
        }
    }

    private void drafttypeRegisterListener() {
        // The listener is attached only when the model has a draftbilltype property and the
        // control exists.
        if (getModel().getProperty("draftbilltype") != null) {
            BasedataEdit drafttype = (BasedataEdit) this.getControl("draftbilltype");
            if (drafttype != null) {
                drafttype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The F7 lookup offers only bill types with bank settlement and electronic
                    // medium, the same two conditions getPaybillFilter applies through
                    // draftbilltype.
                    QFilter filter = new QFilter("settlementtype", "=", SettleMentTypeEnum.BANK.getValue());
                    // 过滤条件：承兑介质（billmedium）=电子
                    filter.and("billmedium", "=", BillMediumEnum.ELECTRIC.getValue());
                    CloseCallBack closeCallBack = new CloseCallBack(this, "draftbilltype");
                    // 将该过滤条件设置到基础资料F7字段的过滤条件中
                    showParameter.setCloseCallBack(closeCallBack);
                    showParameter.getListFilterParameter().setFilter(filter);
                });
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray billids = (JSONArray) customParams.get("id");
        if(billids!=null){
            ids = billids.stream().toArray(Long[]::new);
        }
        String srcbilltype = (String) customParams.get("srcbilltype");
        // This placeholder is always replaced by the loaded source bill in the branch below.
        DynamicObject bill= new DynamicObject();
        if ("cdm_payablebill".equals(srcbilltype)) {
            // At least one id is required here. The bill is loaded only with the fields listed in
            // getPaybillByid.
            bill = getPaybillByid(ids[0]);
        } else {
            bill = getelebillByid(ids[0]);
        }
        if ("cdm_payablebill".equals(srcbilltype)) {
            DynamicObject draweraccount = bill.getDynamicObject("draweraccount");
            if(EmptyUtil.isNoEmpty(draweraccount)){
                // The drawer account number goes into accountbank because getElectronicBillFilter
                // compares accountbank with issueticketacctext.
                model.setValue("accountbank",draweraccount.get("number"));
            }
            model.setValue("currencyid", bill.getDynamicObject("currency"));
            model.setValue("draftbilltype", bill.get("draftbilltype"));
            // Company and currency are stored as names, since both filter builders compare them
            // against company.name and currency name fields.
            model.setValue("org", bill.getDynamicObject("company").getString("name"));
            model.setValue("currency", bill.getDynamicObject("currency").getString("name"));
            model.setValue("acceptno",bill.get("acceptno"));
            model.setValue("contractno", bill.get("contractno"));
            model.setValue("receiverallname", bill.getString("receivername"));
            model.setValue("drawerorg",bill.getString("drawername"));
            model.setValue("srcbilltype", "cdm_payablebill");
            model.setValue("srcbillid", ids[0]);
            // The create action is hidden because a payable bill already exists on this path.
            view.setVisible(false, "reletedcreate");
        } else {
            // With pre-issued bills as the source, draftbilltype is set from one fixed bill type
            // record loaded by its id.
            QFilter filter = new QFilter("id", "=", 742546335227549696L);
            DynamicObject billType = BusinessDataServiceHelper.loadSingle("cdm_billtype", "id,name,code,settlementtype", new QFilter[]{filter});
            model.setValue("draftbilltype", billType);
            model.setValue("currencyid",bill.getDynamicObject("currency"));
            model.setValue("org", bill.getDynamicObject("company").getString("name"));
            model.setValue("accountbank", bill.getString("issueticketacctext"));
            model.setValue("currency", bill.getDynamicObject("currency").getString("name"));
            model.setValue("contractno", bill.get("tradecontractno"));
            model.setValue("receiverallname", bill.getString("collectionertext"));
            model.setValue("drawerorg",bill.getString("issueticketertext"));
            model.setValue("srcbilltype", "cdm_electronic_pay_deal");
            model.setValue("srcbillid", ids[0]);
        }
        // Runs after the header fields are set, because the filters and totals read them from the
        // model.
        refresh(ids);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only these three keys are handled. Any other registered key, such as cancelrelated or
        // exit, does nothing here.
        switch (key){
            case "comfirmrelated" : {
                // The lists and totals are refreshed only after a successful relation, so the form
                // shows the state left by the helper.
                if(comfirmRelated()){
                    refresh(ids);
                    getView().showSuccessNotification(ResManager.loadKDString("确认关联成功！", "RelatedPreBillPlugin_1", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            }
            case "reletedcreate" : {
                if(reletedCreate()){
                    refresh(ids);
                    getView().showSuccessNotification(ResManager.loadKDString("关联生成成功！", "RelatedPreBillPlugin_3", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            }
            case "refresh" : {
                refresh(ids);
                break;
            }
        }
    }

    /**
     * 确认关联
     */
    private boolean comfirmRelated(){
        IFormView view = getView();
        // Both arrays are reloaded so the helper gets the records that match the current filters,
        // not the ones from the last refresh.
        getPaybills(ids);
        getElebills(ids);
        BigDecimal paybillmoney = (BigDecimal) getModel().getValue("paybillmoney");
        BigDecimal prebillmoney = (BigDecimal) getModel().getValue("prebillmoney");
        // These counts and amounts are the values setTotal last wrote, not counts of the arrays
        // just loaded.
        int paybillnumber = (int) getModel().getValue("paybillnumber");
        int prebillnumber = (int) getModel().getValue("prebillnumber");
        // compareTo ignores scale, so 100.0 and 100.00 count as equal where equals would not.
        if(paybillmoney.compareTo(prebillmoney) != 0){
            view.showTipNotification(ResManager.loadKDString("预出票金额与应付票据金额不符，不能确认关联，请补录应付票据或重新获取预出票数据!", "RelatedPreBillPlugin_4", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        if(paybillnumber != prebillnumber){
            view.showTipNotification(ResManager.loadKDString("预出票张数与应付票据张数不符，不能确认关联，请补录应付票据或重新获取预出票数据!", "RelatedPreBillPlugin_6", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        // When both sides are empty, the totals are 0 and 0 and the counts are 0 and 0, so the
        // checks above pass. This check rejects that case.
        if(paybills.length < 1 || elebills.length < 1){
            view.showTipNotification(ResManager.loadKDString("应付票据或预出票无数据，无法关联!", "RelatedPreBillPlugin_7", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        return RlatedPreBillHelper.comfirmBill(paybills,elebills,view);
    }

    /**
     * 关联生成
     */
    private boolean reletedCreate(){
        IFormView view = getView();
        getPaybills(ids);
        getElebills(ids);
        BigDecimal paybillmoney = (BigDecimal) getModel().getValue("paybillmoney");
        DynamicObject dratbilltype = (DynamicObject) getModel().getValue("draftbilltype");
        if(elebills.length < 1){
            view.showTipNotification(ResManager.loadKDString("没有预出票数据，无法关联生成！", "RelatedPreBillPlugin_9", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        // Creation is allowed only when the displayed payable total is zero, meaning no matching
        // payable bill was found.
        if(paybillmoney.compareTo(new BigDecimal(0)) != 0){
            view.showTipNotification(ResManager.loadKDString("已经存在应付票据，不能再关联生成!", "RelatedPreBillPlugin_10", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        // The selected bill type is passed to the helper together with the pre-issued bills.
        return RlatedPreBillHelper.reletedCreate(elebills,dratbilltype,view);
    }

    /**
     * The parameter shadows the ids field. The filters are rebuilt the same way as in
     * registerListener, so changed header values take effect.
     */
    private void refresh(Long[] ids){
        BillList payableBilllist = this.getControl("billlistap_payablebill");
        String srcbilltype = (String) getModel().getValue("srcbilltype");
        if ("cdm_payablebill".equals(srcbilltype)) {
            payableBilllist.setFilter(getPaybillStateFilter(ids));
        } else {
            payableBilllist.setFilter(getPaybillFilter(ids));
        }
        // The selection is cleared before the reload so rows picked under the old filter do not
        // stay selected.
        payableBilllist.clearSelection();
        payableBilllist.refresh();

        BillList electronicPayBillList = this.getControl("billlistap_electronic_pay");
        if ("cdm_payablebill".equals(srcbilltype)) {
            electronicPayBillList.setFilter(getElectronicBillFilter(ids));
        } else {
            electronicPayBillList.setFilter(getElectronicPayDealFilter(ids));
        }
        electronicPayBillList.clearSelection();
        electronicPayBillList.refresh();

        // These locals shadow the fields, but getPaybills and getElebills also assign the fields,
        // so both hold the same arrays.
        DynamicObject[] paybills = getPaybills(ids);
        DynamicObject[] elebills = getElebills(ids);
        setTotal(paybills,elebills);
    }

    /**
     * Sums "amount" and counts the rows on each side. For example, payable amounts 100 and 50.25
     * give 150.25 with a count of 2. A null or empty array leaves zero for both.
     */
    private void setTotal(DynamicObject[] paybills,DynamicObject[] elebills){
        BigDecimal payBillmoney = BigDecimal.ZERO;
        BigDecimal eleBillmoney = BigDecimal.ZERO;
        int paybillnumber = 0;
        int eleBillnumber = 0;
        if(EmptyUtil.isNoEmpty(paybills)){
            for (DynamicObject paybill : paybills) {
                payBillmoney = payBillmoney.add(paybill.getBigDecimal("amount"));
                paybillnumber++;
            }
        }
        if(EmptyUtil.isNoEmpty(elebills)){
            for(DynamicObject elebill : elebills){
                eleBillmoney = eleBillmoney.add(elebill.getBigDecimal("amount"));
                eleBillnumber++;
            }
        }
        getModel().setValue("paybillmoney",payBillmoney);
        getModel().setValue("prebillmoney",eleBillmoney);
        getModel().setValue("paybillnumber",paybillnumber);
        getModel().setValue("prebillnumber",eleBillnumber);
    }

    private DynamicObject getPaybillByid(Long id){
        // Only the listed fields are loaded, which covers what afterCreateNewData reads on the
        // payable path.
        DynamicObject paybill = BusinessDataServiceHelper.loadSingle(id, "cdm_payablebill", "company,currency,accountbank," +
                "acceptno,contractno,draftbilltype,receiverallname,draweraccount,drawername,draweraccountname,receivername");
        return paybill;
    }

    private DynamicObject getelebillByid(Long id){
        // Only the fields read on the pre-issued path are loaded.
        DynamicObject elebill = BusinessDataServiceHelper.loadSingle(id, "cdm_electronic_pay_deal", "company,currency,issueticketacctext,tradecontractno,drafttype,collectionertext,issueticketertext");
        return elebill;
    }

    /**
     * Uses the same filter as the payable list for the current srcbilltype, so the loaded set
     * matches what the list shows.
     */
    private DynamicObject[] getPaybills(Long[] ids){
        String srcbilltype = (String) getModel().getValue("srcbilltype");
        if ("cdm_payablebill".equals(srcbilltype)) {
            QFilter filter = getPaybillStateFilter(ids);
            paybills = BusinessDataServiceHelper.load("cdm_payablebill","id,amount",new QFilter[]{filter});
        } else {
            QFilter filter = getPaybillFilter(ids);
            paybills = BusinessDataServiceHelper.load("cdm_payablebill","id,amount",new QFilter[]{filter});
        }
        return paybills;
    }

    /**
     * Uses the same filter as the electronic list, keeping the totals in line with the displayed
     * rows.
     */
    private DynamicObject[] getElebills(Long[] ids){
        String srcbilltype = (String) getModel().getValue("srcbilltype");
        if ("cdm_payablebill".equals(srcbilltype)) {
            QFilter filter = getElectronicBillFilter(ids);
            elebills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal","id,amount",new QFilter[]{filter});
        } else {
            QFilter filter = getElectronicPayDealFilter(ids);
            elebills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal","id,amount",new QFilter[]{filter});
        }
        return elebills;
    }

    /**
     * Keeps only the passed payable bills whose isrelatedprebill flag is '0'.
     */
    private QFilter getPaybillStateFilter(Long[] ids) {
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("isrelatedprebill", "=", '0');
        return filter;
    }

    /**
     * The amount condition accepts any of the source amounts, not one candidate per source bill. A
     * one-to-one match is checked only through the totals and counts in comfirmRelated.
     */
    private QFilter getElectronicBillFilter(Long[] ids) {
        //获取应付票据数据的金额
        QFilter idfilter = new QFilter("id", "in", ids);
        // Amounts come from every passed payable bill, whether or not it is already related.
        DynamicObject[] paybills = BusinessDataServiceHelper.load("cdm_payablebill", "id,amount", new QFilter[]{idfilter});
        List<BigDecimal> moneys = new ArrayList<>();
        if(paybills != null && paybills.length > 0){
            for (DynamicObject paybill : paybills) {
                moneys.add(paybill.getBigDecimal("amount"));
            }
        }
        String org = (String) getModel().getValue("org");
        String accountBank = (String) getModel().getValue("accountbank");
        String currency = (String) getModel().getValue("currency");
        String batchno = (String) getModel().getValue("batchno");
        String drawerorg = (String) getModel().getValue("drawerorg");
        String receiverallname = (String) getModel().getValue("receiverallname");
        String contractno = (String) getModel().getValue("contractno");
        // Matches audited (status C) pre-issued bills whose text fields equal the header values in
        // the model. A blank header value takes part in the match as it is.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter = filter.and("currencytext", "=", currency);
        //根据公司过滤
        filter = filter.and("company.name", "=", org);
        //根据是新产生的预出票过滤
        filter = filter.and("sourceid", "=", 0L);
        //根据支付渠道类型过滤
        filter = filter.and("connchannel.type_code", "=", "105");
        //根据票据类型过滤
        filter = filter.and("drafttype", "=", "AC01");
        //根据开票人户名过滤
        filter = filter.and("issueticketertext", "=", drawerorg);
        //根据开票人账户过滤
        filter = filter.and("issueticketacctext", "=", accountBank);
        //根据收款人户名过滤
        filter = filter.and("collectionertext", "=", receiverallname);
        //过滤预出票的金额
        filter = filter.and("amount", "in", moneys.toArray(new BigDecimal[0]));
        //根据合同号过滤
        if(EmptyUtil.isNoEmpty(contractno)){
            // The contract number is added only when the header has one, so an empty contract does
            // not narrow the search.
            filter = filter.and("tradecontractno", "=", contractno);
        }
        return filter;
    }

    /**
     * Pre-issued source bills are shown only while their sourceid is still 0.
     */
    private QFilter getElectronicPayDealFilter(Long[] ids) {
        QFilter filter = new QFilter("id", "in", ids);
        filter = filter.and("sourceid", "=", 0L);
        return filter;
    }

    /**
     * Mirror of getElectronicBillFilter for the pre-issued source path: amounts come from the
     * passed pre-issued bills, and candidate payable bills must match the header fields.
     */
    private QFilter getPaybillFilter(Long[] ids){
        //获取预出票数据的金额
        QFilter idfilter = new QFilter("id", "in", ids);
        // Every passed pre-issued bill contributes an amount, regardless of its sourceid.
        DynamicObject[] elebills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,amount", new QFilter[]{idfilter});
        List<BigDecimal> moneys = new ArrayList<>();
        if(elebills != null && elebills.length > 0){
            for (DynamicObject elebill : elebills) {
                moneys.add(elebill.getBigDecimal("amount"));
            }
        }

        String org = (String) getModel().getValue("org");
        String currency = (String) getModel().getValue("currency");
        String drawerOrg = (String) getModel().getValue("drawerorg");
        String accountBank = (String) getModel().getValue("accountbank");
        String receiverAllName = (String) getModel().getValue("receiverallname");
        // Conditions on the drawer account's bank category and on the bill type narrow the
        // candidates before the name, account, company and currency matches.
        QFilter filter = new QFilter("draweraccount.bank.bank_cate.type_code", "=", "105");
        //根据结算类型是银行结算类型过滤
        filter = filter.and("draftbilltype.settlementtype", "=", SettleMentTypeEnum.BANK.getValue());
        //根据承兑介质是电子承兑过滤
        filter = filter.and("draftbilltype.billmedium", "=", BillMediumEnum.ELECTRIC.getValue());
        //根据开票人户名过滤
        filter = filter.and("drawername", "=", drawerOrg);
        //根据开票人账户过滤
        filter = filter.and("draweraccount.number", "=", accountBank);
        //根据收款人户名过滤
        filter = filter.and("receivername", "=", receiverAllName);
        //根据公司过滤
        filter = filter.and("company.name", "=", org);
        //根据币种过滤
        filter = filter.and("currency.name", "=", currency);
        //根据金额过滤
        filter = filter.and("amount", "in", moneys.toArray(new BigDecimal[0]));
        //根据单据状态过滤
        filter = filter.and("billstatus", "=", 'C');
        //根据直连交易状态不是处理成功过滤
        filter = filter.and("draftbilltranstatus","!=", DraftTranStatusEnum.SUCCESS.getValue());
        //根据未关联预出票过滤
        filter = filter.and("relatedelcbillid","=",0);

        // The result also excludes bills whose direct-link status is success and bills that
        // already have a related pre-issued bill id.
        return filter;
    }
}
