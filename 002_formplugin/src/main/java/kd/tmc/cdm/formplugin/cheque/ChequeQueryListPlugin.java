/*
 * Drives a cheque list page: bills open read-only in modal dialogs, list filters are adjusted and
 * ordered, and the common filter panel is narrowed by organization and bank. On the first filter
 * init a default org is chosen and written to the page cache. Bank accounts for the selected orgs
 * are then loaded and used to rebuild the bank combo. A search carrying custom filters re-reads
 * the org, account and bank choices, caches them, and reruns the init with the stored args. After
 * a successful "invalid" operation on one row, a cheque with status "0" gets a modal marking form
 * whose close refreshes the list.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description : 票据管理、票据查询 单据列表插件
 */
public class ChequeQueryListPlugin extends AbstractListPlugin{

    /**
     * Callback id checked in confirmCallBack; a Yes answer on a message box with this id re-enters
     * confirmInvalid.
     */
    private String CONFIRM_INVALID = "confirm_invalid";
    /**
     * Org ids picked in the org filter; entries can be Strings (from combo values or the page
     * cache) or Longs (from getAllOrgIdList), so readers convert through toString before
     * Long.valueOf.
     */
    protected List<Object> selectedOrgIdList = new ArrayList<>();
    protected List<Object> selectedAcctIdList = new ArrayList<>();
    /**
     * Ids chosen in the bank filter at the last search; initAccountBanks decides whether they are
     * banks or bank categories.
     */
    protected List<Object> selectedBankIdList = new ArrayList<>();

    /**
     * Bank accounts loaded by initAccountBanks for the selected orgs; initAcctItemsList reads
     * them.
     */
    protected DynamicObject[] accountBanks ;

    /**
     * Args from the latest filterContainerInit, reused by filterContainerSearchClick to rerun the
     * init, so a search must follow at least one init.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Every bill opened from this list is shown as a modal dialog in view status, so it cannot be
     * edited from here.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp=e.getParameter();
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setStatus(OperationStatus.VIEW);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey=evt.getItemKey();
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (itemKey){
            case "bar_invalid":
            default:
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey=evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        switch (itemKey) {
            case "bar_invalid":
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The invalid path goes on only when exactly one row is selected; with zero or several
        // rows a tip is shown and nothing opens.
        if (operationResult != null && operationResult.isSuccess() && StringUtils.equals(opKey, "invalid") ) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            if (rows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单张票据进行作废。", "ChequeQueryListPlugin_0", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            confirmInvalid();
        }else if (operationResult != null && operationResult.isSuccess() && StringUtils.equals(opKey, "cancelinvalid") ) {
            getView().showSuccessNotification(ResManager.loadKDString("反作废成功。", "ChequeQueryListPlugin_3", "tmc-cdm-formplugin", new Object[0]));
            // 刷新列表数据
            BillList billList = (BillList)this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * Rewrites bank filters and sets the default order; the bank combo mixes bank categories and
     * bare banks (see initBankItemsList), so a bank_cate filter value may really be a bank id.
     */
    public void setFilter(SetFilterEvent e){
        List<QFilter> qFilters=e.getQFilters();
        for(QFilter qfilter:qFilters){
            if(StringUtils.equals(qfilter.getProperty(), "bank.bank_cate.id")){
                // If no bd_accountbanks record matches the value as a category id, the value is
                // taken as a bank id and the filter's property is changed in place to bank.id,
                // e.g. a bank without a category listed under its own id.
                DynamicObject acountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{qfilter});
                if(EmptyUtil.isEmpty(acountBankTempDO)){
                    qfilter.__setProperty("bank.id");
                }
            }
        }
        //默认排序
        e.setOrderBy("accountbank,purchdate asc,createtime asc,billno asc");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the CONFIRM_INVALID box re-enters confirmInvalid; other boxes are left to
        // the superclass.
        if (CONFIRM_INVALID.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            confirmInvalid();
        }
    }

    /**
     * Reloads the selected cheque from cdm_cheque_purch by primary key, rather than using list
     * columns, before opening the marking form; it does nothing unless exactly one row is
     * selected.
     */
    protected void confirmInvalid() {
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows != null && rows.size() == 1) {
            ListSelectedRow row = rows.get(0);
            DynamicObject cheque = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cdm_cheque_purch");
            // The status is compared as the string "0", the blank state named in the tip; any
            // other value, null included, stops here with that tip.
            if (!"0".equals(cheque.getString("chequestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只能对空白状态票据进行作废。", "ChequeQueryListPlugin_1", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cdm_cheque_markinvalid");
            // The cheque's primary key travels as the invalidmark custom parameter, and the
            // callback id "invalidmark" is what closedCallBack waits for.
            fsp.setCustomParam("invalidmark", cheque.getPkValue());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "invalidmark"));
            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e){
        super.closedCallBack(e);
        // The list is refreshed however the marking form was closed, so any status change made
        // there shows at once.
        if ("invalidmark".equals(e.getActionId())){
            BillList billList = getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        // Kept so a later custom search can call this method again with the same filter columns.
        initArgs=args;
        //只有值为空才进行查询默认值
        cacheFirstSelectedOrg(args);
        // When nothing is selected, e.g. a search that cleared the org filter, every org in the
        // combo is used instead.
        if(selectedOrgIdList.size()<1){
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }
        // With no org ids at all, the account and bank combos are left untouched.
        if(EmptyUtil.isEmpty(selectedOrgIdList)){
            return;
        }
        initAccountBanks(selectedOrgIdList);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List<ComboItem> acctItems = initAcctItemsList();
            //初始化下拉框的默认值
            if (fieldName.startsWith("org.")) {
                // Each org column defaults to the first selected org id.
                commonFilterColumn.setDefaultValue(selectedOrgIdList.get(0).toString());
            }
            // The bank category column's items are replaced with banks and categories reachable
            // from the selected orgs; initBankItemsList always returns at least one item, so
            // get(0) has a value.
            if(StringUtils.equals("bank.bank_cate.name", fieldName)){
                List<ComboItem> bankItems = initBankItemsList();
                List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
                listcomitem.clear();
                commonFilterColumn.setComboItems(bankItems);
                commonFilterColumn.setDefValue(bankItems.get(0).getValue());
            }
        }

    }

    private List<String> parseStringsList(List<Long> longList) {
        List<String> stringList = new ArrayList<>(longList.size());
        for (Long x : longList) {
            stringList.add(x.toString());
        }
        return stringList;
    }

    /**
     * The isPageOpen flag limits this to the first call per page, so searches keep their own
     * selection. On a default open it takes the login org if it is among the org combo values,
     * else the column's preset default, else the first combo item; otherwise it takes the org.id
     * custom parameter.
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        // 首次打开界面时按照以下规则选择默认值
        // 若默认显示 选中当前登陆组织 的数据
        // 若设定show中的自定义参数 则使用该参数的值 设置为默认值
        // 终上，循环控件确保上述任一场景都可以正确设置默认值
        if (getPageCache().get("isPageOpen") == null) {
            getPageCache().put("isPageOpen", "true");
            String firstOrgId = null;
            if(isDefaultOpen()){
                for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();
                    if (fieldName.startsWith("org.")) {
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        if (orgItems != null && orgItems.size() > 0) {
                            //首选当前登陆组织
                            String loginOrg = String.valueOf((RequestContext.get().getOrgId()));
                            for(int i = 0;i < orgItems.size();i++){
                                ComboItem item = orgItems.get(i);
                                if(item.getValue().equals(loginOrg)){
                                    firstOrgId = loginOrg;
                                    break;
                                }
                            }
                            if(firstOrgId == null){
                                List<Object> defaultVals = commonFilterColumn.getDefaultValues();
                                if (defaultVals != null && defaultVals.size() > 0) {
                                    //如果当前登陆组织没有权限，则取预设默认值
                                    firstOrgId = (String) defaultVals.get(0);
                                } else {
                                    // 若列表前端配置中未设定默认值 则从orgItemsList取第一个
                                    firstOrgId = orgItems.get(0).getValue();
                                }
                            }
                        }
                    }
                }
            }else{
                // When setDefaultFilters is passed, the caller must also pass org.id, since
                // toString is called on it directly.
                firstOrgId = getView().getFormShowParameter().getCustomParam("org.id").toString();

            }
            // The chosen org is both added to the working list and stored under org.id and
            // selectedOrgIdList, so later searches can spot an org change.
            selectedOrgIdList.add(firstOrgId);
            cacheSelectedOrgIdList(selectedOrgIdList);
            getPageCache().put("org.id", firstOrgId);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

        // Only a search with custom filter values changes the cached selections and rebuilds the
        // combos.
        if (filterValues.containsKey("customfilter")) {
            cacheCommonFilter(getPageCache(), args.getSearchClickEvent());
            // Rerunning init reloads accounts and the bank combo for the orgs and banks just
            // chosen.
            filterContainerInit(initArgs);
        }
    }


    /**
     * Collects every non-empty value of each org column's combo as a Long; a non-numeric value
     * would throw NumberFormatException.
     */
    private List<Long> getAllOrgIdList(FilterContainerInitArgs args) {
        List<Long> orgIdList = new ArrayList<>();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("org.")) {
                List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                for(int i = 0;i < orgItems.size();i++){
                    ComboItem item = orgItems.get(i);
                    if(!"".equals(item.getValue())){
                        orgIdList.add(Long.valueOf(item.getValue()));
                    }
                }
            }
        }
        return orgIdList;
    }

    /**
     * Builds one item per loaded account, with the account number as caption and id as value, or a
     * single "不限" item with an empty value when none are loaded.
     */
    protected List<ComboItem> initAcctItemsList(){

        List<ComboItem> acctItems = new ArrayList<>();

        if (accountBanks != null && accountBanks.length > 0) {
            for (int i = 0; i < accountBanks.length; i++) {
                DynamicObject cashAcct = accountBanks[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cashAcct.getString("bankaccountnumber")));
                item.setValue(cashAcct.getString("id"));
                    acctItems.add(item);
            }
        } else {
            acctItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "ChequeQueryListPlugin_2", "tmc-cdm-formplugin", new Object[0])), ""));
        }

        return acctItems;
    }

    /**
     * Loads accounts of the selected orgs, or of every org when none are selected. Each account
     * adds an item for its bank category if it has one, else for its bank. Items already in the
     * list, by ComboItem equality, are skipped.
     */
    protected List<ComboItem> initBankItemsList(){
        List<ComboItem> acctItems = new ArrayList<>();

        String selectProperties = "bank,bank.bank_cate";
        List<QFilter> qfilters = new ArrayList<>();
        if (selectedOrgIdList != null && selectedOrgIdList.size() > 0) {
            // Values are converted through toString because the list can hold Strings or Longs.
            List<Object> selectedOrgLongIdList = selectedOrgIdList.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());

            qfilters.add(new QFilter("org.id", "in", selectedOrgLongIdList));
        }
        // This local array shadows the accountBanks field, which keeps the accounts loaded by
        // initAccountBanks.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]));

        if (accountBanks != null && accountBanks.length > 0) {
            for (int i = 0; i < accountBanks.length; i++) {
                DynamicObject cashAcct = accountBanks[i];
                if(!EmptyUtil.isEmpty(cashAcct.get("bank.bank_cate"))){
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bank.bank_cate.name")));
                    item.setValue(cashAcct.getString("bank.bank_cate.id"));
                    if(!acctItems.contains(item)) {
                        acctItems.add(item);
                    }
                }else{
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(cashAcct.getString("bank.name")));
                    item.setValue(cashAcct.getString("bank.id"));
                    if(!acctItems.contains(item)){
                        acctItems.add(item);
                    }
                }
            }
        } else {
            acctItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "ChequeQueryListPlugin_2", "tmc-cdm-formplugin", new Object[0])), ""));
        }
        return acctItems;
    }

    /**
     * Resets the org and account selections and the cached org.id, then reads each custom filter
     * entry, a map whose FieldName and Value lists give the field and its chosen values. It
     * updates the selections by field prefix and clears the account choice when the org choice
     * differs from the cached one.
     */
    private void cacheCommonFilter(IPageCache pageCache, SearchClickEvent searchClickEvent) {
        if (pageCache == null || searchClickEvent.getFilterValues() == null) {
            return;
        }

        selectedOrgIdList.clear();
        selectedAcctIdList.clear();
        pageCache.remove("org.id");

        Map<String, List<Object>> orgFilter = null;
        Map<String, List<Object>> acctFilter = null;
        Map<String, List<Object>> bankFilter = null;
        List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) searchClickEvent.getFilterValues().get("customfilter");
        if (customfilter != null) {
            for (Map<String, List<Object>> filteritem : customfilter) {
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> item = filteritem.get("Value");
                if (fieldName.startsWith("org")) {
                    orgFilter = filteritem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        String fieldValue = item.get(0).toString();
                        pageCache.put(fieldName , fieldValue);
                        // The working list becomes the filter's own Value list, not a copy.
                        selectedOrgIdList = item;
                    }
                } else if (fieldName.startsWith("accountbank")) {
                    acctFilter = filteritem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        selectedAcctIdList = item;
                    }
                } else if(fieldName.startsWith("bank")){
                    bankFilter = filteritem;
                    if (!item.isEmpty() && !"".equals(item.get(0))) {
                        selectedBankIdList = item;
                    }
                }
            }
            // With no org entry, a previously cached org list counts as an org change, and the
            // cache is then emptied.
            if (orgFilter == null) {
                if (getCachedOrgList() != null) {
                    orgCommonFilterChange(acctFilter);
                }
                cacheSelectedOrgIdList(null);

            } else {
                List<Object> tempList = getCachedOrgList();

                // E.g. cached ["100"] against a new value ["200"]: the account filter is reset to
                // the empty value and selectedAcctIdList is cleared before the new list is cached.
                if (tempList == null || !(tempList.equals(orgFilter.get("Value")))) {
                    orgCommonFilterChange(acctFilter);
                }
                cacheSelectedOrgIdList(orgFilter.get("Value"));
            }
        }
    }

    /**
     * Sets the account filter's value to a single empty string, clearing the account choice in the
     * search event's own map, because accounts picked under the old org may not belong to the new
     * one.
     */
    protected void orgCommonFilterChange(Map<String, List<Object>> acctFilter) {
        if (acctFilter != null) {
            List<Object> acctList = new ArrayList<>();
            acctList.add("");
            acctFilter.put("Value", acctList);
            selectedAcctIdList.clear();
        }
    }

    /**
     * Null, empty and single-space org ids are skipped and the rest parsed as Longs. When banks
     * are selected, one probe load checks whether any account has one of those ids as its bank. If
     * so accounts are filtered by bank.id, otherwise by bank.bank_cate.id, e.g. id 55 is read as a
     * bank only when some account's bank is 55.
     */
    protected void initAccountBanks(List<Object> selectedOrgIdList) {
        String selectProperties = "id,name,number,isbycurrency,defaultcurrency.id,bankaccountnumber,defaultcurrency.name,currency.fbasedataid.*,bank.bank_cate";
        List<QFilter> qfilters = new ArrayList<>();

        List<Long> selectedOrgLongIdList = new ArrayList<>(8);
        for(Object selectedOrgLongId : selectedOrgIdList){
            if(null!=selectedOrgLongId&& !"".equals(selectedOrgLongId.toString())&&!" ".equals(selectedOrgLongId.toString())){
                selectedOrgLongIdList.add(Long.valueOf(selectedOrgLongId.toString()));
            }

        }
        qfilters.add(new QFilter("org.id", "in", selectedOrgLongIdList));
        if(selectedBankIdList!=null&&selectedBankIdList.size()>0) {
            List<Long> selectedBankLongIdList = selectedBankIdList.stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
            //先根据银行id来查询，如果查到了，将银行id作为过滤条件
            DynamicObject acountBankTempDO = TmcDataServiceHelper.loadSingle("bd_accountbanks", selectProperties, new QFilter[]{new QFilter("bank.id", "in", selectedBankLongIdList)});
            if(EmptyUtil.isNoEmpty(acountBankTempDO)){
                qfilters.add(new QFilter("bank.id", "in", selectedBankLongIdList));
            }else{
                //否则认为是银行类别，将银行类别作为过滤条件
                qfilters.add(new QFilter("bank.bank_cate.id", "in", selectedBankLongIdList));
            }
        }

        accountBanks = BusinessDataServiceHelper.load("bd_accountbanks", selectProperties, qfilters.toArray(new QFilter[0]));
    }
    /**
     * Builds a single filter matching records whose id is one of the given account ids.
     */
    protected QFilter[] getAcctFilter(Collection<Object> acctIds) {
        return new QFilter[] { new QFilter("id", "in", acctIds) };
    }

    /**
     * The org list is stored as JSON so getCachedOrgList can compare it with the next search; null
     * stores null, which getCachedOrgList reports as no cached list.
     */
    private void cacheSelectedOrgIdList(List<Object> selectedOrgIdList) {
        if(selectedOrgIdList != null){
            getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        } else {
            getPageCache().put("selectedOrgIdList", null);
        }
    }

    protected List<Object> getCachedOrgList() {
        if (getPageCache().get("selectedOrgIdList") != null) {
            return SerializationUtils.fromJsonString(getPageCache().get("selectedOrgIdList"), List.class);
        }
        return null;
    }

    /**
     * A page opened without the setDefaultFilters custom parameter counts as a default open, which
     * makes cacheFirstSelectedOrg choose the org itself.
     */
    protected boolean isDefaultOpen() {
        FormShowParameter parameters = getView().getFormShowParameter();
        return parameters.getCustomParam("setDefaultFilters") == null;
    }
}
