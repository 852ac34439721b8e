/*
 * Filters a draft bill selection list so the user sees receivable drafts, payable drafts, or both,
 * with tabs and a radio group kept in step. The "source" custom parameter hides tabs in initialize
 * and forces the payable tab in setFilter. setFilter adds the filter for the first query, and
 * propertyChanged rebuilds the filter and refreshes the list when a string field changes. Payable
 * drafts only show when their transfer status is success. Row clicks total the selected amounts by
 * type, and OK is cancelled when a selected payable draft is already on a paid payment bill with a
 * nonzero actual paid amount.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayAndReceiveF7ListFilter extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(PayAndReceiveF7ListFilter.class);
	private static final String RADIOGROUP = "radiogroup";
	private static final String RADIO_ALL = "all";
	/**
	 * The radio values are the receive/pay type values themselves, so the radio value and a
	 * draft's rptype hold the same codes.
	 */
	private static final String RADIO_RECEIVEBILL = ReceivePayTypeEnum.RECEIVEBILL.getValue();
	private static final String RADIO_PAYBILL = ReceivePayTypeEnum.PAYBILL.getValue();
	private static final String TABAP = "tabap";
	private static final String TABAP_ALL = "tabap_all";
	private static final String TABAP_RECEIVEBILL = "tabap_receivebill";
	private static final String TABAP_PAYBILL = "tabap_paybill";
	private static final String BTNOK = "btnok";
	@Override
	public void initialize(){
		super.initialize();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String source = (String) showParameter.getCustomParam("source");
		// "rec" leaves only the receivable tab and "pay" leaves only the payable tab; a null or
		// any other source keeps all three tabs, since equals is called on the literal.
		if("rec".equals(source)){
			this.getView().setVisible(false,TABAP_ALL);
			this.getView().setVisible(false,TABAP_PAYBILL);
		}else if("pay".equals(source)){
			this.getView().setVisible(false,TABAP_ALL);
			this.getView().setVisible(false,TABAP_RECEIVEBILL);
		}

	}
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String [] {RADIOGROUP,BTNOK});
		// Registered here so that switching tabs rewrites the radio value that setFilter and
		// propertyChanged read.
		tabChange();
		BillList billList = (BillList)this.getControl("billlistap");
		billList.addListRowClickListener(this);
	}
	/**
	 * tab页切换对应的选择框也进行对应的切换
	 */
	private void tabChange(){
		Tab tab = (Tab)this.getControl(TABAP);
		tab.addTabSelectListener((TabSelectEvent  tabSelectEvent) -> {
			String tabKey = tabSelectEvent.getTabKey();
			// Any tab other than the payable or receivable one, including the all tab, maps to the
			// all value.
			if(TABAP_PAYBILL.equals(tabKey)){
				this.getModel().setValue(RADIOGROUP, RADIO_PAYBILL);
			}else if(TABAP_RECEIVEBILL.equals(tabKey)){
				this.getModel().setValue(RADIOGROUP, RADIO_RECEIVEBILL);
			}else{
				this.getModel().setValue(RADIOGROUP, RADIO_ALL);
			}
		});
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		String selectedRadioVale = (String) this.getModel().getValue(RADIOGROUP);
		//如果是空就默认设置为应收票据
		if (StringUtils.isBlank(selectedRadioVale)) {
			Tab tab = (Tab) this.getControl(TABAP);
			tab.activeTab(TABAP_RECEIVEBILL);
			this.getModel().setValue(RADIOGROUP, RADIO_RECEIVEBILL);
			selectedRadioVale = (String) this.getModel().getValue(RADIOGROUP);
		}
		//如果来源为付款，则默认设置应付票据tab页
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String source = (String) showParameter.getCustomParam("source");
		// This runs on every setFilter call, so in a pay-sourced view the payable choice overrides
		// any radio value chosen before.
		if("pay".equals(source)){
			Tab tab = (Tab) this.getControl(TABAP);
			tab.activeTab(TABAP_PAYBILL);
			this.getModel().setValue(RADIOGROUP, RADIO_PAYBILL);
			selectedRadioVale = (String) this.getModel().getValue(RADIOGROUP);
		}

		// After the defaults above the value is not blank; a value matching none of the three
		// branches adds no filter. For "all" the filter reads: rptype is receivable OR (rptype is
		// payable AND transfer status is success).
		if (selectedRadioVale.equals(RADIO_ALL)) {
			QFilter filter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue())
					.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
			filter.or(payBillFilter);
			
			e.getQFilters().add(filter);
		} else if (selectedRadioVale.equals(RADIO_RECEIVEBILL)) {
			QFilter filter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
			e.getQFilters().add(filter);
		} else if (selectedRadioVale.equals(RADIO_PAYBILL)) {
			QFilter filter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue())
					.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
			e.getQFilters().add(filter);
		}
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts to any changed field whose current value is a String, not only the radio group;
		// values of other types fail the check, and strings that match no radio value leave the
		// list as it is.
		String fieldKey = e.getProperty().getName();
		Object fieldKeyObj= this.getModel().getValue(fieldKey);
		if(fieldKeyObj instanceof String){
			String selectedRadioVale = (String)fieldKeyObj;
	
			BillList billList = (BillList)this.getControl("billlistap");
			// A fresh FilterParameter replaces the list's previous one, so each branch sets the
			// complete condition before refresh reloads the rows.
			FilterParameter filterParameter = new FilterParameter();
			if(selectedRadioVale.equals(RADIO_ALL)){
				QFilter filter = new QFilter("rptype","=",ReceivePayTypeEnum.RECEIVEBILL.getValue());
				filter.or(new QFilter("rptype","=",ReceivePayTypeEnum.PAYBILL.getValue())
						.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue())));
					filterParameter.setFilter(filter);
					billList.setFilterParameter(filterParameter);
					billList.refresh();
			}else if(selectedRadioVale.equals(RADIO_RECEIVEBILL)){
					QFilter filter = new QFilter("rptype","=",ReceivePayTypeEnum.RECEIVEBILL.getValue());
					filterParameter.setFilter(filter);
					billList.setFilterParameter(filterParameter);
					billList.refresh();
			}else if(selectedRadioVale.equals(RADIO_PAYBILL)){
					QFilter filter = new QFilter("rptype","=",ReceivePayTypeEnum.PAYBILL.getValue())
							.and(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
					filterParameter.setFilter(filter);
					billList.setFilterParameter(filterParameter);
					billList.refresh();
			}
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt ) {
		super.listRowClick(evt);
		// Reads every currently selected row, so the totals are rebuilt from zero on each click
		// rather than added to the previous figures.
		List<Object> tSelectedPkIds = evt.getListSelectedRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
		DynamicObjectCollection tSelectedDrafts = QueryServiceHelper.query("cdm_draftbillf7",
				String.join(",", "id", "rptype", "currency","amount"),
				new QFilter[] {new QFilter("id", "in", tSelectedPkIds)});
		BigDecimal receiveamount = BigDecimal.ZERO;
		BigDecimal payamount = BigDecimal.ZERO;
		// Any rptype other than receivable counts toward payamount. The currency is set once per
		// row, so the last queried row's currency is kept; with no rows the currency is left as it
		// was and all three amounts become zero. Example: receivable 100 and payable 50 give
		// receiveamount 100, payamount 50, totalamount 150.
		for (DynamicObject tSelectedDraft : tSelectedDrafts) {
			if(ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(tSelectedDraft.getString("rptype"))){
				receiveamount =receiveamount.add(tSelectedDraft.getBigDecimal("amount"));
			}else{
				payamount =payamount.add(tSelectedDraft.getBigDecimal("amount"));
			}
			this.getModel().setValue("currency",tSelectedDraft.getLong("currency"));
		}
		this.getModel().setValue("receiveamount",receiveamount);
		this.getModel().setValue("payamount",payamount);
		this.getModel().setValue("totalamount",receiveamount.add(payamount));
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			String key = ((Button) source).getKey();
			if (BTNOK.equals(key)) {
				// Only payable drafts are collected here; receivable drafts in the selection are
				// never checked against payment bills.
				Set<Long> set = new HashSet<>();
				ListSelectedRowCollection selectedRows = getSelectedRows();
				List<Object> tSelectedPkIds = selectedRows.stream()
						.map(ListSelectedRow::getPrimaryKeyValue)
						.collect(Collectors.toList());
				DynamicObjectCollection tSelectedDrafts = QueryServiceHelper.query("cdm_draftbillf7",
						String.join(",", "id", "rptype", 
								"currency", "amount"),
						new QFilter[] {new QFilter("id", "in", tSelectedPkIds)});
				for (DynamicObject tSelectedDraft : tSelectedDrafts) {
					if(ReceivePayTypeEnum.PAYBILL.getValue().equals(tSelectedDraft.getString("rptype"))){
						Long id = tSelectedDraft.getLong("id");
						set.add(id);
					}
				}
				//判断应付票据是否已被有付款金额的付款单关联
				Set<String> errorBillNo = draftIsQuoteCas(set);
				// An empty result lets the click go on; otherwise the set's draft numbers are
				// formatted into the message and the OK action is cancelled.
				if(EmptyUtil.isNoEmpty(errorBillNo)) {
					String msg = String.format(ResManager.loadKDString("应付票据已关联付款单不允许再次关联,请重新选择,结算号为:%s", "PayAndReceiveF7ListFilter_1", "tmc-cdm-formplugin", new Object[0]),errorBillNo);
					evt.setCancel(true);
					this.getView().showTipNotification(msg);
				}
			}
		}
	}

	/**
	 * Returns the draft numbers of the given drafts that sit on a cas_paybill whose status is paid
	 * and whose actual paid amount is nonzero. Null or empty input returns an empty set at once.
	 * Any exception is logged and the numbers gathered so far are returned, so a failed lookup
	 * does not block OK.
	 */
	private Set<String> draftIsQuoteCas(Set<Long> draftIds) {
		Set<String> draftbillnoSet = new HashSet<>();
		try {
			if(null == draftIds || draftIds.size()==0){
				return draftbillnoSet;
			}
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			// 应付票据查询条件
			QFilter billIdFilter = new QFilter("draftbill.fbasedataid", "in", draftIds);
			Object id = formShowParameter.getCustomParam("paymentbillid");
			//过滤正在编辑的付款单
			if(EmptyUtil.isNoEmpty(id)){
				// Leaves out the payment bill named by the paymentbillid parameter, so drafts
				// already linked to the bill being edited are not reported against it.
				billIdFilter.and("id", "!=", id);
			}
			//付款单
			DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill.fbasedataid,actpayamt,billstatus", 
					new QFilter[] { billIdFilter});
			if (null != payObjs && payObjs.length > 0) {
				// Sums the actual paid amounts of paid bills, with a missing amount counted as
				// zero; a zero total skips the per-bill scan.
				BigDecimal sum = Arrays.stream(payObjs).filter(payBill -> StringUtils.equals(payBill.getString("billstatus"), BillStatusEnum.PAY.getValue()))
										.map(payBill -> EmptyUtil.isNoEmpty(payBill.get("actpayamt"))
										? payBill.getBigDecimal("actpayamt")
										: BigDecimal.ZERO)
										.reduce(BigDecimal.ZERO, BigDecimal::add);
				//如果还有付款金额，不允许再次关联
				if(BigDecimal.ZERO.compareTo(sum) != 0) {
					for (DynamicObject payObj : payObjs) {
						// Each bill is checked on its own: it must be paid and carry a nonzero
						// actual paid amount to have its drafts reported.
						if (!StringUtils.equals(payObj.getString("billstatus"), BillStatusEnum.PAY.getValue())
								|| !EmptyUtil.isNoEmpty(payObj.get("actpayamt"))
								|| BigDecimal.ZERO.compareTo(payObj.getBigDecimal("actpayamt")) == 0) {
							continue;
						}
						DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
						// A bill can hold several drafts; only those in draftIds are reported.
						// Example: a bill holding drafts A and B, with only A selected, reports
						// A's number alone.
						for (DynamicObject draftbill : draftbillColl) {
							DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
							if (fbasedataid != null && draftIds.contains(fbasedataid.getLong("id"))) {
								String draftbillno = fbasedataid.getString("draftbillno");
								draftbillnoSet.add(draftbillno);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("draftIsQuoteCas has error:", e);
			return draftbillnoSet;
		}
		return draftbillnoSet;
	}

}
