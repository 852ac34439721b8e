/*
 * Drives the edit form of a draft trade bill and keeps its grids consistent as the user picks
 * drafts and changes trade type, dates, rates and counterparties. The grids are the selected
 * drafts (entrys), split sub-bills (subentrys), discount details (discountentry), deposit
 * deductions (depositentry) and the related pay bill (paybillentry). Setup happens in
 * registerListener and afterBindData, per-field reactions in propertyChanged, checks and
 * follow-ups in beforeDoOperation and afterDoOperation, and pop-up results in closedCallBack and
 * confirmCallBack. Most reactions funnel into shared helpers that sum amounts, compute interest
 * per row or for the whole header, and rebuild grids with TableValueSetter. The instance flag
 * skipPropChange makes propertyChanged ignore the change event raised by a helper's own model
 * write. The page cache key selectedDraft carries draft ids between requests for the draft picker
 * filter.
 */
package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import java.util.Collections;
import java.util.Comparator;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import java.math.RoundingMode;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.PayerHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.util.DateUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import java.math.BigInteger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.bos.dataentity.Tuple;
import kd.bos.form.field.DecimalEdit;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import java.util.StringJoiner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.bos.orm.query.QCP;
import kd.bos.db.DB;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Raw and unchecked warnings are silenced because grid collections and service results are cast
 * from untyped platform returns, such as the Map casts of remote service results and the List
 * parsed from the page cache.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TradeBillTplEdit extends AbstractTmcBillEdit {
	// Several handlers log intermediate values at info level, including changed values, service
	// parameters and service results, which helps trace a calculation after the fact.
	private static Log logger = LogFactory.getLog(kd.tmc.cdm.formplugin.tradebill.TradeBillTplEdit.class);
	private static final String CACHE_COMPANY = "company";
	// Turns a percentage field into a fraction. A rate of 3.65 times 0.01 gives 0.0365, and an
	// agreed ratio of 40 gives 0.40 in the same way.
	private static final BigDecimal PERCENT = new BigDecimal("0.01");
	// Smallest amount accepted by the billamt branch. It is also the amount written into each
	// draft row when an equal split is chosen, so every row starts at 0.01.
	private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
	private static final int PRESION = 10;
	// Gates beforeDoOperation. A confirm callback sets it to false just before it re-invokes
	// submit, save or selectdraft, so the re-invoked operation runs without repeating the checks
	// and prompts that led to the confirmation.
	private boolean confirm = true;
	// Page-cache key names. The tradetype branch of propertyChanged writes "company", "bizdate",
	// "draftType" and "tradetypeCache" under these same literal strings rather than through the
	// constants.
	private static final String CACHE_TRADETYPE = "tradeType";
	private static final String CACHE_BIZDATE = "bizdate";
	private static final String CACHE_DRAFTTYPE = "draftType";
	private static final String TRADETYPECACHE = "tradetypeCache";
	// Operations after which afterDoOperation refreshes the page. Save and submit only update the
	// view in place; every other listed key re-runs the refresh operation so the form reloads from
	// storage.
	private static final String[] needUpdateOpKeyArr = {"save", "submit", "submitele", "drawbillsave", "canceldrawbill", "audit", "unaudit"};
	// On a discount bill, a change to any of these fields makes updateBankInterest zero the
	// bank-paid and own interest totals and each discount row's bank interest, because these
	// inputs feed the interest. A change to "tradetype" or "poundage" is not in the list and
	// leaves those figures alone.
	private static final List<String> updateBankInterestPayKeyList = Arrays.asList("rate", "interestday", "discount_days", "agreerate", "bizdate", "rptype", "drafttype", "draftbill", "dis_days");

	// Trade types (pay-off, pay-interest, refund) for which closedCallBack rejects drafts already
	// linked to a pay bill that is not yet paid, unless the receive/pay type is receivebill.
	private static final List<String> payBillTradeKeyList = Arrays.asList(DraftTradeTypeEnum.PAYOFF.getValue(),DraftTradeTypeEnum.PAYINTEREST.getValue(),DraftTradeTypeEnum.REFUND.getValue());
	// Set by the bank picker callback after it has already written "bank" from the chosen bank
	// row. The bankacct branch of propertyChanged then skips its own bank lookup once and clears
	// the flag. Being static, the value belongs to the class and is seen by every instance in the
	// same JVM.
	private static boolean isSetbank = false;
    // When true, the next propertyChanged call returns right after super and clears the flag.
    // Helpers set it just before a model write whose change event must not trigger the usual
    // reaction, for example when an invalid value is reverted and must not be validated again.
    private boolean skipPropChange;

	// Runs when the form registers its listeners, before data is bound. The three account text
	// fields get button-click listeners that route through click to showBankInfo, and the F7
	// pickers get their filters. Pledge field visibility is set, and discount bills get the
	// credit-limit picker hook and the default payer-of-interest type. Finally it defaults rptype,
	// defaults bizfinishdate to bizdate and decides whether deducttype is required.
	public void registerListener(EventObject e) {
        super.registerListener(e);
        ((TextEdit) (Object) getView().getControl("bankacct")).addButtonClickListener(this);
        ((TextEdit) (Object) getView().getControl("pledgeeaccount")).addButtonClickListener(this);
        ((TextEdit) (Object) getView().getControl("payinterbankaccount")).addButtonClickListener(this);

        addBeendorRegisterListener();
        addPledgeRegisterListener();
        addDiscountPayerRegisterListener();
        addDepositAccountListener();
        fillVisibleAndDataForPledge();
		// Only discount bills use the credit-limit picker and the agreed payer-of-interest type,
		// so both are wired for that trade type alone.
		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(this.getModel().getValue("tradetype"))){
			creditlimitClick();
			setPayInterestorVisible();
		}
        setrpty();
		// An empty business finish date starts out equal to the business date. The bizdate branch
		// of propertyChanged keeps the two in step afterwards.
		if (null == this.getModel().getValue("bizfinishdate")){
			this.getModel().setValue("bizfinishdate", this.getModel().getValue("bizdate"));
		}
		sePayOffMustInput();
    }


	// The deduction type is required only on pay-off bills. Every other trade type clears the
	// required mark, so switching away from pay-off lifts the requirement again.
	private void sePayOffMustInput() {
		ComboEdit deductTypeStr=(ComboEdit) getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(this.getModel().getValue("tradetype"))){
			deductTypeStr.setMustInput(true);
		}else{
			deductTypeStr.setMustInput(false);
		}
	}

	/**
	 * 按单据币别过滤保证金账户的F7选择范围
	 */
	private void addDepositAccountListener() {
		// The lambda reads the currency each time the picker opens, so the deposit-account list
		// follows the bill's current currency. With no currency the list stays unfiltered, and the
		// null check skips wiring when the form has no such control.
		BasedataEdit depositAccount = (BasedataEdit)getControl("depositaccount");
		if (Objects.nonNull(depositAccount)) {
			depositAccount.addBeforeF7SelectListener(evt -> {
				ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
				DynamicObject currency = (DynamicObject)getModel().getValue("currency");
				if (Objects.nonNull(currency)) {
					parameter.getListFilterParameter().setFilter(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
				}
			});
		}
	}

	// Applies to pledge bills only. The pledgee type decides which pair of inputs is shown:
	// "other" shows a free-text name and account, "bd_finorginfo" shows the base-data pledgee with
	// a free-text account, and any other type shows the base-data pledgee with the account picker.
	private void fillVisibleAndDataForPledge(){
		if ("pledge".equals(this.getModel().getValue("tradetype"))) {
			Object pledgeType = this.getModel().getValue("pledgeetype");
			if ("other".equals(pledgeType)) {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccount", "pledgeebase"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeeaccounttext", "pledgeetext"});
			} else if ("bd_finorginfo".equals(pledgeType)) {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccount", "pledgeetext"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeebase", "pledgeeaccounttext"});
			} else {
				this.getView().setVisible(Boolean.valueOf(false), new String[]{"pledgeeaccounttext", "pledgeetext"});
				this.getView().setVisible(Boolean.valueOf(true), new String[]{"pledgeeaccount", "pledgeebase"});
			}
		}
		// A pledge bill with no pledgee base type defaults to "bd_finorginfo". This runs after the
		// visibility block, so the fields shown above follow pledgeetype, not this default.
		if ("pledge".equals(this.getModel().getValue("tradetype")) && EmptyUtil.isEmpty(this.getModel().getValue("pledgeetypebase"))) {
			this.getModel().setValue("pledgeetypebase", "bd_finorginfo");
		}
	}

	// Only defers to the base class; new-bill defaults come from afterBindData and
	// registerListener.
	public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


	// Runs after data is bound, for new and loaded bills alike. It enriches each selected-draft
	// row from a fresh cdm_draftbillf7 query, derives discount days from the latest expiry and
	// caches the selected draft ids. It then sets visibility, locks, and split or discount rows
	// according to trade type, status and source.
	public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A caller that opens this form with the custom parameter tradeType set to pay-off locks
        // the trade type, so the bill cannot be switched away from pay-off.
        String tradeType = (String)fsp.getCustomParam("tradeType");
        if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"tradetype"});
        }
        // Repeats the rule in sePayOffMustInput, but reads tradetype from the full data entity
        // after binding.
        String tradetypeStr = this.getModel().getDataEntity(true).getString("tradetype");
        ComboEdit deductTypeStr=(ComboEdit) getView().getControl("deducttype");
        if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradetypeStr)){
            deductTypeStr.setMustInput(true);
        }else{
            deductTypeStr.setMustInput(false);
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        int size = entrys.size();
		// Collects each row's draft id. Every row must carry a draftbill, because an empty one
		// would throw when its id is read here.
		List<Long> draftBillIds = new ArrayList(size);
        for(int i = 0; i < size; ++i) {
            DynamicObject draftBill = ((DynamicObject)entrys.get(i)).getDynamicObject("draftbill");
            draftBillIds.add(draftBill.getLong("id"));
		}

		//查询出汇票，之后保存进map中
		DynamicObjectCollection draftDyArr = QueryServiceHelper.query("cdm_draftbillf7",
				"id,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
				new QFilter[]{new QFilter("id","in",draftBillIds)});
		// Maps each draft id to its freshly queried row, so the loop below can copy face amount
		// and sub-bill range fields. A draft missing from the query leaves those row fields
		// unchanged.
		Map<Long, DynamicObject> idAndDyMap = new HashMap(8);
		if(EmptyUtil.isNoEmpty(draftDyArr)){
			idAndDyMap =draftDyArr.stream().collect(Collectors.toMap(x ->x.getLong("id"),x->x));
		}
		Set<Date> dateSet = new HashSet(4);

        for(int i = 0; i < size; ++i) {
            DynamicObject draftBill = ((DynamicObject)entrys.get(i)).getDynamicObject("draftbill");
            String eledraftstatus = draftBill.getString("eledraftstatus");
            String eledraftstatusNew = draftBill.getString("eledraftstatusnew");
            BigDecimal billamount = (BigDecimal)this.getModel().getValue("billamt", i);
            String oldelestatus = (String)this.getModel().getValue("billoldelestatus", i);
            if (null == billamount || BigDecimal.ZERO.compareTo(billamount) == 0) {
                // A row whose amount is empty or zero takes the draft's available amount. The flag
                // stops the billamt branch of propertyChanged from validating and summing during
                // binding.
                skipPropChange = true;
				this.getModel().setValue("billamt", draftBill.getBigDecimal("availableamount"), i);
				}

            // Each row records the draft's electronic status once, in billoldelestatus. A split
            // draft whose draft type has medium "2" records eledraftstatusnew instead, and a value
            // that is already there is never overwritten here.
            if (EmptyUtil.isEmpty(oldelestatus)) {
				this.getModel().setValue("billoldelestatus", eledraftstatus, i);
                boolean isSplitAndEleBill =false;
                isSplitAndEleBill = isSplitAndEleBill(draftBill);
                if(isSplitAndEleBill){
					this.getModel().setValue("billoldelestatus", eledraftstatusNew, i);
				}
			}

            //将汇票详情中的部分字段填充到分录
            DynamicObject currDraft = idAndDyMap.get(draftBill.getLong("id"));
            // The face amount, range, quantity and start and end flags shown on the row come from
            // the query, not from the row's cached draft reference.
            if(EmptyUtil.isNoEmpty(currDraft)){
                this.getModel().setValue("billamountfield",currDraft.getBigDecimal("amount"),i);
                this.getModel().setValue("subbillrangefield",currDraft.getString("subbillrange"),i);
                this.getModel().setValue("subbillquantityfield",currDraft.getLong("subbillquantity"),i);
                this.getModel().setValue("subbillstartflagfield",currDraft.getLong("subbillstartflag"),i);
                this.getModel().setValue("subbillendflagfield",currDraft.getBigDecimal("subbillendflag"),i);
            }
            Date expireDate = draftBill.getDate("draftbillexpiredate");
            if(EmptyUtil.isNoEmpty(expireDate)){
                dateSet.add(expireDate);
            }
        }
		// Discount days are derived from the latest expiry date among the drafts, measured against
		// the company's work calendar by the helper. With drafts expiring on two dates, only the
		// later date counts.
		if(EmptyUtil.isNoEmpty(dateSet)){
			Date maxDate = dateSet.stream().max(Date::compareTo).orElse(null);
			DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
			DynamicObject company = draftTradeBill.getDynamicObject("company");
			Integer diffDay = TradeBillWorkcalendarHelper.getDiffDayForWorkcalendar(maxDate, company);
			this.getModel().setValue("discount_days",diffDay);
		}

        // getDraftQFilters reads this cache so that drafts selected earlier and later removed from
        // the grid can appear in the picker again, even with zero available amount. The key must
        // exist before that filter is built.
        this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
		showRecBody();
        // The display-only payeetypetext mirrors the stored payeetype and falls back to "other"
        // when the stored type is empty.
        String payeeType = this.getModel().getDataEntity().getString("payeetype");
        if (StringUtils.isEmpty(payeeType)){
            this.getModel().setValue("payeetypetext", PayeeTypeEnum.OTHER.getValue());
        }else{
            this.getModel().setValue("payeetypetext", payeeType);
        }
        // Bills generated from another bill lock the payee type. The block right after can still
        // make beendorsortext visible again, since it runs later and shows it whenever the payee
        // type is "other".
        if (this.getModel().getDataEntity().getLong("sourcebillid") != 0L) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"payeetypetext"});
            this.getView().setVisible(false, new String[]{"beendorsortext"});

        }
        Object payeetypetext = this.getModel().getValue("payeetypetext");
        if (EmptyUtil.isNoEmpty(payeetypetext)) {
            if (PayeeTypeEnum.OTHER.getValue().equals(payeetypetext.toString())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsortext"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"bank"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsor"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsortext"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"bank"});
            }
        }

        DynamicObject draftTypeObj = (DynamicObject)this.getModel().getValue("drafttype");
        // Everything below depends on a draft type, so a bill without one stops here with only the
        // payee fields set up.
        if (null == draftTypeObj) {
            return;
        }
        this.selectTradeType(draftTypeObj);
		this.initRefund(this.getModel().getDataEntity(true).getString("tradetype"));
        this.setPledgeMustInput();
        FormShowParameter sp = this.getView().getFormShowParameter();
        OperationStatus status = sp.getStatus();

		Object tradeTypeStr = this.getModel().getValue("tradetype");
		//若是票据拆分的新增状态且为单张，进入分录值处理逻辑
        if (OperationStatus.ADDNEW.equals(status) && "billsplit".equals(tradeTypeStr)) {
            if (entrys.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("票据拆分只能选择一条票据", "TradeBillTplEdit_24", "tmc-cdm-formplugin", new Object[0]));
            }
            this.fillSplitBillData();
            //是否等份拆分
            boolean isequalsplit = (boolean)this.getModel().getValue("isequalsplit");
            if(isequalsplit) {
                DynamicObjectCollection subEntrys = (DynamicObjectCollection)this.getModel().getValue("subentrys");
                BigDecimal e_subBillAmount = ((DynamicObject)subEntrys.get(1)).getBigDecimal("e_subbillamount");
                this.getModel().setValue("billamt", e_subBillAmount, 0);
            }

			this.fillDisBillDataByEntry(entrys, false);
			this.calculateDraftBillCount();
        }

        // A new pay-interest bill locks trade, receive/pay and draft types. Per-row discount
        // editing is switched on when more than one draft is selected, so two drafts give 1 and a
        // single draft gives 0.
        if (OperationStatus.ADDNEW.equals(status) && "payinterest".equals(tradeTypeStr)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"tradetype"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"rptype"});
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"drafttype"});
            if (size <= 1) {
                this.getModel().setValue("iseditdiscountentry", Integer.valueOf(0));
            } else {
                this.getModel().setValue("iseditdiscountentry", Integer.valueOf(1));
            }
        }

		// Discount and pledge bills record a receiving body or pledgee instead of an endorsee, so
		// the endorsee and its bank fields are hidden.
		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr)) {
			this.setBeendorsorInfo();
		}

		// On a split bill with status "A", every sub-bill row except the last has its amount
		// locked. Only the last row stays editable, matching the e_subbillamount branch, which
		// always adjusts the last row against the first.
		if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(this.getModel().getValue("tradetype")) &&"A".equalsIgnoreCase(this.getModel().getValue("billstatus").toString())) {
			Object subEntrys = this.getModel().getValue("subentrys");
			if (EmptyUtil.isNoEmpty(subEntrys)) {
				DynamicObjectCollection subEntrysDys = (DynamicObjectCollection)subEntrys;
				for(int i = 0; i < subEntrysDys.size()-1;i++){
					this.getView().setEnable(Boolean.valueOf(false), i,new String[]{"e_subbillamount"});
				}
			}
		}

		// Pay-interest bills that came from a receivable or payable bill and still have status "A"
		// keep their trade, receive/pay and draft types locked.
		if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(this.getModel().getValue("tradetype"))) {
		    DynamicObject dataEntity = this.getModel().getDataEntity();
			boolean billstatus = "A".equalsIgnoreCase(dataEntity.getString("billstatus"));
			String source = dataEntity.getString("source");
			boolean fromPayOrRec = "receiablebill".equalsIgnoreCase(source) || "payablebill".equalsIgnoreCase(source);
			if (fromPayOrRec && billstatus) {
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"tradetype"});
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"rptype"});
				this.getView().setEnable(Boolean.valueOf(false), new String[]{"drafttype"});
			}
        }

        if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)){
            this.visibleDiscountInfo();

        }


		// Discount and pledge bills sourced from a business application keep their draft set and
		// amounts fixed: draft selection, row deletion and each row's billamt are disabled.
		String source=(String)this.getModel().getValue("source");
		//来源为业务申请的贴现、质押单据，锁定票据选择和金额
		if(EmptyUtil.isNotEmpty(source) && source.equals("bizapply")
				&& (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)
				|| DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr))){
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"selectdraft"});
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"deleteentry"});
			for (int i = 0; i < size; i++) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"billamt"});

			}
		}
		fillVisibleAndDataForPledge();
		// A bill that already holds a credit limit shows the occupied currency and amount from the
		// credit-use record tied to this bill's id.
		DynamicObject creditlimit =getModel().getDataEntity().getDynamicObject("creditlimited");
		if(EmptyUtil.isNoEmpty(creditlimit)){
			long billId = (long)getModel().getDataEntity().getLong("id");
			this.loadCreditUse(billId);
		}
		// A new pay-off bill builds or clears its deposit-deduction rows according to the
		// depositdeduct checkbox.
		if(OperationStatus.ADDNEW.equals(status) && DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)){
			displayDepositEntry();
		}
		this.setOppAccName(tradeTypeStr);
    }

	// With deposit deduction on, the deposit rows are rebuilt and each row's deducted amount
	// becomes required. With it off, the rows are removed and the total deduction goes back to
	// zero.
	private void displayDepositEntry() {
		boolean depositDeduct = (boolean) getModel().getValue("depositdeduct");
		AmountEdit control = (AmountEdit) this.getView().getControl("dpdeductamount");
		if(depositDeduct){
			fillDepositDataEntry();
			control.setMustInput(true);
		}else{
			this.getModel().deleteEntryData("depositentry");
			this.getModel().setValue("deductamount",0);
			control.setMustInput(false);
		}
	}

	/**
	 * 判断票据是否为已拆分的电子票据（票据介质为"2"）
	 * @param draftBill
	 * @return
	 */
		private boolean isSplitAndEleBill(DynamicObject draftBill){
			// Both conditions must hold: the draft is flagged as split and the bill's draft type
			// has billmedium "2". Without a draft type the answer is false.
			boolean isSplitAndEleBill =false;
			boolean isSplit =draftBill.getBoolean("issplit");
			DynamicObject draftType =(DynamicObject) this.getModel().getValue("drafttype");
			if(EmptyUtil.isNoEmpty(draftType)){
				String billmedium = draftType.getString("billmedium");
				if("2".equals(billmedium) && isSplit){
					isSplitAndEleBill =true;
				}
			}
			return isSplitAndEleBill;
	}

	private boolean isNeedEqualSplitBill(){
        // True when the bill's draft type has billmedium "2" and the trade type is bill split. The
        // isequalsplit branch uses it to decide whether an equal split may rebuild the sub-bill
        // rows.
        boolean isSplitAndEleBill =false;
        DynamicObject draftType =(DynamicObject) this.getModel().getValue("drafttype");
		String tradeTypeStr = (String) this.getModel().getValue("tradetype");
		if(EmptyUtil.isNoEmpty(draftType)){
            String billmedium = draftType.getString("billmedium");
            if("2".equals(billmedium) && DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeTypeStr)){
                isSplitAndEleBill =true;
            }
        }
        return isSplitAndEleBill;
	}


	//隐藏收款人及其银行信息相关字段
    private void setBeendorsorInfo() {
        // Called from afterBindData for discount and pledge bills only. Nothing in this class
        // shows these fields again except setBeendorsor and the payee block of afterBindData.
        this.getView().setVisible(Boolean.FALSE, new String[]{"payeetypetext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"payeetype"});

        this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsortext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});

        this.getView().setVisible(Boolean.FALSE, new String[]{"bankacct"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bank"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bankcode"});
    }


    private void visibleDiscountInfo() {
        // Called from afterBindData for discount bills only. Of these fields, only recbody is
        // hidden again by this class, in showRecBody.
        this.getView().setVisible(Boolean.TRUE,new String[]{"rate"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"interestday"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"discamt"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"recbody"});
        this.getView().setVisible(Boolean.TRUE,new String[]{"bankaccount"});
    }

	// For refund bills only, the receive/pay type is copied from the first draft and the pay-bill
	// grid is rebuilt. If the platform reports this rptype write as a change, the rptype branch of
	// propertyChanged runs and clears the selected-draft grid and its derived header fields.
	private void initRefund(String propValue){
        if(DraftTradeTypeEnum.REFUND.getValue().equals(propValue)){
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
			if (entrys != null && entrys.size() > 0) {
				this.getModel().setValue("rptype",((DynamicObject) entrys.get(0)).getDynamicObject("draftbill").getString("rptype"));
				this.initPayBillEntry();
			}
		}
	}

    private boolean isSplitType = false,
            isPayInterestType = false;

    // Rebuilds the read-only pay-bill grid of a refund bill. A bill generated from a rejected
    // refund finds its pay bills as upstream cas_paybill bills through the bill-tracking service;
    // any other bill takes the pay bills linked to each selected draft. Only the newest pay bill,
    // by creation time, is shown as a single row.
    private void initPayBillEntry() {
        if (!DraftTradeTypeEnum.REFUND.getValue().equals(this.getModel().getDataEntity().getString("tradetype")))
            return;
        String entryName = "paybillentry";
        this.getModel().deleteEntryData(entryName);    // 清空付款单分录

        List<Long> paybillIds = new ArrayList<Long>(0);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        boolean isrejectrefundgen = (Boolean) this.getModel().getValue("isrejectrefundgen");
        long draftTradeBillId = this.getModel().getDataEntity().getLong("id");
        // A bill generated from a rejected refund that has a saved id asks the tracker for its
        // upstream pay bills. An unsaved bill, whose id is 0, falls back to the draft-link lookup.
        if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
            Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
            if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                if (EmptyUtil.isNoEmpty(payBillIds))
                    paybillIds.addAll(payBillIds);
            }
        } else {
            entrys.stream()
                    .map(item -> item.getDynamicObject("draftbill").getLong("id"))
                    .forEach(
                            draftBillId -> paybillIds.addAll(DraftHelper.getBillIds(draftBillId, true, "cas_paybill"))
                    );
        }
        if (paybillIds.size() > 0) {
            // The comparator puts the newest first, so index 0 is the latest pay bill. A pay bill
            // without createtime would throw inside compareTo.
            DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
            List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
            // newest pay bill first
            Collections.sort(paybillList, new Comparator<DynamicObject>() {
                public int compare(DynamicObject o1, DynamicObject o2) {
                    Date createtime1 = o1.getDate("createtime");
                    Date createtime2 = o2.getDate("createtime");
                    return createtime2.compareTo(createtime1);
                }
            });
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            String doid = ".id";
            // beginInit and endInit suppress change events while the row is created, so no
            // propertyChanged branch runs for the pay-bill fields. The explicit updateView then
            // pushes the new row to the client.
            model.beginInit();

            TableValueSetter vs = getTableValueSetter(paybillList.get(0), doid);
            model.batchCreateNewEntryRow(entryName, vs);

            model.endInit();
            this.getView().updateView(entryName);
        }
    }

    // Describes one pay-bill row. Field keys are "pay" joined to the source property, so "pay" and
    // "billno" give "paybillno". The values in addRow must keep exactly the order of the addField
    // calls; a new column needs its value at the same position.
    private TableValueSetter getTableValueSetter(DynamicObject paybill, String doid) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField(String.join("", "pay", "orgname"));
        vs.addField(String.join("", "pay", "billno"));
        vs.addField(String.join("", "pay", "billstatus"));
        vs.addField(String.join("", "pay", "priority"));
        vs.addField(String.join("", "pay", "bizdate"));
        vs.addField(String.join("", "pay", "paymenttypename"));
        vs.addField(String.join("", "pay", "payeenumber"));
        vs.addField(String.join("", "pay", "payeracctbank"));
        vs.addField(String.join("", "pay", "payeracctcash"));
        vs.addField(String.join("", "pay", "payerbankname"));
        vs.addField(String.join("", "pay", "actpayamt"));
        vs.addField(String.join("", "pay", "currency"));
        vs.addField(String.join("", "pay", "exchangerate"));
        vs.addField(String.join("", "pay", "basecurrency"));
        vs.addField(String.join("", "pay", "localamt"));
        vs.addField(String.join("", "pay", "payeename"));
        vs.addField(String.join("", "pay", "payeebanknum"));
        vs.addField(String.join("", "pay", "payeebankname"));
        vs.addField(String.join("", "pay", "settletypename"));
        vs.addField(String.join("", "pay", "settletnumber"));
        vs.addField(String.join("", "pay", "draftbill"));
        vs.addField(String.join("", "pay", "description"));
        vs.addField(String.join("", "pay", "auditorname"));
        vs.addField(String.join("", "pay", "auditdate"));
        vs.addField(String.join("", "pay", "cashiername"));
        vs.addField(String.join("", "pay", "paydate"));
        vs.addField(String.join("", "pay", "iscommitbe"));
        vs.addField(String.join("", "pay", "commitbetime"));
        vs.addField(String.join("", "pay", "bankpaystatus"));
        vs.addField(String.join("", "pay", "bankreturnmsg"));
        vs.addField(String.join("", "pay", "isrefund"));
        vs.addField(String.join("", "pay", "bankcheckflag"));
        vs.addField(String.join("", "pay", "sourcetype"));
        vs.addField(String.join("", "pay", "sourcebilltype"));
        vs.addField(String.join("", "pay", "sourcebillnumber"));
        vs.addField(String.join("", "pay", "isvoucher"));
        vs.addField(String.join("", "pay", "isarchive"));
        vs.addField(String.join("", "pay", "entrance"));
        vs.addField(String.join("", "pay", "expectdate"));
        vs.addField(String.join("", "pay", "creatorname"));
        vs.addField(String.join("", "pay", "createtime"));
        vs.addField(String.join("", "pay", "vouchernum"));
        vs.addField(String.join("", "pay", "iscrosspay"));
        vs.addField(String.join("", "pay", "isdiffcur"));
        vs.addField(String.join("", "pay", "crosstrantypename"));
        vs.addField(String.join("", "pay", "agreedrate"));
        vs.addField(String.join("", "pay", "contractno"));
        vs.addField(String.join("", "pay", "feepayer"));
        vs.addField(String.join("", "pay", "feeactbankname"));
        vs.addField(String.join("", "pay", "feecurrency"));
        vs.addField(String.join("", "pay", "fee"));
        vs.addField(String.join("", "pay", "dpcurrency"));
        vs.addField(String.join("", "pay", "totalpayamt"));
        vs.addField(String.join("", "pay", "iswaitsche"));
        vs.addField(String.join("", "pay", "payernumber"));
        vs.addField(String.join("", "pay", "uniformsocialcredit"));
        vs.addField(String.join("", "pay", "settleorgname"));
        vs.addField(String.join("", "pay", "billid"));
        // Names ending in doid read the id of a referenced object, for example "currency" plus
        // ".id" reads "currency.id". Dotted names such as "org.name" read a property of the
        // referenced object, and the last value is the pay bill's own primary key.
        vs.addRow(new Object[]{paybill.getString("org.name"),
                paybill.getString("billno"), paybill.getString("billstatus"), paybill.getString("priority"),
                paybill.getDate("bizdate"), paybill.getString("paymenttype.name"),
                paybill.getString("payeenumber"), paybill.getString("payeracctbank" + doid),
                paybill.getString("payeracctcash" + doid), paybill.getString("payerbank.name"),
                paybill.getBigDecimal("actpayamt"), paybill.getString("currency" + doid), paybill.getBigDecimal("exchangerate"),
                paybill.getString("basecurrency" + doid), paybill.getBigDecimal("localamt"), paybill.getString("payeename"),
                paybill.getString("payeebanknum"), paybill.getString("payeebankname"), paybill.getString("settletype.name"),
                paybill.getString("settletnumber"), paybill.getDynamicObjectCollection("draftbill"),
                paybill.getString("description"), paybill.getString("auditor.name"),
                paybill.getDate("auditdate"), paybill.getString("cashier.name"),
                paybill.getDate("paydate"), paybill.getBoolean("iscommitbe"),
                paybill.getDate("commitbetime"), paybill.getString("bankpaystatus"),
                paybill.getString("bankreturnmsg"), paybill.getString("isrefund"),
                paybill.getString("bankcheckflag"), paybill.getString("sourcetype"),
                paybill.getString("sourcebilltype"), paybill.getString("sourcebillnumber"),
                paybill.getString("isvoucher"), paybill.getString("isarchive"), paybill.getString("entrance"),
                paybill.getDate("expectdate"), paybill.getString("creator.name"), paybill.getDate("createtime"),
                paybill.getString("vouchernum"), paybill.getString("iscrosspay"), paybill.getString("isdiffcur"),
                paybill.getString("crosstrantype.name"), paybill.getBigDecimal("agreedrate"), paybill.getString("contractno"),
                paybill.getString("feepayer"),
                paybill.getString("feeactbank.name"), paybill.getString("feecurrency" + doid), paybill.getString("fee"),
                paybill.getString("dpcurrency" + doid), paybill.getBigDecimal("totalpayamt"), paybill.getString("iswaitsche"),
                paybill.getString("payernumber"), paybill.getString("uniformsocialcreditcode"),
                paybill.getString("entry.settleorg.name"), paybill.getPkValue()
        });
        return vs;
    }

    // Rebuilds the trade-type dropdown from the property's full list of options. For draft types
    // numbered "105" or "106", the discount, trusteeship, bill split, pay-interest and retrieve
    // options are dropped; every other draft type gets all options.
    private void selectTradeType(DynamicObject drafttype) {
        Object draftTypeNumber = drafttype.get("number");
        List<ComboItem> draftComboItems = new ArrayList<>(10);
        ComboEdit paymentChannel = this.getControl("tradetype");
        List<ValueMapItem> comboItems = ((ComboProp) paymentChannel.getProperty()).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            String comboItemValue = comboItem.getValue();

            if (("105".equals(draftTypeNumber) || "106".equals(draftTypeNumber)) &&
                    (DraftTradeTypeEnum.DISCOUNT.getValue().equals(comboItemValue) || DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(comboItemValue) || DraftTradeTypeEnum.BILLSPLIT.getValue().equals(comboItemValue)
                            || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(comboItemValue) || DraftTradeTypeEnum.RETRIEVE.getValue().equals(comboItemValue))
            )
                continue;
            ComboItem newComboItem = new ComboItem();
            newComboItem.setValue(comboItemValue);
            newComboItem.setCaption(comboItem.getName());
            draftComboItems.add(newComboItem);
        }
        paymentChannel.setComboItems(draftComboItems);
    }

    // When the last change was to billamt, closing skips the unsaved-data check. propertyChanged
    // sets billamtChange for billamt and removes it for any other field.
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billAmtChange = this.getPageCache().get("billamtChange");
        if (!StringUtils.isEmpty(billAmtChange)) {
            e.setCheckDataChange(false);
        }
    }

    /* 拆分金额下限 */
    /* 为 true 时本次跳过按账号带出开户行 */
    /* 跳过属性监听 */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Central field-change handler. It reads only the first entry of the change set, so a
        // batch change reports one value and one row here. Each case resets dependent fields,
        // recomputes amounts or looks up bank data, and writes that must not cascade are preceded
        // by skipPropChange = true.
        logger.info("start to propertyChanged:");
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Placed after super so the base class still sees every change; only this class's handling
        // is skipped. The flag resets itself, so it covers a single event.
        if (skipPropChange) {
            skipPropChange = false;
            return;
        }
        IDataModel model = this.getModel();
        ChangeData[] valSet = e.getChangeSet();
        Object propValue = valSet[0].getNewValue();
        Object oldValue = valSet[0].getOldValue();
        int rowIndex = valSet[0].getRowIndex();
        DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity(true);
        String tradeType = draftTradeBill.getString("tradetype");
        DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
        String payeeTypeText = draftTradeBill.getString("payeetypetext");
        // Snapshot of the per-row discount editing flag taken before any branch runs. A branch
        // that switches the flag still sees this earlier value for the rest of the call.
        boolean iseditdiscountentry = (Boolean) this.getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean ispaybyagree = (Boolean) this.getModel().getDataEntity().getBoolean("ispaybyagree");
        /*
         * 标记本次变更是否来自出票金额字段
         */
        if (propName.equals("billamt")) {
            // Consumed by beforeClosed: only a billamt change as the most recent edit suppresses
            // the unsaved-data prompt.
            this.getPageCache().put("billamtChange", "true");
        } else {
            this.getPageCache().remove("billamtChange");
        }
        switch (propName) {
            case "payeetypetext":
                // Switching the payee type resets the endorsee and bank fields. Each write is
                // guarded so the beendorsor and bankacct branches do not look up banks for the
                // cleared values, and the flag is reset at the end so it is not left set.
                setBeendorsor();
                skipPropChange = true;
                model.setValue("beendorsortext", null);
                skipPropChange = true;
                model.setValue("beendorsor", null);
                skipPropChange = true;
                model.setValue("bankacct", null);
                skipPropChange = true;
                model.setValue("bank", null);
                skipPropChange = true;
                model.setValue("bankcode", null);
                skipPropChange = false;
                break;
            case "pledgeetype":
                // Switching the pledgee type resets the pledgee name, base data and bank. These
                // writes are not guarded, so the pledgeebase and pledgeeopenbank branches still
                // run for the cleared values.
                setPledgeeor();
                model.setValue("pledgeetext", null);
                model.setValue("pledgeebase", null);
                model.setValue("pledgeeopenbank", null);
                model.setValue("pledgeeopenbanknumber", null);
                break;
            case "tradetype":
                // The page cache records trade type, draft type, business date and company under
                // literal keys for later requests of this page.
                this.getPageCache().put("tradetypeCache", tradeType);
                this.getView().setEnable(Boolean.TRUE, "company");
                sePayOffMustInput();
                BasedataEdit recbodyControl = (BasedataEdit) this.getControl("recbody");
                String tip = "";
                // The tip on the receiving-body field depends on the trade type. Discount and
                // collection also add a bankaccount picker filter limited to the company and to
                // accounts in normal or frozen status.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    tip = ResManager.loadKDString("指开户银行或其他合作金融机构", "TradeBillTplEdit_0", "tmc-cdm-formplugin", new Object[0]);
                    /* 银行账户 F7 按公司及账户状态过滤 */
                    BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("bankaccount");
                    payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        DynamicObject payee = (DynamicObject) model.getValue("company");
                        List<QFilter> accountFilter = new ArrayList<>();
                        if (payee != null) {
                            QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(tempQ);
                            String[] temp = new String[]{"normal", "freeze"};
                            QFilter qFilter = new QFilter("acctstatus", "in", temp);
                            accountFilter.add(qFilter);
                        }
                        showParameter.getListFilterParameter().setQFilters(accountFilter);
                    });
                } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                    tip = ResManager.loadKDString("指质押权人", "TradeBillTplEdit_1", "tmc-cdm-formplugin", new Object[0]);
                    String pledgeeType = (String) model.getDataEntity().getString("pledgeetype");
                    if ("bd_finorginfo".equals(pledgeeType)) {
                        this.getView().setVisible(Boolean.FALSE, "pledgeetext");
                        this.getView().setVisible(Boolean.FALSE, "pledgeeaccount");
                    }
                } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType)) {
                    tip = ResManager.loadKDString("指托管机构", "TradeBillTplEdit_2", "tmc-cdm-formplugin", new Object[0]);
                } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                    tip = ResManager.loadKDString("指开户银行或承兑人全称", "TradeBillTplEdit_3", "tmc-cdm-formplugin", new Object[0]);
                    /* 银行账户 F7 按公司及账户状态过滤 */
                    BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("bankaccount");
                    payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        DynamicObject payee = (DynamicObject) model.getValue("company");
                        List<QFilter> accountFilter = new ArrayList<>();
                        if (payee != null) {
                            QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(tempQ);
                            String[] temp = new String[]{"normal", "freeze"};
                            QFilter qFilter = new QFilter("acctstatus", "in", temp);
                            accountFilter.add(qFilter);
                        }
                        showParameter.getListFilterParameter().setQFilters(accountFilter);
                    });
                }
                recbodyControl.addTips(new Tips("text", null, new LocaleString(tip), false, null));
                if (EmptyUtil.isNoEmpty(draftType)) {
                    this.getPageCache().put("draftType", draftType.getPkValue().toString());
                }
                Date bizdate = (Date) draftTradeBill.getDate("bizdate");
                if (EmptyUtil.isNoEmpty(bizdate)) {
                    this.getPageCache().put("bizdate", DateUtils.formatString(bizdate, "yyyy-MM-dd HH:mm:ss"));
                }
                DynamicObject company = (DynamicObject) draftTradeBill.getDynamicObject("company");
                if (!EmptyUtil.isEmpty(company)) {
                    this.getPageCache().put("company", company.getPkValue().toString());
                }
                // The new trade type maps to a bill type through DraftTradeTypeEnum. Setting
                // billtype raises the billtype branch, which maps the bill type back to a trade
                // type.
                if (!EmptyUtil.isEmpty(propValue)) {
                    logger.info("propValue:" + propValue);
                    logger.info("tradeYpe:" + draftTradeBill.getString("tradetype"));
                    String type = DraftTradeTypeEnum.getType(propValue.toString());
                    if (EmptyUtil.isNoEmpty(type)) {
                        model.setValue("billtype", type);
                    }
                }
                // tradeType was read from the data entity after the change, so these helpers see
                // the new trade type.
                initRefund(tradeType);
                setPledgeMustInput();
                setrpty();
                // Moving to pay-interest or discount starts the interest figures from scratch:
                // discount rows removed, totals zeroed and the agreed ratio back to 100. Every
                // write is guarded except the last two; the iseditdiscountentry write reaches its
                // own branch, which switches per-row editing on and rebuilds discount rows from
                // the selected drafts.
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) ||
                        DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    skipPropChange = true;
                    this.getModel().deleteEntryData("discountentry");
                    skipPropChange = true;
                    this.getModel().setValue("roughly_interest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("alldiscountinterest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("rate", 0);
                    skipPropChange = true;
                    this.getModel().setValue("discount_days", 0);
                    skipPropChange = true;
                    this.getModel().setValue("payinterestamount", 0);
                    skipPropChange = true;
                    this.getModel().setValue("discount_interest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("payerofinterest", null);
                    skipPropChange = true;
                    this.getModel().setValue("payerofinterestname", null);
                    skipPropChange = true;
                    this.getModel().setValue("agreerate", 100);
                    skipPropChange = true;
                    this.getModel().setValue("owndiscountinterest", 0);
                    this.getModel().setValue("payinteramount_bank", 0);

                    this.getModel().setValue("iseditdiscountentry", '1');

                }
                // "tradetype" is not in updateBankInterestPayKeyList, so this call leaves the bank
                // interest figures untouched.
                updateBankInterest(propName);
                break;
            case "billtype":
                // Maps the chosen bill type back to a trade type. When the enum knows no trade
                // type for the bill type's id, findBillType reads the default from the bill type's
                // field controls and the branch returns.
                Object typeStr = getModel().getValue("tradetype");
                String tadeType = draftTradeBill.getString("tradetype");
                logger.info("propValue that is that:" + propValue + "," + typeStr + "," + tadeType);
                if (!EmptyUtil.isEmpty(propValue)) {
                    String valueType = DraftTradeTypeEnum.getValue(draftTradeBill.getDynamicObject("billtype").getString("id"));
                    if (EmptyUtil.isEmpty(valueType)) {
                        findBillType(model, (DynamicObject) propValue);
                        return;
                    }
                    logger.info("valueType is:" + valueType);
                    model.setValue("tradetype", valueType);
                }
                break;
            case "rptype":
                // Changing the receive/pay type discards the selected drafts and every header
                // value derived from them. It then rebuilds the refund pay-bill grid and clears
                // split or discount rows for those trade types.
                model.deleteEntryData("entrys");
                model.setValue("bankaccount", (Object) null);
                model.setValue("recbody", (Object) null);
                model.setValue("recbodyname", (Object) null);
                model.setValue("currency", (Object) null);
                model.setValue("amount", (Object) null);
                model.setValue("draftcount", (Object) null);
                initPayBillEntry();
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    model.deleteEntryData("subentrys");
                }
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                    model.deleteEntryData("discountentry");
                }
                break;
            case "drafttype":
                // showRecBody runs first, with the new draft type. The drafts and derived header
                // values are then cleared, the trade-type options are refiltered, interest figures
                // are reset for pay-interest and discount, and only discount bills take their
                // credit type from the draft type.
                showRecBody();
                model.deleteEntryData("entrys");
                model.setValue("bankaccount", (Object) null);
                model.setValue("recbody", (Object) null);
                model.setValue("recbodyname", (Object) null);
                model.setValue("currency", (Object) null);
                model.setValue("amount", (Object) null);
                model.setValue("draftcount", (Object) null);
                if (propValue != null) {
                    selectTradeType((DynamicObject) propValue);
                }
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    model.deleteEntryData("subentrys");
                }
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    skipPropChange = true;
                    this.getModel().deleteEntryData("discountentry");
                    skipPropChange = true;
                    this.getModel().setValue("roughly_interest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("discount_interest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("alldiscountinterest", 0);
                    skipPropChange = true;
                    this.getModel().setValue("rate", 0);
                    skipPropChange = true;
                    this.getModel().setValue("discount_days", 0);
                    skipPropChange = true;
                    this.getModel().setValue("payinterestamount", 0);
                    // The payer of interest is only written when one is present.
                    if (null != this.getModel().getValue("payerofinterest")) {
                        skipPropChange = true;
                        this.getModel().setValue("payerofinterest", 0);
                    }
                    skipPropChange = true;
                    this.getModel().setValue("agreerate", 100);
                    skipPropChange = true;
                    this.getModel().setValue("owndiscountinterest", 0);
                }
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    DynamicObject draftTypeDy = this.getModel().getDataEntity().getDynamicObject("drafttype");
                    if (null != draftTypeDy) {
                        DynamicObject credittype = draftTypeDy.getDynamicObject("credittype");
                        if (null != credittype) {
                            this.getModel().setValue("credittype", credittype.getPkValue());
                        }
                    } else {
                        this.getModel().setValue("credittype", null);
                    }
                } else {
                    this.getModel().setValue("credittype", null);
                }
                setPledgeMustInput();
                calculateDraftBillCount();
                // "drafttype" is in updateBankInterestPayKeyList, so on a discount bill this call
                // zeroes the bank interest figures.
                updateBankInterest(propName);
                break;
            case "draftbill":
                //汇票清空时清空金额
                if (EmptyUtil.isEmpty(propValue)) {
                    this.getModel().setValue("billamt", null);
                }
                // Totals are recomputed first, then interest for discount or the collection amount
                // for collect. The picked draft then supplies the currency when it is empty, the
                // company, and the row amount from its available amount. sumDraftAmtAndCount
                // clears drafttype when no draft remains, which raises the drafttype branch.
                sumDraftAmtAndCount();
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    calcDiscountInterest();
                    calcDiscAmt();
                } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                    calcCollection();
                }
                if (!EmptyUtil.isEmpty(propValue)) {
                    if (EmptyUtil.isEmpty(model.getValue("currency"))) {
                        model.setValue("currency", ((DynamicObject) propValue).getDynamicObject("currency").getPkValue());
                    }
                    model.setValue("company", ((DynamicObject) propValue).getDynamicObject("company").getPkValue());
                    model.setValue("billamt", ((DynamicObject) propValue).getBigDecimal("availableamount"), rowIndex);
                }
                // After the row amount is set, currency and acceptor name are re-derived across
                // all rows, and the refund and deposit data follow the new draft set.
                initFeilds();
                initRefund(getModel().getDataEntity(true).getString("tradetype"));
                fillDepositDataEntry();
                updateBankInterest(propName);
                break;
            case "bizdate":
                DynamicObjectCollection entrys = model.getEntryEntity("entrys");
                // On a discount bill, a business date later than any draft's expiry is rejected. A
                // tip is shown, the date becomes now, guarded so this branch does not run again,
                // and the handler returns. For example, a date one day after a draft's expiry is
                // refused.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && !EmptyUtil.isEmpty(entrys) && !EmptyUtil.isEmpty(propValue)) {
                    Date bizDate = (Date) propValue;
                    for (DynamicObject entry : entrys) {
                        DynamicObject draft = entry.getDynamicObject("draftbill");
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        if (bizDate.after(expireDate)) {
                            this.getView().showTipNotification(new CdmBizResource().getTipBizdateLgExpiredate());
                            skipPropChange = true;
                            model.setValue("bizdate", new Date());
                            skipPropChange = false;
                            return;
                        }
                    }
                }
                // The finish date always follows the business date once the date is accepted.
                getModel().setValue("bizfinishdate", getModel().getValue("bizdate"));
                // Pay-off bills recompute deposit interest up to the new date and the deduction
                // total, then stop. Other trade types continue without a break into the poundage
                // and rate cases below, so a date change also checks poundage, recomputes the
                // collection amount and recomputes interest.
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && !EmptyUtil.isEmpty(entrys) && !EmptyUtil.isEmpty(propValue)) {
                    calcDeInterestAmountAllEntry();
                    calcDepositData();
                    return;
                } else {
                    updateBankInterest(propName);
                }
            case "poundage":
                // Poundage is checked against the total first. The case has no break, so a
                // poundage change also continues into the rate block, which skips interest but
                // recomputes the net discount amount.
                verifyPoundage();
                calcCollection();
            case "rate":
            case "interestday":
            case "discount_days":
            case "agreerate":
                // The agreed ratio must be above 0 and at most 100. Values of 0 or 120 are
                // rejected and the old value is restored, guarded so it is not checked again; 100
                // is accepted.
                if (propName.equalsIgnoreCase("agreerate")) {
                    BigDecimal agreerate = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("agreerate");
                    if (BigDecimal.ZERO.compareTo(agreerate) >= 0 || (BigDecimal.valueOf(100)).compareTo(agreerate) < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("协议付息比例范围为大于0小于等于100", "CdmBizResource_77_1", "tmc-cdm-formplugin", new Object[0]), 2000);
                        skipPropChange = true;
                        model.setValue("agreerate", oldValue);
                        return;
                    }
                }

                // With per-row editing on, each discount row is recomputed and summed. Otherwise
                // the header helper computes interest for all drafts at once.
                if (!propName.equalsIgnoreCase("poundage")) {
                    if (iseditdiscountentry) {
                        calcEntryInterest();
                    } else {
                        calcDiscountInterest();
                    }
                }
                calcDiscAmt();
                updateBankInterest(propName);
                break;
            case "bankaccount":
                DynamicObject bankAcct = (DynamicObject) propValue;
                // Only collect, discount and pay-interest bills with a chosen account copy the
                // account's bank into recbody; every other case leaves recbody unchanged.
                if (!(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) || !EmptyUtil.isNoEmpty(bankAcct)) {
                    break;
                }
                model.setValue("recbody", ((DynamicObject) bankAcct).getDynamicObject("bank").getPkValue());
                break;
            case "beendorsor":
                if (!EmptyUtil.isEmpty(propValue)) {
                    // The lookup depends on the payee type. Suppliers and customers use their own
                    // bank rows and, when they map to an internal business unit, the "cas"
                    // parameter cs126 to pick the account name. Organisations use their normal
                    // bank accounts and account maintenance, and users use their enabled payee
                    // records, default first.
                    switch (payeeTypeText) {
                        case "bd_supplier":
                        case "bd_customer":
                            DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(),
                                    ((DynamicObject) propValue).getDataEntityType().getName());
                            DynamicObjectCollection banks = (DynamicObjectCollection) beendorsor.getDynamicObjectCollection("entry_bank");
                            if (!EmptyUtil.isEmpty(banks)) {
                                for (DynamicObject bank : banks) {
                                    if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                        // Writing bankacct raises the bankacct branch, which looks
                                        // the bank up again from the account number.
                                        model.setValue("bankacct", bank.getString("bankaccount"));
                                        model.setValue("bank", bank.getDynamicObject("bank").getPkValue());
                                    } else {
                                        model.setValue("bankacct", null);
                                        model.setValue("bank", null);
                                        model.setValue("bankcode", null);
                                    }
                                }
                            }
                            // 获取该单位是否内部业务单位
                            boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
                            if (isInnerOrg) {
                                // 是内部业务单位，则根据参数获取对应的开户名称
                                long orgId = ((DynamicObject) getModel().getValue("company")).getLong("id");
                                // cas应用appid
                                String appId = AppMetadataCache.getAppInfo("cas").getId();
                                // The parameter is read per company for application "cas" with
                                // organisation function "08". A value of "1" takes the account
                                // name from the unit's first normal bank account, "2" from the
                                // supplier's or customer's first bank row; any other value leaves
                                // oppaccname unchanged.
                                AppParam appParam = new AppParam((String) null, appId, "08", orgId, 0L, 0L);
                                String cs126 = (String) SystemParamServiceHelper.getAppParameter(appParam, "cs126");
                                if ("1".equals(cs126)) {
                                    // 根据单位的银行账户取开户名称
                                    DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                            "bankaccountnumber,acctname", new QFilter[]{
                                                    (new QFilter("company", "in", beendorsor.getPkValue()))
                                                            .and(BankAccountHelper.getNormalBankStatusFilter())
                                            });
                                    if (!EmptyUtil.isEmpty(bankAccts)) {
                                        model.setValue("oppaccname", bankAccts[0].getString("acctname"));
                                    }
                                } else if ("2".equals(cs126)) {
                                    // 取首行银行分录的开户名称
                                    if (!EmptyUtil.isEmpty(banks)) {
                                        String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
                                        model.setValue("oppaccname", accountName);
                                    }
                                }
                            } else {
                                if (!EmptyUtil.isEmpty(banks)) {
                                    String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
                                    model.setValue("oppaccname", accountName);
                                }
                            }
                            break;
                        case "bos_org":
                            beendorsor = (DynamicObject) propValue;
                            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                    "bankaccountnumber,bank,acctname", new QFilter[]{
                                            (new QFilter("company", "in", beendorsor.getPkValue()))
                                                    .and(BankAccountHelper.getNormalBankStatusFilter())
                                    });
                            if (!EmptyUtil.isEmpty(bankAccts)) {
                                model.setValue("bankacct", bankAccts[0].getString("bankaccountnumber"));
                                model.setValue("oppaccname", bankAccts[0].getString("acctname"));
                                // The bill bank recorded in account maintenance for this account
                                // number takes precedence. Only when there is no such record does
                                // the account's own bank supply its bebank.
                                QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccts[0].getString("bankaccountnumber"));
                                DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                        "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                    if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                        model.setValue("bank", accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank").getPkValue());
                                    }
                                    model.setValue("bankcode", accountmaintenances[0].getString("billbankname"));
                                    logger.info("TradeBillTplEdit tradeType == endorse,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                                } else {
                                    DynamicObject bank = bankAccts[0].getDynamicObject("bank");
                                    if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                                    }
                                }
                            } else {
                                model.setValue("bankacct", null);
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                            }
                            break;
                        case "bos_user":
                            // Sorted by isdefault descending, so the first record is the default
                            // one whenever a default exists.
                            DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer", "payeraccount,payerbank", new QFilter[]{
                                    new QFilter("payer.id", "=", draftTradeBill.getDynamicObject("beendorsor").getPkValue()),
                                    PayerHelper.getEnablePayerFilter()
                            }, "isdefault desc");
                            if (erPayers.length > 0) {
                                model.setValue("bankacct", erPayers[0].getString("payeraccount"));
                                model.setValue("bank", erPayers[0].getDynamicObject("payerbank").getPkValue());
                            } else {
                                model.setValue("bankacct", null);
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                            }
                            break;
                    }
                    // Whatever the payee type, the free-text endorsee name is filled from the
                    // picked record's name.
                    model.setValue("beendorsortext", ((DynamicObject) propValue).getString("name"));
                } else {
                    model.setValue("bankacct", null);
                }
                break;
            case "pledgeebase":
                if (!EmptyUtil.isEmpty(propValue)) {
                    Object pledgeeType = this.getModel().getValue("pledgeetype");
                    // Pledgee base data needs a pledgee type first; without one the change is
                    // refused by throwing.
                    if (null == pledgeeType) {
                        throw new KDBizException(ResManager.loadKDString("请先选择质权人类型", "TradeBillTplEdit_22", "tmc-cdm-formplugin", new Object[0]));
                    }

                    String pledgeName = ((DynamicObject) propValue).getString("name");
                    if (EmptyUtil.isNoEmpty(pledgeName)) {
                        model.setValue("pledgeetext", pledgeName);
                    }
                    // Organisation, user and financial-institution pledgees each find their bank
                    // through their own source, while supplier and customer pledgees use their
                    // default bank row. The account is written with the skip flag, so the
                    // pledgeeaccount branch does not look the bank up again.
                    if (!pledgeeType.equals("bd_supplier") && !pledgeeType.equals("bd_customer")) {
                        if (pledgeeType.equals("bos_org")) {
                            DynamicObject beendorsor = (DynamicObject) propValue;
                            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                    "bankaccountnumber,bank", new QFilter[]{
                                            (new QFilter("company", "in", beendorsor.getPkValue()))
                                                    .and(BankAccountHelper.getNormalBankStatusFilter())
                                    });
                            if (!EmptyUtil.isEmpty(bankAccts)) {
                                skipPropChange = true;
                                model.setValue("pledgeeaccount", bankAccts[0].getString("bankaccountnumber"));
                                QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccts[0].getString("bankaccountnumber"));
                                DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                        "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                    if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                        Object bebankId = accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank").getPkValue();
                                        model.setValue("pledgeeopenbank", bebankId);
                                        // After the opening bank is set, the union number is
                                        // filled from the bd_bebank record.
                                        queryBebankAndSetUnionNumber(bebankId);
                                    }
                                    logger.info("TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                                } else {
                                    DynamicObject bank = bankAccts[0].getDynamicObject("bank");
                                    if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        skipPropChange = true;
                                        Object bebankId = bank.getDynamicObject("bebank").getPkValue();
                                        model.setValue("pledgeeopenbank", bebankId);
                                        skipPropChange = true;
                                        queryBebankAndSetUnionNumber(bebankId);
                                    }
                                }
                            } else {
                                // An organisation with no normal bank account has its pledge
                                // account, opening bank and union number cleared.
                                setPledgeInfo(model);
                            }
                        } else if (pledgeeType.equals("bos_user")) {
                            DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer", "payeraccount,payerbank", new QFilter[]{
                                    new QFilter("payer.id", "=", draftTradeBill.getDynamicObject("pledgeebase").getPkValue()),
                                    PayerHelper.getEnablePayerFilter()
                            }, "isdefault desc");
                            if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                                skipPropChange = true;
                                model.setValue("pledgeeaccount", erPayers[0].getString("payeraccount"));
                                skipPropChange = true;
                                Object payerbankId = erPayers[0].getDynamicObject("payerbank").getPkValue();
                                model.setValue("pledgeeopenbank", payerbankId);
                                skipPropChange = true;
                                queryBebankAndSetUnionNumber(payerbankId);
                            } else {
                                setPledgeInfo(model);
                            }
                        } else if (pledgeeType.equals("bd_finorginfo")) {
                            // A financial-institution pledgee takes its opening bank and union
                            // number directly from the institution record, or has both cleared
                            // when the record has no bank.
                            DynamicObject[] erPayers = TmcDataServiceHelper.load("bd_finorginfo", "bebank", new QFilter[]{
                                    (new QFilter("id", "=", draftTradeBill.getDynamicObject("pledgeebase").getPkValue()))
                            });
                            if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("bebank")) {
                                skipPropChange = true;
                                model.setValue("pledgeeopenbank", erPayers[0].getDynamicObject("bebank").getPkValue());
                                skipPropChange = true;
                                model.setValue("pledgeeopenbanknumber", erPayers[0].getDynamicObject("bebank").getString("union_number"));
                            } else {
                                skipPropChange = true;
                                model.setValue("pledgeeopenbank", null);
                                skipPropChange = true;
                                model.setValue("pledgeeopenbanknumber", null);
                            }
                        }
                    } else {
                        DynamicObject pledgee = TmcDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(),
                                ((DynamicObject) propValue).getDataEntityType().getName());
                        DynamicObjectCollection banks = (DynamicObjectCollection) pledgee.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(banks)) {
                            // The first bank row marked default and holding a bank wins. Without
                            // one, the pledgee bank fields are cleared.
                            boolean hasDefault = false;
                            for (DynamicObject bank : banks) {
                                if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                    skipPropChange = true;
                                    model.setValue("pledgeeaccount", bank.getString("bankaccount"));
                                    skipPropChange = true;
                                    Object bankId = bank.getDynamicObject("bank").getPkValue();
                                    model.setValue("pledgeeopenbank", bankId);
                                    skipPropChange = true;
                                    queryBebankAndSetUnionNumber(bankId);
                                    hasDefault = true;
                                    break;
                                }
                            }
                            if (!hasDefault) {
                                setPledgeInfo(model);
                            }
                        } else {
                            setPledgeInfo(model);
                        }
                    }
                } else {
                    model.setValue("pledgeetext", null);
                }
                break;
            case "payeetype":
                // Changing the stored payee type clears the account and the free-text endorsee
                // name.
                model.setValue("bankacct", null);
                model.setValue("beendorsortext", null);
                break;
            case "bankacct":
                // Resolves the bank, and sometimes bankcode, from the typed or picked account
                // number, then refreshes the counterparty account name. Organisations try account
                // maintenance and then the bank account record, users their payee record,
                // internal-unit suppliers and customers the same path as organisations, and other
                // suppliers and customers their own bank rows.
                if (EmptyUtil.isEmpty(propValue)) {
                    break;
                }
                DynamicObject obj = draftTradeBill.getDynamicObject("beendorsor");
                if (!EmptyUtil.isEmpty(obj)) {
                    if (!payeeTypeText.equals("bd_supplier") && !payeeTypeText.equals("bd_customer")) {
                        if (payeeTypeText.equals("bos_org")) {
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    model.setValue("bank", accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank").getPkValue());
                                }
                                model.setValue("bankcode", accountmaintenances[0].getString("billbankname"));
                                logger.info("TradeBillTplEdit tradeType == endorse,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                            } else {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank", new QFilter[]{
                                                (new QFilter("bankaccountnumber", "=", propValue)).and(BankAccountHelper.getNormalBankStatusFilter())
                                        });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                                    } else {
                                        model.setValue("bank", null);
                                        model.setValue("bankcode", null);
                                    }
                                }
                            }
                        } else if (payeeTypeText.equals("bos_user")) {
                            DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank",
                                    new QFilter[]{
                                            new QFilter("payeraccount", "=", propValue),
                                            new QFilter("payer.id", "=", draftTradeBill.getDynamicObject("beendorsor").getPkValue()),
                                            PayerHelper.getEnablePayerFilter()
                                    });
                            model.setValue("bank", erPayeer == null ? null : erPayeer.getDynamicObject("payerbank").getPkValue());
                        }
                    } else {
                        // 获取该单位的内部单位对象
                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
                        if (internalOrg != null) {
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    model.setValue("bank", accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank").getPkValue());
                                }
                                model.setValue("bankcode", accountmaintenances[0].getString("billbankname"));
                                logger.info("TradeBillTplEdit tradeType == endorse,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                            } else {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank", new QFilter[]{
                                                (new QFilter("bankaccountnumber", "=", propValue))
                                        });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                                    } else {
                                        model.setValue("bank", null);
                                        model.setValue("bankcode", null);
                                    }
                                }
                            }
                        } else {
                            // 开户行与开户账号打平
                            DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(obj.getPkValue(),
                                    obj.getDataEntityType().getName());
                            DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                            // The bank picker callback may already have set bank from the chosen
                            // row and raised this flag. In that case the bank lookup is skipped
                            // once, and the flag is cleared either way.
                            if (!isSetbank) {
                                banks.stream().filter(v -> v != null && v.getString("bankaccount").equals(propValue.toString()))
                                        .forEach(o -> model.setValue("bank",
                                                o.getDynamicObject("bank") == null ? null : o.getDynamicObject("bank").getPkValue()));
                            }
                            isSetbank = false;
                        }
                    }
                    // The counterparty account name follows the new account on endorse bills;
                    // setOppAccName does nothing for other trade types.
                    setOppAccName(tradeType);
                } else {
                    model.setValue("bank", null);
                    model.setValue("bankcode", null);
                }
                break;
            case "pledgeeaccount":
                // An emptied pledge account clears the opening bank and union number through
                // fillBankDataWhenAccountChange.
                if (EmptyUtil.isEmpty(propValue)) {
                    fillBankDataWhenAccountChange(null, null);
                    break;
                }
                DynamicObject pledgeer = draftTradeBill.getDynamicObject("pledgeebase");
                String pledgeType = draftTradeBill.getString("pledgeetype");
                if (!EmptyUtil.isEmpty(pledgeer)) {
                    if (!pledgeType.equals("bd_supplier") && !pledgeType.equals("bd_customer")) {
                        if (pledgeType.equals("bos_org")) {
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    Object bebankId = accountmaintenances[0].getDynamicObject("billbank").getDynamicObject("bebank").getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    queryBebankAndSetUnionNumber(bebankId);
                                }
                                logger.info("TradeBillTplEdit tradeType == pledge,accountmaintenances not empty,bebank is ：" + accountmaintenances[0].getDynamicObject("billbank") + ",billbankname is :" + accountmaintenances[0].getString("billbankname"));
                            } else {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank", new QFilter[]{
                                                (new QFilter("bankaccountnumber", "=", propValue)).and(BankAccountHelper.getNormalBankStatusFilter())
                                        });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                        String bankNum = bank.getDynamicObject("bebank").getString("number");
                                        fillBankDataWhenAccountChange(pkValue, bankNum);
                                    } else {
                                        fillBankDataWhenAccountChange(null, null);
                                    }
                                }
                            }
                        } else if (pledgeType.equals("bos_user")) {
                            DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer",
                                    "payerbank", new QFilter[]{
                                            new QFilter("payeraccount", "=", propValue),
                                            new QFilter("payer.id", "=", pledgeer.getPkValue())
                                    });
                            if (EmptyUtil.isNoEmpty(erPayeer)) {
                                Object pkvalue = erPayeer.getDynamicObject("payerbank").getPkValue();
                                String bankNum = erPayeer.getDynamicObject("payerbank").getString("number");
                                fillBankDataWhenAccountChange(pkvalue, bankNum);
                            }
                        } else {
                            fillBankDataWhenAccountChange(null, null);
                        }
                    } else {
                        // 获取该单位的内部单位对象
                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(pledgeer);
                        if (internalOrg != null) {
                            DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                    "bank", new QFilter[]{
                                            (new QFilter("bankaccountnumber", "=", propValue))
                                    });
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                DynamicObject bank = bankAccount.getDynamicObject("bank");
                                if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                    String bankNum = bank.getDynamicObject("bebank").getString("number");
                                    fillBankDataWhenAccountChange(pkValue, bankNum);
                                } else {
                                    fillBankDataWhenAccountChange(null, null);
                                }
                            }
                        } else {
                            DynamicObject pledgeData = TmcDataServiceHelper.loadSingle(pledgeer.getPkValue(),
                                    pledgeer.getDataEntityType().getName());
                            DynamicObjectCollection banks = (DynamicObjectCollection) pledgeData.getDynamicObjectCollection("entry_bank");
                            // Rows before the matching account clear the bank, and the matching
                            // row sets it and ends the loop. With no match, the bank ends up
                            // cleared.
                            for (DynamicObject bank : banks) {
                                if (bank.getString("bankaccount").equals(propValue.toString())) {
                                    Object bankObj = bank.getDynamicObject("bank").getPkValue();
                                    String bankNum = bank.getDynamicObject("bank").getString("number");
                                    fillBankDataWhenAccountChange(bankObj, bankNum);
                                    break;
                                } else {
                                    fillBankDataWhenAccountChange(null, null);
                                }
                            }
                        }
                    }
                } else {
                    fillBankDataWhenAccountChange(null, null);
                }
                break;
            case "currency":
                // A new currency invalidates the chosen bank account and receiving body.
                model.setValue("bankaccount", (Object) null);
                model.setValue("recbody", (Object) null);
                break;
            case "company":
                // Discount and collect bills filter the bankaccount picker by the current company
                // when it opens. Unlike the filter added in the tradetype branch, this one has no
                // account-status condition.
                if (StringUtils.equals((String) this.getModel().getValue("tradetype"), DraftTradeTypeEnum.DISCOUNT.getValue()) ||
                        StringUtils.equals((String) this.getModel().getValue("tradetype"), DraftTradeTypeEnum.COLLECT.getValue())) {
                    BasedataEdit payeeAcctBankF7 = (BasedataEdit) this.getControl("bankaccount");
                    payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        DynamicObject payee = (DynamicObject) getModel().getValue("company");
                        List<QFilter> accountFilter = new ArrayList<>();
                        if (payee != null) {
                            QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(tempQ);
                        }
                        showParameter.getListFilterParameter().setQFilters(accountFilter);
                    });
                }
                break;
            case "deposit":
                BasedataEdit depositAccount = (BasedataEdit) this.getControl("depositaccount");
                // Ticking deposit makes the deposit account and amount required; unticking lifts
                // both.
                depositAccount.setMustInput((Boolean) propValue);
                AmountEdit amountEdit = (AmountEdit) this.getControl("depositamount");
                amountEdit.setMustInput((Boolean) propValue);
                break;
            case "discount_interest":
                // The net discount amount follows the interest. With agreed payment, the total
                // interest is the agreed pay-interest amount plus this interest.
                calcDiscAmt();
                if (ispaybyagree) {
                    calcAllInterestMount();
                }
                break;
            case "pledgeeopenbank":
                if (!EmptyUtil.isEmpty(propValue)) {
                    // The pledgee's union number is copied from the chosen opening bank.
                    String number = ((DynamicObject) propValue).getString("union_number");
                    this.getModel().setValue("pledgeeopenbanknumber", number);

                }
                break;
            case "e_subbillamount":
                // Only the last sub-bill row is editable, and its change is balanced against the
                // first row, which holds the remaining range. rangeAmount is the most the edited
                // row may hold while the first row keeps one standard unit. With standard amount
                // 100, first row 500 and old value 200, the limit is 500 + 200 − 100 = 600.
                BigDecimal oldPropValue = new BigDecimal(valSet[0].getOldValue().toString());
                AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
                DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
                BigDecimal subbillStandarAmount_N = ((DynamicObject) subEntrys.get(0)).getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");
                // 原首行子票包金额
                BigDecimal subbillFirstAmount = ((DynamicObject) subEntrys.get(0)).getBigDecimal("e_subbillamount").setScale(2, RoundingMode.DOWN);
                // 首行子票包在最小范围的金额
                BigDecimal rangeAmount = (subbillFirstAmount.add(oldPropValue)).subtract(subbillStandarAmount_N).setScale(2, RoundingMode.DOWN);
                if (!EmptyUtil.isEmpty(propValue)) {
                    BigDecimal newPropValue = new BigDecimal(propValue.toString()).setScale(2, RoundingMode.DOWN);
                    /*
                     * 检验新输入的金额是否在新首行(在允许规则下的)最小、最大子票包范围内
                     */
                    // 首行子票包的初始结束标识
                    long subbillFirstEndFlag = ((DynamicObject) subEntrys.get(0)).getLong("e_subbillendflag");
                    // 增加/减少的张数，正数为增加，负数为减少
                    long changeNum = (newPropValue.subtract(oldPropValue)).divide(subbillStandarAmount_N).longValue();
                    // The change in units is (new − old) / standard, truncated, so raising 200 to
                    // 450 gives 2.5, kept as 2. divide has no rounding argument here, so a
                    // quotient with no finite decimal expansion throws ArithmeticException.
                    int size = subEntrys.size();
                    int endLineSize = size - 1;
                    // The last row's end flag moves by the unit change while its start stays, and
                    // reCalcSubFirstLineData moves the first row's start by the same count, so the
                    // ranges stay adjacent. With last row 1–2 and first row 3–7, a change of +2
                    // gives 1–4 and 5–7.
                    long e_subbillendflag_N = ((DynamicObject) subEntrys.get(endLineSize)).getLong("e_subbillendflag") + changeNum;
                    long e_subbillStartflag_N = ((DynamicObject) subEntrys.get(endLineSize)).getLong("e_subbillstartflag");
                    // Set before the range check so the revert below does not re-enter this
                    // branch. On the valid path, the flag is taken by the next write instead.
                    skipPropChange = true;
                    // Values below one standard unit or above rangeAmount are reverted. With the
                    // example limits, 50 and 700 are both rejected and 400 passes.
                    if (newPropValue.compareTo(subbillStandarAmount_N) < 0 || newPropValue.compareTo(rangeAmount) > 0) {
                        getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), rangeAmount));
                        break;
                    }
                    // The new end flag may neither fall below the row's start flag nor pass the
                    // first row's end flag. These two errors show a message without reverting the
                    // entered value.
                    if (e_subbillendflag_N < e_subbillStartflag_N) {
                        this.getView().showErrorNotification(ResManager.loadKDString("修改后结束标识小于开始标识，请重新修改数据", "TradeBillTplEdit_30", "tmc-cdm-formplugin", new Object[0]));
                        break;
                    } else if (e_subbillendflag_N > subbillFirstEndFlag) {
                        this.getView().showErrorNotification(ResManager.loadKDString("修改后结束标识大于开始标识，请重新修改数据", "TradeBillTplEdit_31", "tmc-cdm-formplugin", new Object[0]));
                        break;
                    } else {
                        this.getModel().setValue("e_subbillendflag", e_subbillendflag_N, endLineSize);
                        String e_subbillRange = e_subbillStartflag_N + "-" + e_subbillendflag_N;
                        this.getModel().setValue("e_subbillsrange", e_subbillRange, endLineSize);
                        // 该分包子票张数 = 输入的新子票包金额 / 份票号内连续标准张数金额
                        long newBillNum = newPropValue.divide(subbillStandarAmount_N).longValue();
                        this.getModel().setValue("e_subbillquantity", newBillNum, endLineSize);

                        reCalcSubFirstLineData(subEntrys, changeNum);
                        // The stored amount is snapped to whole units, so an entry of 450 with
                        // standard 100 is saved as 400 and the total stays a multiple of the
                        // standard amount. When the snapped value differs from the entry, this
                        // unguarded write raises this branch once more.
                        BigDecimal newE_SubBillAmount = (new BigDecimal(newBillNum)).multiply(subbillStandarAmount_N);
                        this.getModel().setValue("e_subbillamount", newE_SubBillAmount, endLineSize);
                        // Rows are sorted by sequence before the total is taken. With an equal
                        // split, the first row's amount is left out of the total written to the
                        // draft row's billamt.
                        Collections.sort(subEntrys, new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject arg0, DynamicObject arg1) {
                                Integer seq1 = arg0.getInt("Seq");
                                Integer seq2 = arg1.getInt("Seq");
                                return seq1.compareTo(seq2);
                            }
                        });
                        // 重新计算出票金额
                        BigDecimal totalTansAmount = (BigDecimal) subEntrys.stream().map(d -> d.getBigDecimal("e_subbillamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        Boolean isequalsplit = (Boolean) this.getModel().getValue("isequalsplit");
                        if (isequalsplit) {
                            totalTansAmount = totalTansAmount.subtract(((DynamicObject) subEntrys.get(0)).getBigDecimal("e_subbillamount"));
                            this.getModel().setValue("billamt", totalTansAmount, 0);
                        }
                    }
                } else {
                    // An emptied amount is reverted to the old value, guarded, and the message
                    // shows the allowed range.
                    int size = subEntrys.size();
                    int endLineSize = size - 1;
                    skipPropChange = true;
                    this.getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), rangeAmount));
                }
                break;
            case "dis_days":
            case "dis_subamount":
                // A change to a row's days or amount recomputes only that row and then all totals,
                // and only when per-row editing is on.
                if (iseditdiscountentry) {
                    calcEntryInterestBySelf(rowIndex);
                    updateBankInterest(propName);
                }
                break;
            case "dis_interest":
                // A hand-edited row interest is summed without recomputing rough interest, and
                // each row's net amount becomes its amount minus its interest.
                if (null != propValue) {
                    calcBillInterest();
                    calcDiscAmt();
                }
                break;
            case "iseditdiscountentry":
                // Turning per-row editing on zeroes the header discount days and builds one
                // discount row per selected draft not yet interest-paid. Turning it off takes
                // discount days from the work calendar, drops all rows and computes interest at
                // header level. Both paths end by updating the payer-of-interest type and required
                // marks.
                if ("1".equalsIgnoreCase(propValue.toString()) || "true".equalsIgnoreCase(propValue.toString())) {
                    DynamicObjectCollection entrysBIll = (DynamicObjectCollection) this.getModel().getValue("entrys");
                    this.getModel().setValue("discount_days", 0);
                    fillDisBillDataByEntry(entrysBIll, false);
                    calcEntryInterest();
                } else {
                    //获取贴现天数
                    Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, null);
                    this.getModel().setValue("discount_days", discountDay);
                    this.getModel().deleteEntryData("discountentry");
                    calcDiscountInterest();
                    calcDiscAmt();
                    calcCollection();
                }
                setVisiableOfPayInterest();
                break;
            case "depositdeduct":
                AmountEdit control = (AmountEdit) this.getView().getControl("dpdeductamount");
                // Any exception while building deposit rows is shown and the checkbox is turned
                // back off. That write raises this branch again with false, which removes the rows
                // and zeroes the deduction.
                if ("1".equalsIgnoreCase(propValue.toString()) || "true".equalsIgnoreCase(propValue.toString())) {
                    DynamicObjectCollection entrysBIll = (DynamicObjectCollection) this.getModel().getValue("entrys");
                    // 保证金抵扣
                    try {
                        fillDepositDataEntry();
                        control.setMustInput(true);
                    } catch (Exception e1) {
                        this.getView().showErrorNotification(e1.getMessage());
                        this.getModel().setValue("depositdeduct", false);
                    }
                } else {
                    this.getModel().deleteEntryData("depositentry");
                    this.getModel().setValue("deductamount", 0);
                    control.setMustInput(false);
                }
                break;
            case "dpdeductamount":
                // The deduction must be above zero and at most the row's remaining deposit. With
                // 1000 remaining, 1000 is accepted, while 0 and 1200 are rejected and reverted,
                // guarded.
                BigDecimal provalueAmout = (BigDecimal) propValue;
                DynamicObjectCollection depositEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("depositentry");
                BigDecimal dpAmount = ((DynamicObject) depositEntrys.get(rowIndex)).getBigDecimal("dpremainamount");
                if (provalueAmout.compareTo(BigDecimal.ZERO) > 0 && provalueAmout.compareTo(dpAmount) <= 0) {
                    calcDeInterestAmount(rowIndex);
                    calcDepositData();
                } else {
                    skipPropChange = true;
                    this.getView().showErrorNotification(ResManager.loadKDString("抵扣保证金需大于0且小于等于该行保证金剩余金额。", "TradeBillTplEdit_33_1", "tmc-cdm-formplugin", new Object[0]));
                    model.setValue("dpdeductamount", (BigDecimal) oldValue, rowIndex);
                    break;
                }

                break;
            case "creditlimited":
                // Clearing the credit limit also clears the occupied currency and amount shown
                // with it.
                if (propValue == null) {
                    this.getModel().setValue("creditcurrency", null);
                    this.getModel().setValue("amountofcredit", null);
                }
                break;
            case "deducttype":
                // Deduction type "1" computes deposit interest for every row through the surety
                // service; on failure the message is shown and the old type restored. Type "2"
                // zeroes each row's interest, guarded. Both end with the total recomputed.
                if ("1".equalsIgnoreCase((String) propValue)) {
                    try {
                        calcDeInterestAmountAllEntry();
                    } catch (Exception e1) {
                        this.getView().showErrorNotification(e1.getMessage());
                        this.getModel().setValue("deducttype", oldValue);
                    }
                } else if ("2".equalsIgnoreCase((String) propValue)) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("depositentry");
                    if (EmptyUtil.isNoEmpty(entryEntity)) {
                        for (int i = 0; i < entryEntity.size(); i++) {
                            skipPropChange = true;
                            this.getModel().setValue("dinterestamount", 0, i);
                        }
                    }
                }
                calcDepositData();
                break;
            case "agreepayertype":
                // An empty payer type is refused and the old one restored. Otherwise the
                // visibility and required marks follow the new type, and the payer and its bank
                // fields are cleared, guarded, so the payer branches do not run.
                if (propValue == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("协议付息人类型不能为空!", "TradeBillTplEdit_33_2", "tmc-cdm-formplugin", new Object[0]));
                    skipPropChange = true;
                    model.setValue("agreepayertype", oldValue);
                    break;
                }
                setVisiableOfPayInterest();
                skipPropChange = true;
                this.getModel().setValue("payinteropenbank", null);
                skipPropChange = true;
                this.getModel().setValue("payinterbankaccount", null);
                skipPropChange = true;
                this.getModel().setValue("payerofinterest", null);
                skipPropChange = true;
                this.getModel().setValue("payerofinterestname", null);
                break;
            case "payinterestamount":
                // The flag is taken by the alldiscountinterest write that follows, which has no
                // branch of its own. Without agreed payment the total is just the discount
                // interest; with it, calcAllInterestMount adds both.
                skipPropChange = true;
                if (!ispaybyagree) {
                    BigDecimal discount_interest = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("discount_interest");
                    this.getModel().setValue("alldiscountinterest", discount_interest);
                } else {
                    calcAllInterestMount();
                }
                break;
            case "ispaybyagree":
                // Turning agreed payment off restores a ratio of 100 and zeroes the agreed and
                // bank amounts. The unguarded payinterestamount write raises its own branch, which
                // resets the total interest. Turning it on zeroes own bank interest instead. Each
                // discount row then gets the matching bank field zeroed, and interest is
                // recomputed per row or for the header.
                boolean isAgree = (boolean) this.getModel().getDataEntity().getBoolean("ispaybyagree");
                if (!isAgree) {
                    skipPropChange = true;
                    this.getModel().setValue("agreerate", 100);
                    this.getModel().setValue("payinterestamount", 0);
                    this.getModel().setValue("payinteramount_bank", 0);
                } else {
                    this.getModel().setValue("owndiscountinterest", 0);
                }
                DynamicObjectCollection discountentrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                for (int i = 0; i < discountentrys.size(); i++) {
                    if (!isAgree) {
                        this.getModel().setValue("dis_payinterest_bank", 0, i);
                    } else {
                        this.getModel().setValue("dis_owninterest_bank", 0, i);
                    }
                }

                setVisiableOfPayInterest();
                if (iseditdiscountentry) {
                    calcEntryInterest();
                } else {
                    calcDiscountInterest();
                }
                break;
            case "payerofinterest":
                // Fills the interest payer's bank account and opening bank from the payer record,
                // according to the agreed payer type, and then copies the payer's name. A missing
                // payer type shows an error and returns with the payer kept.
                if (!EmptyUtil.isEmpty(propValue)) {
                    Object agreepayertype = this.getModel().getValue("agreepayertype");
                    if (null == agreepayertype) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择协议付息人类型", "TradeBillTplEdit_22_1", "tmc-cdm-formplugin", new Object[0]));
                        return;
                    }

                    if (agreepayertype.equals("bd_supplier") || agreepayertype.equals("bd_customer")) {
                        DynamicObject pledgee = TmcDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(),
                                ((DynamicObject) propValue).getDataEntityType().getName());
                        DynamicObjectCollection banks = (DynamicObjectCollection) pledgee.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(banks)) {
                            boolean hasDefault = false;
                            for (DynamicObject bank : banks) {
                                if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                    skipPropChange = true;
                                    model.setValue("payinterbankaccount", bank.getString("bankaccount"));
                                    skipPropChange = true;
                                    model.setValue("payinteropenbank", bank.getDynamicObject("bank").getPkValue());
                                    hasDefault = true;
                                    break;
                                }
                            }
                            if (!hasDefault) {
                                skipPropChange = true;
                                model.setValue("payinterbankaccount", null);
                                skipPropChange = true;
                                model.setValue("payinteropenbank", null);
                            }
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }
                    } else if (agreepayertype.equals("bos_org")) {
                        DynamicObject beendorsor = (DynamicObject) propValue;
                        DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                "bankaccountnumber,bank", new QFilter[]{
                                        (new QFilter("company", "in", beendorsor.getPkValue()))
                                });
                        if (!EmptyUtil.isEmpty(bankAccts)) {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", bankAccts[0].getString("bankaccountnumber"));
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAccts[0].getString("bankaccountnumber"));
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                                if (EmptyUtil.isNoEmpty(billbank)) {
                                    model.setValue("payinteropenbank", billbank.getDynamicObject("bebank").getPkValue());
                                    logger.info("TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                                } else {
                                    model.setValue("payinteropenbank", null);
                                }
                            } else {
                                DynamicObject bank = bankAccts[0].getDynamicObject("bank");
                                if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    skipPropChange = true;
                                    model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                                }
                            }
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }
                    } else if (agreepayertype.equals("bos_user")) {
                        DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer", "payeraccount,payerbank", new QFilter[]{
                                new QFilter("payer.id", "=", draftTradeBill.getDynamicObject("payerofinterest").getPkValue()),
                                PayerHelper.getEnablePayerFilter()
                        }, "isdefault desc");
                        if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", erPayers[0].getString("payeraccount"));
                            skipPropChange = true;
                            model.setValue("payinteropenbank", erPayers[0].getDynamicObject("payerbank").getPkValue());
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }
                    }
                    DynamicObject payerofinterest = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("payerofinterest");
                    this.getModel().setValue("payerofinterestname", payerofinterest.getString("name"));
                } else {
                    this.getModel().setValue("payerofinterestname", null);
                }
                break;
            case "payinterbankaccount":
                if (EmptyUtil.isEmpty(propValue)) {
                    break;
                }
                // Resolves the interest payer's opening bank from the account number, using the
                // same sources as the bankacct branch does for endorsees.
                DynamicObject payerinterest = draftTradeBill.getDynamicObject("payerofinterest");
                String agreepayertype = draftTradeBill.getString("agreepayertype");
                if (!EmptyUtil.isEmpty(payerinterest)) {
                    if (!agreepayertype.equals("bd_supplier") && !agreepayertype.equals("bd_customer")) {
                        if (agreepayertype.equals("bos_org")) {
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                                if (EmptyUtil.isNoEmpty(billbank)) {
                                    model.setValue("payinteropenbank", billbank.getDynamicObject("bebank").getPkValue());
                                    logger.info("TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                                } else {
                                    model.setValue("payinteropenbank", null);
                                }
                            } else {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank", new QFilter[]{
                                                (new QFilter("bankaccountnumber", "=", propValue))
                                        });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                                    } else {
                                        model.setValue("payinteropenbank", null);
                                    }
                                }
                            }
                        } else if (agreepayertype.equals("bos_user")) {
                            DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank",
                                    new QFilter[]{
                                            new QFilter("payeraccount", "=", propValue),
                                            new QFilter("payer.id", "=", draftTradeBill.getDynamicObject("payerofinterest").getPkValue()),
                                            PayerHelper.getEnablePayerFilter()
                                    });
                            model.setValue("payinteropenbank", erPayeer == null ? null : erPayeer.getDynamicObject("payerbank").getPkValue());
                        }
                    } else {
                        // 获取该单位的内部单位对象
                        DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payerinterest);
                        if (internalOrg != null) {
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                                if (EmptyUtil.isNoEmpty(billbank)) {
                                    model.setValue("payinteropenbank", billbank.getDynamicObject("bebank").getPkValue());
                                    logger.info("TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                                } else {
                                    model.setValue("payinteropenbank", null);
                                }
                            } else {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank", new QFilter[]{
                                                (new QFilter("bankaccountnumber", "=", propValue))
                                        });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                                    } else {
                                        model.setValue("payinteropenbank", null);
                                    }
                                }
                            }
                        } else {
                            // 开户行与开户账号打平
                            DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(payerinterest.getPkValue(),
                                    payerinterest.getDataEntityType().getName());
                            DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                            banks.stream().filter(v -> v != null && v.getString("bankaccount").equals(propValue.toString()))
                                    .forEach(o -> model.setValue("payinteropenbank",
                                            o.getDynamicObject("bank") == null ? null : o.getDynamicObject("bank").getPkValue()));
                        }
                    }
                } else {
                    model.setValue("payinteropenbank", null);
                }
                break;
            case "dis_payinterestamount":
                // The header agreed-interest amount is the sum over the discount rows. Writing it
                // raises the payinterestamount branch, which updates the total interest.
                DynamicObjectCollection discountEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                BigDecimal payinterestamount = (BigDecimal) discountEntrys.stream().map(o -> o.getBigDecimal("dis_payinterestamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("payinterestamount", payinterestamount);
                break;
            case "billamt":
                // The row amount must lie between 0.01 and the draft's face amount. With face
                // 1000, both 0.01 and 1000 are accepted, while 0 and 1000.01 are reverted by
                // validateSplitAmount. An accepted amount re-sums the header amount over all rows.
                DynamicObject draftbill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
                if (EmptyUtil.isEmpty(draftbill)) {
                    this.getView().showErrorNotification(new CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }
                BigDecimal billAmount = draftbill.getBigDecimal("amount");
                if (EmptyUtil.isNoEmpty(propValue)) {
                    BigDecimal splitAmt = (BigDecimal) propValue;
                    if (STANDARAMOUNT.compareTo(splitAmt) <= 0 && billAmount.compareTo(splitAmt) >= 0) {
                        DynamicObjectCollection selectEntrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
                        BigDecimal sumAmount = BigDecimal.ZERO;
                        for (DynamicObject selectEntry : selectEntrys) {
                            BigDecimal amount = selectEntry.getBigDecimal("billamt");
                            sumAmount = sumAmount.add(amount);
                        }
                        this.getModel().setValue("amount", sumAmount);
                        // On discount bills with per-row editing, the matching discount row's
                        // amount is synced, which raises dis_subamount and recomputes that row.
                        // Otherwise interest is recomputed for the header. In both cases the bank
                        // interest figures are then cleared.
                        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                            // 同步贴现分录上对应汇票的金额
                            if (iseditdiscountentry) {
                                long selectDraftId = ((DynamicObject) this.getModel().getValue("draftbill", rowIndex)).getLong("id");
                                DynamicObjectCollection discountentry = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                                for (int i = 0; i < discountentry.size(); i++) {
                                    DynamicObject discount = (DynamicObject) discountentry.get(i);
                                    long disSelectDraftId = discount.getDynamicObject("dis_selectbillid").getLong("id");
                                    if (disSelectDraftId == selectDraftId) {
                                        this.getModel().setValue("dis_subamount", propValue, i);
                                        break;
                                    }
                                }
                            } else {
                                calcDiscountInterest();
                                calcDiscAmt();
                            }
                            clearBankAmt();
                        }
                    } else {
                        validateSplitAmount(oldValue, rowIndex, billAmount);
                    }
                } else {
                    validateSplitAmount(oldValue, rowIndex, billAmount);
                }
                break;
            case "recbody":
                // A new receiving body on a discount bill clears the bank interest figures.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    clearBankAmt();
                }
                break;
            case "isequalsplit":
                // An equal split, when isNeedEqualSplitBill allows it, rebuilds the sub-bill rows
                // and sets the draft count to the row count and the draft row amount to 0.01.
                // Otherwise the draft row amount becomes the sum of all sub-bill amounts.
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType) && !EmptyUtil.isEmpty(propValue)) {
                    DynamicObjectCollection entrysBIll = (DynamicObjectCollection) this.getModel().getValue("entrys");
                    DynamicObjectCollection subEntrysNew = (DynamicObjectCollection) this.getModel().getValue("subentrys");
                    boolean isEquals = (boolean) propValue;
                    if (EmptyUtil.isNoEmpty(entrysBIll)) {
                        // 是否允许平分子票包
                        boolean needEqualSplitBill = isNeedEqualSplitBill();
                        if (isEquals && needEqualSplitBill) {
                            // 平分子票包
                            fillSplitBillData();
                            DynamicObjectCollection subEntrysAfterReset = (DynamicObjectCollection) this.getModel().getValue("subentrys");
                            this.getModel().setValue("draftcount", subEntrysAfterReset.size());
                            this.getModel().setValue("billamt", STANDARAMOUNT, 0);
                            this.getView().updateView("subentrys");
                        } else {
                            // 重新计算出票金额
                            BigDecimal totalTansAmount = (BigDecimal) subEntrysNew.stream().map(d -> d.getBigDecimal("e_subbillamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            this.getModel().setValue("billamt", totalTansAmount, 0);
                        }
                    }
                }
                break;
            case "dinterestamount":
                // A changed deposit interest updates the deduction total.
                calcDepositData();
                break;
            default:
        }
    }





	//修改汇票商业贴现利息change事件触发字段


	/**
	 * 查找单据类型上的交易类型，回显到交易类型字段
	 */
	private void findBillType(IDataModel model, DynamicObject propValue) {
		// The bill type's field-control rows may carry a default for tradetype, and the first such
		// row with a value sets the trade type. Lookup errors are logged and swallowed, leaving
		// the trade type unchanged.
		try {
			long billTypeId = propValue.getLong("id");
			DynamicObject[] billTypeObjArr = TmcDataServiceHelper.load("bos_billtype", "id,fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue",
					new QFilter[]{new QFilter("id", "=", billTypeId), new QFilter("fieldcontrolentry.fieldkey", "=", "tradetype")});
			if (EmptyUtil.isNoEmpty(billTypeObjArr)) {
				// 获取交易类型默认值
				DynamicObjectCollection fieldcontrolentry = billTypeObjArr[0].getDynamicObjectCollection("fieldcontrolentry");
				for (DynamicObject fieldcontrol : fieldcontrolentry) {
					String fieldkey = fieldcontrol.getString("fieldkey");
					if ("tradetype".equals(fieldkey)) {
						String defaultvalue = fieldcontrol.getString("defaultvalue");
						if (EmptyUtil.isNoEmpty(defaultvalue)) {
							model.setValue("tradetype", defaultvalue);
						}
						return;
					}
				}
			}

		} catch (Exception e) {
			logger.error("findBillType has error:", e);
		}
	}

	// Each write is guarded, so the pledgeeaccount and pledgeeopenbank branches do not run for the
	// cleared values.
	private void setPledgeInfo(IDataModel model) {
		skipPropChange = true;
		model.setValue("pledgeeaccount", null);
		skipPropChange = true;
		model.setValue("pledgeeopenbank", null);
		skipPropChange = true;
		model.setValue("pledgeeopenbanknumber", null);// 收款银行联行号
	}


	// Shows the allowed range with the draft's face amount as the upper bound, then restores the
	// previous row amount, guarded so the billamt branch does not validate it again.
	private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
		getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), billAmount));
		skipPropChange = true;
		getModel().setValue("billamt", oldValue, rowIndex);
	}

	/**
	 * 修改汇票相关字段，更新汇票商业贴现利息
	 */
	private void updateBankInterest(String propName) {
		// Runs for each listed field change on a discount bill, since those inputs change the
		// interest. The bank figures are zeroed in the header and on each discount row, and must
		// be computed again.
		String tradeType = getModel().getDataEntity().getString("tradetype");
		if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && updateBankInterestPayKeyList.contains(propName)) {
			// 清除贴现实付利息汇总字段
			getModel().setValue("owndiscountinterest", Integer.valueOf(0));
			getModel().setValue("payinteramount_bank", Integer.valueOf(0));
			// 清除票据列表中的贴现信息
			DynamicObjectCollection discountentrys = (DynamicObjectCollection) getModel().getValue("discountentry");
			for (int i = 0; i < discountentrys.size(); i++) {
				getModel().setValue("dis_payinterest_bank", Integer.valueOf(0), i);
				getModel().setValue("dis_owninterest_bank", Integer.valueOf(0), i);
			}
		}
	}

	/**
	 * 计算实付贴现利息总额
	 */
	private void calcAllInterestMount() {
		// Total interest equals the agreed pay-interest plus the discount interest, for example
		// 360 + 540 = 900.
		BigDecimal payinterestamount = (BigDecimal) getModel().getDataEntity().getBigDecimal("payinterestamount");
		BigDecimal discount_interest = (BigDecimal) getModel().getDataEntity().getBigDecimal("discount_interest");
		BigDecimal allAmount = payinterestamount.add(discount_interest);
		getModel().setValue("alldiscountinterest", allAmount);
	}

	/**
	 * 控制实付贴现 面板及其字段 的显隐
	 */
	private void setVisiableOfPayInterest() {
		// Updates payerofinteresttype first and then the required marks of the agreed-payment
		// fields.
		setPayInterestorVisible();
		setMustByIsPayByAgree();
	}

	/**
	 * 贴现或付息时，收付类型为空则默认为付款
	 */
	private void setrpty() {
		// Discount and pay-interest bills without a receive/pay type default to "paybill"; an
		// existing value is kept.
		if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype")) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(getModel().getValue("tradetype"))) {
			Object rptype = getModel().getValue("rptype");
			if (EmptyUtil.isEmpty(rptype)) {
				getModel().setValue("rptype", "paybill");
			}
		}
	}


	// The opening bank write is guarded, so the pledgeeopenbank branch does not copy a union
	// number itself. With a bank id, the union number comes from bd_bebank. Without one, bankNum
	// is written, and every caller passes null in that case, so the number is cleared.
	private void fillBankDataWhenAccountChange(Object pkValue, String bankNum) {
		skipPropChange = true;
		getModel().setValue("pledgeeopenbank", pkValue);
		skipPropChange = true;
		if (EmptyUtil.isNoEmpty(pkValue)) {
			// 这里pkValue是bd_bebank的id，根据id查询并取联行号值。
			queryBebankAndSetUnionNumber(pkValue);
		} else {
			getModel().setValue("pledgeeopenbanknumber", bankNum);
		}
	}

	private void queryBebankAndSetUnionNumber(Object pkValue) {
		// When no bd_bebank record matches, the union number is left as it was.
		if (EmptyUtil.isNoEmpty(pkValue)) {
			DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number", new QFilter[]{new QFilter("id", "=", pkValue)});
			if (EmptyUtil.isNoEmpty(bd_bebankArr)) {
				String union_number = bd_bebankArr[0].getString("union_number");
				getModel().setValue("pledgeeopenbanknumber", union_number);
			}
		}
	}

	/**
	 * 出票保证金不同账户来源必录处理，只处理电票
	 */
	private void setPledgeMustInput() {
		// Every pledge account and bank field starts as not required, so switching away from a
		// pledge or from an electronic draft lifts the marks. Electronic pledge bills with a
		// pledgee type then require the opening bank plus either the account text (financial
		// institution or "other") or the account picker (all other types).
		setPledgeAccountBankMustInput(false, false, false, false);
		DynamicObject billType = (DynamicObject) getModel().getValue("drafttype");
		if (null != billType && Objects.equals(billType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
			Object tradetype = getModel().getValue("tradetype");
			Object pledgeetype = getModel().getValue("pledgeetype");

			if (null != tradetype && tradetype.equals("pledge") && null != pledgeetype) {
				boolean isOther = "other".equals(pledgeetype);
				if ("bd_finorginfo".equals(pledgeetype) || "other".equals(pledgeetype)) {
					setPledgeAccountBankMustInput(false, true, true, isOther);
				} else {
					setPledgeAccountBankMustInput(true, false, true, isOther);
				}
			}
		}
	}

	// beginInit and endInit suppress change events for this write, so no propertyChanged branch
	// runs; updateView is then needed to show the new value. Being public and static, it serves
	// any caller holding a view and model.
	public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
		model.beginInit();
		model.setValue(key, value);
		model.endInit();
		view.updateView(key);
	}


	/**
	 * 删除票据分录行后，过滤掉已删除票据行对应的票据贴现信息
	 * note: 交易类型为"贴现"或"付息"时，删除票据分录行需要同步删除对应的票据贴现信息分录行
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Keeps the discount grid and every total in step after selected-draft rows are deleted.
		super.afterDeleteRow(e);
		String tradeTypeStr = getModel().getDataEntity(true).getString("tradetype");
		// Only deleting selected-draft rows on pay-interest or discount bills prunes the discount
		// rows.
		if ((DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) && (e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0)) {
			DynamicObjectCollection discountentry = (DynamicObjectCollection) getModel().getValue("discountentry");
			DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entrys");
			// With more than one draft left, discount rows whose draft is gone are removed. With
			// one or none left, all discount rows are cleared and per-row editing is switched off,
			// which raises the iseditdiscountentry branch and moves interest back to the header
			// calculation.
			if (!EmptyUtil.isEmpty(entrys) && entrys.size() > 1) {
				//1. 获取所有选票据id
				Set<Long> selectEntryBIllIdSet = entrys.stream()
						.map(x -> x.getDynamicObject("draftbill").getLong("id"))
						.collect(Collectors.toSet());
				//2. 获取需要删除的票据贴现信息行
				List<DynamicObject> discountEntrys = discountentry.stream()
						.filter(o -> !selectEntryBIllIdSet.contains(o.getDynamicObject("dis_selectbillid").getLong("id")))
						.collect(Collectors.toList());
				//3. 删除所有需要删除的票据贴现信息行
				discountentry.removeAll(discountEntrys);
				logger.info("afterDeleteRow discountentry size is:" + discountentry.size());
				getView().updateView("discountentry");

			} else {
				discountentry.clear();
				getModel().setValue("iseditdiscountentry", Character.valueOf('0'));
			}
			// 未手工编辑贴现信息时，重新计算贴现天数
			if (!getModel().getDataEntity().getBoolean("iseditdiscountentry")) {
				Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(getModel(), null);
				getModel().setValue("discount_days", discountDay);
			}
		}

		// Deposit rows are rebuilt for the remaining drafts; fillDepositDataEntry does nothing
		// unless the bill is pay-off with deposit deduction on.
		if (e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0) {
			fillDepositDataEntry();
		}
		// Totals, currency, interest, net discount and collection are then recomputed from the
		// remaining rows for every trade type.
		this.sumDraftAmtAndCount();

		this.initFeilds();
		this.calcDiscountInterest();

		this.calcDiscAmt();
		calcCollection();
		this.initRefund(getModel().getDataEntity(true).getString("tradetype"));
	}

	/**
	 * 操作前校验：
	 * 1. 新增行、选票前须填写公司、票据类型、交易类型
	 * 2. 贴现提交时，浦发银行电票直连贴现须维护交易合同号，实付贴现利息与试算结果不一致时需确认
	 * 3. 选票时，拆分交易已有选中票据需确认，退票须先选择收付类型
	 * 4. 新增/删除拆分票据行，并重新计算第一行子票包数据
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Validates an operation before it runs and may cancel it, showing a confirmation whose
		// callback re-invokes the operation with these checks bypassed.
		super.beforeDoOperation(args);
		// A confirmed re-invocation had confirm set to false in confirmCallBack, so its checks are
		// skipped here.
		if (!confirm) {
			return;
		}
		// 1、获取操作 2、获取Model中DataEntity对象
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		DynamicObject draftBizBill = (DynamicObject) model.getDataEntity(true);
		// Adding a row or picking drafts needs company, draft type and trade type first, because
		// getDraftQFilters builds the picker filter from them.
		if ("newentry".equals(opKey) || "selectdraft".equals(opKey)) {
			DynamicObject company = draftBizBill.getDynamicObject("company");
			if (EmptyUtil.isEmpty(company)) {
				getView().showTipNotification(new CdmBizResource().getTipCompanyShort(), 2000);
				args.setCancel(true);
				return;
			}
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			if (EmptyUtil.isEmpty(draftType)) {
				getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
				args.setCancel(true);
				return;
			}
			String bizType = draftBizBill.getString("tradetype");
			if (EmptyUtil.isEmpty(bizType)) {
				getView().showTipNotification(new CdmBizResource().getTipBiztypeShort(), 2000);
				args.setCancel(true);
				return;
			}
		}

		if ("submit".equals(opKey)) {
			//电票直贴配置及必录控制
			String busicontractno = draftBizBill.getString("busicontractno");
			String tradtype = draftBizBill.getString("tradetype");
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			// On submit of a discount bill, an empty contract number prompts for confirmation when
			// the receiving body's bank category number is "BC-0032", the draft type's medium is
			// electronic and the company has a direct-connect configuration. The submit is
			// cancelled until the user answers.
			if (tradtype != null &&
					tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
				DynamicObject reBody = draftBizBill.getDynamicObject("recbody");
				String number = null;
				String billMedium = draftType.getString("billmedium");
				if (!ObjectUtils.isEmpty(reBody)) {
					DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
					if (EmptyUtil.isNoEmpty(bank_cate)) {
						number = bank_cate.getString("number");
					}
				}
				Object company = draftBizBill.getDynamicObject("company").getPkValue();
				boolean inElecticdirconset = isInElecticdirconset(company);
				//(浦发银行电票直连贴现)提交时，交易合同号必录
				if (StringUtils.isEmpty(busicontractno) && number != null &&
						number.equals("BC-0032") && BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && inElecticdirconset) {
					this.getView().showConfirm(ResManager.loadKDString("浦发银行电票直连贴现必须维护交易合同号，是否继续？", "TradeBillTplEdit_34", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_CALLBACK", this));
					args.setCancel(true);
				}
				DynamicObject tradeBill = this.getModel().getDataEntity();
				// Independently, when the helper finds that the entered actual interest differs
				// from the trial result, a second confirmation is shown. Both prompts use the same
				// callback id.
				boolean notNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(tradeBill);
				if (!notNeedConfirm) {
					showConfirmInfo(args, "CONFIRM_SUBMIT_CALLBACK");
				}
			}

		}

		if ("selectdraft".equals(opKey)) {
			Object tradeType = getModel().getValue("tradetype");
			// Choosing new drafts for a split bill that already has drafts needs confirmation,
			// because the split rows would be cleared. Refund bills need a receive/pay type first.
			// The selectdraft branch returns here, so the split-row checks below are not reached.
			if ("billsplit".equals(tradeType)) {
				DynamicObjectCollection selectedBills = getModel().getEntryEntity("entrys");
				if (selectedBills.getRowCount() > 0) {
					this.getView().showConfirm(ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
					args.setCancel(true);
				}
			}

			if ("refund".equals(tradeType)) {
				String rpType = getModel().getDataEntity().getString("rptype");
				if (EmptyUtil.isEmpty(rpType)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收付类型", "TradeBillTplEdit_33_4", "tmc-cdm-formplugin", new Object[0]), 2000);
					args.setCancel(true);
				}
			}
			return;
		}

		// Adding a sub-bill row requires a splittable draft and a first row with more than one
		// unit left. The new row takes one unit right after the last row's end flag, and the first
		// row's start moves up by one: with first row 3–7 and last row 1–2, the new row is 3–3 and
		// the first row becomes 4–7.
		if ("newsubentry".equals(opKey)) {
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25", "tmc-cdm-formplugin", new Object[0]));
			}
			DynamicObject draftBill = ((DynamicObject) entrys.get(0)).getDynamicObject("draftbill");
			boolean isSplit = draftBill.getBoolean("issplit");
			long subbillquantity = draftBill.getLong("subbillquantity");
			if (!isSplit) {
				throw new KDBizException(ResManager.loadKDString("已选票据不允许拆分", "TradeBillTplEdit_27", "tmc-cdm-formplugin", new Object[0]));
			}
			//计算已选票据可拆分数量
			DynamicObject subEntry = (DynamicObject) subEntrys.get(0);
			long firstSubBillEndFlag = subEntry.getLong("e_subbillendflag");
			long firstSubBillStartFlag = subEntry.getLong("e_subbillstartflag");
			// rang is the first row's end minus start, so 0 means it holds a single unit and has
			// none to give away.
			long rang = firstSubBillEndFlag - firstSubBillStartFlag;
			if (subbillquantity <= 1 || rang < 1) {
				throw new KDBizException(ResManager.loadKDString("已选票据可拆分数量不足，不能再增加拆分票据", "TradeBillTplEdit_26", "tmc-cdm-formplugin", new Object[0]));
			}

			// 新拆分出来的子票数量默认是1
			int size = subEntrys.size();
			long subbillquantity_N = 1;
			BigDecimal subbillStandarAmount_N = draftBill.getBigDecimal("standardbillamount");
			long e_subbillstartflag_N = ((DynamicObject) subEntrys.get(size - 1)).getLong("e_subbillendflag") + 1;
			long e_subbillendflag_N = e_subbillstartflag_N + subbillquantity_N - 1;
			String e_subbillRange = e_subbillstartflag_N + "-" + e_subbillendflag_N;


			//组装新子票包数据
			Map<String, Object> map = TradeBillAmountHelper.getSubDataMap(e_subbillendflag_N, e_subbillstartflag_N,
					subbillquantity_N, e_subbillRange, subbillStandarAmount_N);

			//组装成页面数据
			createSplitDataRow(dateModel, (DynamicObject) entrys.get(0), draftBill, map);

			//计算第一行子票包数据
			reCalcSubFirstLineData(subEntrys, 1);
			// size was taken before the row was added, so size − 1 is now the previous last row.
			// Its amount is locked, and only the new last row stays editable.
			this.getView().setEnable(false, size - 1, new String[]{"e_subbillamount"});
		}

		// Removing the last sub-bill row returns its units to the first row by moving the first
		// row's start back: deleting 3–3 turns first row 4–7 into 3–7. At least three rows must
		// exist, so two always remain.
		if ("deletesubentry".equals(opKey)) {
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25", "tmc-cdm-formplugin", new Object[0]));
			}
			if (subEntrys.size() <= 2) {
				throw new KDBizException(ResManager.loadKDString("拆分票据列表内的至少保留两张已拆分票据", "TradeBillTplEdit_28", "tmc-cdm-formplugin", new Object[0]));
			}
			//删除最后一行，其子票数量归还到第一行（第一行起始标识减去该数量）
			int size = subEntrys.size();
			DynamicObject subBillEndEntry = (DynamicObject) subEntrys.get(size - 1);

			long endSubBillQuantity = -(subBillEndEntry.getLong("e_subbillquantity"));
			dateModel.deleteEntryRow("subentrys", size - 1);
			//重新计算第一行子票包数据
			reCalcSubFirstLineData(subEntrys, endSubBillQuantity);
			// size − 2 is the new last row, which becomes editable again.
			this.getView().setEnable(true, size - 2, new String[]{"e_subbillamount"});
		}
	}

	// Cancels the current operation; a Yes in confirmCallBack re-invokes it by callback id.
	private void showConfirmInfo(BeforeDoOperationEventArgs args, String callBackID) {
		this.getView().showConfirm(ResManager.loadKDString("实付贴现利息与贴现试算结果不一致，是否继续？", "TradeBillTplEdit_34_1", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackID, this));
		args.setCancel(true);
	}

	/**
	 * 是否配置电票直贴
	 */
	private boolean isInElecticdirconset(Object company) {
		// A direct-connect configuration exists when a cdm_electicdirconset record matches both
		// the company and the fixed channel id.
		QFilter orgFilter = new QFilter("company", "=", company);
		orgFilter.and("directconnchannel", "=", Long.valueOf(544782186595789012L));
		DynamicObject electricDirect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset",
				"defaultaccount", orgFilter.toArray());
		return electricDirect != null;
	}


	//计算第一行子票包需要展示的信息
	private void reCalcSubFirstLineData(DynamicObjectCollection subEntrys, long changeNum) {
		//计算第一个子票
		DynamicObject subFirstEntry = (DynamicObject) subEntrys.get(0);
		// The first row keeps its end flag and moves its start by changeNum, and quantity and
		// amount follow. Start 3, end 7 and changeNum 1 give 4–7, quantity 4 and amount 4 ×
		// standard; a negative changeNum grows the row.
		BigDecimal subbillStandarAmount_N = subFirstEntry.getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");
		long firstSubBillEndFlag = subFirstEntry.getLong("e_subbillendflag");
		long firstNewSubBillStartFlag = subFirstEntry.getLong("e_subbillstartflag") + changeNum;
		getModel().setValue("e_subbillstartflag", firstNewSubBillStartFlag, 0);
		long firstNewSubBillQuantity = (firstSubBillEndFlag - firstNewSubBillStartFlag + 1);
		getModel().setValue("e_subbillquantity", firstNewSubBillQuantity, 0);
		BigDecimal quantity = new BigDecimal(firstNewSubBillQuantity);
		BigDecimal firstNewSubBillAmount = quantity.multiply(subbillStandarAmount_N);
		// Guarded, so the e_subbillamount branch does not treat the first row's new amount as a
		// user edit.
		skipPropChange = true;
		getModel().setValue("e_subbillamount", firstNewSubBillAmount, 0);//子票包金额
		String newSubFirstRange = firstNewSubBillStartFlag + "-" + firstSubBillEndFlag;
		getModel().setValue("e_subbillsrange", newSubFirstRange, 0);
	}


    // 操作之后需要更新view的key

    @Override
    public void afterLoadData(EventObject e) {
        // A loaded bill whose discount interest is missing, not numeric or not positive gets its
        // interest recomputed. A parse error is logged and treated as zero.
        super.afterLoadData(e);
        // 计算贴息
        Object value = getModel().getValue("discount_interest");
        BigDecimal decimal = new BigDecimal(BigInteger.ZERO);
        BigDecimal declength = new BigDecimal(BigInteger.ZERO);
        if (value != null) {
            try {
                decimal = new BigDecimal(value.toString());
            } catch (Exception e1) {
                logger.error("Exception is", e1);
            }
        }
        if (value == null || decimal.compareTo(declength) <= 0) {
            calcDiscountInterest();
        }
    }

    // Reacts after an operation has run: it opens the draft picker, caches draft ids after save,
    // updates the split count and refreshes the page.
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getOperationResult();
        String operateKey = args.getOperateKey();
        String tradeType = (String)this.getModel().getDataEntity().getString("tradetype");
        // The picker is a list of cdm_draftbillf7 filtered by getDraftQFilters. Split and refund
        // bills allow one draft, all others several. The result returns to closedCallBack under
        // "selectdraft".
        if (operateKey.equals("selectdraft")) {
            // 选择汇票
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            param.setShowTitle(false);
            param.setCloseCallBack(new CloseCallBack(this, "selectdraft"));
            // 添加传递参数 不同交易类型控制是否可以多选
            String caption = this.getCaption(tradeType);
            param.setCustomParam("tradeType", tradeType);
            param.setCaption(caption);
            param.getListFilterParameter().setQFilters(this.getDraftQFilters());
            if (!"billsplit".equals(tradeType) && !"refund".equals(tradeType)) {
                param.setMultiSelect(true);
            } else {
                param.setMultiSelect(false);
            }
            this.getView().showForm(param);
        } else if (operateKey.equals("save") ) {
            // After a save, the page cache holds the saved draft ids, so getDraftQFilters can keep
            // offering them.
            List<Object> draftBillIds = new ArrayList<>();
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entrys");
            entrys.stream().filter(p -> ! EmptyUtil.isEmpty(p.getDynamicObject("draftbill")))
                .forEach(v -> draftBillIds.add(v.getDynamicObject("draftbill").getPkValue()));
            if (! CollectionUtils.isEmpty(draftBillIds)) {
                getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
            }
            // 初始化付款单据分录
            this.initPayBillEntry();
        }else if (operateKey.equals("newsubentry") || operateKey.equals("deletesubentry")) {
            this.calculateDraftBillCount();
        }

        // 以下操作需要重新刷新界面
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            // 保存提交操作，需要考虑是否拆分多张票据
            if (! operateKey.equals("save") && ! operateKey.equals("submit")) {
                this.getView().invokeOperation("refresh");
            } else {
                // For save and submit, an equal-split bill reloads itself from storage and updates
                // the view only when the record exists. The loaded objects are not applied to the
                // model.
                boolean isequalsplit = (Boolean)this.getModel().getValue("isequalsplit");
                if ("billsplit".equals(tradeType) && isequalsplit) {
                    DynamicObject data = this.getModel().getDataEntity();
                    long dataId = data.getLong("id");
                    DynamicObject[] dataDb = BusinessDataServiceHelper.load(new Object[] {dataId}, data.getDynamicObjectType());
                    if (EmptyUtil.isNoEmpty(dataDb)) {
                        // 更新界面
                        this.getView().updateView();
                    }
                } else {
                    // 更新界面
                    this.getView().updateView();
                }
            }
        }

        // 更新界面
        if ("repay".equals(operateKey) || "rejectrefund".equals(operateKey)
            || "syncebstatus".equals(operateKey)) {
            // These operations reload the whole page through the refresh operation.
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * 拆分票据张数
     */
    private void calculateDraftBillCount() {
        // Only split bills count drafts this way, and the count is the number of sub-bill rows.
        // tradetype must be set, since its value is converted to a string.
        boolean tradeTypeStr = "billsplit".equalsIgnoreCase(this.getModel().getValue("tradetype").toString());
        if (! tradeTypeStr) {
            return;
        }
        AbstractFormDataModel dateModel = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection subEntrys = (DynamicObjectCollection)dateModel.getValue("subentrys");
        this.getModel().setValue("draftcount", subEntrys.size());
    }

    // Chooses the picker title: the issuing-registration title for pay-off, pay-side refunds and
    // pay-side splits, and the receiving-registration title otherwise. As a side effect, a split
    // bill with any other receive/pay type has rptype set to "receivebill", which raises the
    // rptype branch when the value changes.
    private String getCaption(String tradeType) {
        DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
        String rpType = draftTradeBill.getString("rptype");
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4",
                "tmc-cdm-formplugin", new Object[0]);
        } else {
            if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)
                && "paybill".equals(draftTradeBill.getString("rptype"))) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4",
                    "tmc-cdm-formplugin", new Object[0]);
            } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                if ("paybill".equals(rpType)) {
                    return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin", new Object[0]);
                } else {
                    this.getModel().setValue("rptype", "receivebill");
                    return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin",
                        new Object[0]);
                }
            } else {
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5",
                    "tmc-cdm-formplugin", new Object[0]);
            }
        }
    }

    // Buttons on the three account text fields open the bank picker for the endorsee, the pledgee
    // or the interest payer.
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control)evt.getSource();
        String keyName = key.getKey();
        switch (keyName) {
            case "bankacct":
                this.showBankInfo(true, false, false);
                break;
            case "pledgeeaccount":
                this.showBankInfo(false, true, false);
                break;
            case "payinterbankaccount":
                this.showBankInfo(false, false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Unaudit of a bill with a voucher needs confirmation. The callback invokes unaudit as an
        // operation, not as a toolbar click, so this check is not repeated.
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_unaudit", itemKey)) {
            Boolean isVoucherGen = (Boolean)this.getModel().getValue("isvoucher");
            logger.info("isVoucher is:" + isVoucherGen);
            if (isVoucherGen) {
                String billnoStr = this.getModel().getValue("billno").toString();
                this.getView()
                    .showConfirm(
                        String.format(
                            ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "TradeBillTplEdit_35",
                                "tmc-cdm-formplugin", new Object[0]),
                            billnoStr),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADE_CALLBACK", this));
                evt.setCancel(true);
            }
        }
        Object value = this.getModel().getValue("tradetype");
        // 确认完成前校验票据交易状态
        if (StringUtils.equals("bar_drawbill", itemKey)) {
            Object draftbilltranstatus = this.getModel().getValue("draftbilltranstatus");
            if (EmptyUtil.isNoEmpty(draftbilltranstatus) && "success".equals(draftbilltranstatus.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成",
                    "TradeBillDrawBillValidator_0", "tmc-cdm-business",
                    new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (DraftTradeTypeEnum.ENDORSE.getValue().equals(value)) {
                // 背书时需要填写业务办结日期
                this.fillBizFinishDate();
            } else {
                callDraftSave();
            }
        }
    }

    /** 弹窗填写业务办结日期 */
    private void fillBizFinishDate() {
        // 全局参数业务完成日期重新取值规则
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        //是否允许重新赋值业务办结日期
        boolean isAllowmodifydate = (boolean)TmcParameterHelper.getAppParameter(appId,
            ((DynamicObject)this.getModel().getValue("company")).getLong("id"),
            "isallowmodifydate");
        // The finish-date dialog is skipped, and drawbillsave runs directly, when the draft is
        // electronic with electag set, when either app parameter is off, or when the source is
        // "cdm-draftallocate". Otherwise a modal dialog seeded with bizdate returns to
        // closedCallBack under "cdm_bizfinishdate_back".
        boolean issucwriteback = (boolean)TmcParameterHelper.getAppParameter(appId,
            ((DynamicObject)this.getModel().getValue("company")).getLong("id"),
            "issucwriteback");
        DynamicObject draftBillType = (DynamicObject)this.getModel().getValue("drafttype");
        boolean isElect = null != draftBillType
            && Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
        boolean isElectTag = (boolean)this.getModel().getValue("electag");
        boolean isDraftallocate =
            "cdm-draftallocate".equalsIgnoreCase(this.getModel().getValue("source").toString());
        if ((isElect && isElectTag) || ! isAllowmodifydate || ! issucwriteback || isDraftallocate) {
            // 电票接入
            logger.info("is elect");
            this.callDraftSave();
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cdm_bizfinishdate");
            para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParam("bizdate", (Date)this.getModel().getValue("bizdate"));
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only two buttons are checked here. A split bill picking drafts shows the clear-split
        // confirmation without cancelling. The credit-limit picker is cancelled when no receiving
        // body is set or the amount is not above zero, and both messages can appear together.
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "selectdraft":
                Object tradeType = getModel().getValue("tradetype");
                DynamicObjectCollection subEntrys = (DynamicObjectCollection)getModel().getValue("subentrys");
                if ("billsplit".equals(tradeType)) {
                    this.getView()
                        .showConfirm(
                            ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32",
                                "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
                }
                break;
            // 授信占用前校验受理机构和票据金额
            case "creditlimited":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject recbody = dataEntity.getDynamicObject("recbody");
                BigDecimal amount = dataEntity.getBigDecimal("amount");
                if (EmptyUtil.isEmpty(recbody)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("授信占用需要明确使用受理机构的授信额度，请先选择受理机构",
                            "TradeBillTplEdit_32_1", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if (BigDecimal.ZERO.compareTo(amount) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择贴现的票据",
                        "TradeBillTplEdit_32_2", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Each Yes re-invokes the operation that raised the prompt. Apart from unaudit, confirm is
        // first set to false so beforeDoOperation does not prompt again.
        if ("CONFIRM_UNAUDITBILLTRADE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SELECTDRAFT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("selectdraft");
        }
        if ("CONFIRM_SUBMIT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("submit");
        }

        if ("CONFIRM_SAVE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("save");
        }
    }




	/**
	 * 需要校验所选票据是否已关联未付款付款单的交易类型
	 */




    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

		IDataModel model = this.getModel();

		// Handles the draft picker result: it rejects multi-draft splits and drafts held by unpaid
		// pay bills, refreshes discount days, clears split state and fills the rows.
		if (actionId.equals("selectdraft")) {// 选择票据回调处理
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if (EmptyUtil.isEmpty(rows)) {
				return;
			}
			Object tradeType = this.getModel().getValue("tradetype");
			List<Object> pks = new ArrayList<>();
            rows.stream().filter(o -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue()))
                    .forEach(v -> pks.add(v.getPrimaryKeyValue()));

			if ("billsplit".equals(tradeType) && rows.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("票据拆分只能选择一条票据", "TradeBillTplEdit_24",
						"tmc-cdm-formplugin", new Object[]{}));
			}
			// For pay-off, pay-interest and refund bills that are not on the receive side, any
			// selected draft linked to a cas_paybill whose status is not paid stops the selection,
			// and the message lists those draft numbers.
			if (payBillTradeKeyList.contains(tradeType)) {
				String rptypeStr = (String) this.getModel().getValue("rptype"); // 收付类型
				if (!"receivebill".equalsIgnoreCase(rptypeStr)) {// 收款类型不做校验
					Set<String> draftbillnoSet = new HashSet<>();// 记录已经和未付款的付款单关联的票据号
					QFilter qFilter = new QFilter("draftbill.fbasedataid", "in", pks);// 关联所选票据的付款单
					QFilter qFilter1 = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());// 未付款的付款单
					DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill",
							"id,draftbill", new QFilter[]{qFilter,qFilter1 });
					if (EmptyUtil.isNoEmpty(payObjs)) {
						if (payObjs.length > 0) {
							for (DynamicObject payObj : payObjs) {
								DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
								for (DynamicObject draftbill : draftbillColl) {// 遍历付款单关联的票据
									DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
									if(fbasedataid!=null && pks.contains(fbasedataid.getLong("id"))){
										String draftbillno = fbasedataid.getString("draftbillno");// 票据号
										draftbillnoSet.add(draftbillno);
									}
								}
							}
						}
					}
					if (EmptyUtil.isNoEmpty(draftbillnoSet)) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("所选票据 %s 已经关联了未付款的付款单!", "TradeBillTplEdit_24_1",
										"tmc-cdm-formplugin", new Object[]{}),
								draftbillnoSet.toString()));
					}
				}
			}

			// Discount bills without per-row editing get their discount days from the returned
			// rows before the drafts are filled.
			if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && !this.getModel().getDataEntity().getBoolean("iseditdiscountentry")){
				Integer discountDay=TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, returnData);
				model.setValue("discount_days", discountDay);
			}

			boolean isEqualSplit = false;
			// A split bill replaces its draft and split data completely. It also reads the
			// equal-split flag, which seeds each draft row's amount.
			if ("billsplit".equals(tradeType)) {
				model.deleteEntryData("entrys");
				// 清空基础资料
				model.setValue("bankaccount", null);
				model.setValue("recbody", null);
				model.setValue("recbodyname", null);
				model.setValue("currency", null);
				// 清空录入金额和张数
				model.setValue("amount", null);
				model.setValue("draftcount", null);
				// 清空明细分录信息
				model.deleteEntryData("subentrys");
				isEqualSplit = (boolean) this.getModel().getValue("isequalsplit");
			}

			// The rows are created first; split rows are then built from the first draft and the
			// draft count is taken from them. The last two calls do nothing for non-split bills.
			this.batchFillEntry(pks, isEqualSplit);
			this.fillSplitBillData();    // 再次填写拆分后的票据区间信息
			this.calculateDraftBillCount();
		}
		else if(returnData != null && ("payerBank".equals(actionId)||"pledgeBank".equals(actionId)
				||"agreepayinterest".equals(actionId))){// 选择银行账号
			ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
			//判断背书基础资料是供应商还是客户
			String payeeTypeText=null;
			DynamicObject beendorsor = null;
			if("payerBank".equals(actionId)){
				payeeTypeText = this.getModel().getDataEntity().getString("payeetypetext");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("beendorsor");
 			}else if("pledgeBank".equals(actionId)){
				payeeTypeText = this.getModel().getDataEntity().getString("pledgeetype");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("pledgeebase");
			}else{
				payeeTypeText = this.getModel().getDataEntity().getString("agreepayertype");
				beendorsor =(DynamicObject)model.getDataEntity().getDynamicObject("payerofinterest");
			}

			String bankAcct = "";
			// Supplier and customer pickers return a bank row of the supplier or customer, or a
			// bd_accountbanks record when the counterparty is an internal unit and the company is
			// not. Only the non-internal path also sets bank and raises isSetbank, so the bankacct
			// branch keeps that bank.
			if(payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")){
				Object entryKey = data.getEntryPrimaryKeyValues()[0];
				DynamicObject internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
				boolean isInternalOrg = BaseDataHelper.isInternalOrg(this.getModel().getDataEntity().getDynamicObject("company"));
				if(internalOrg!=null){
					if (isInternalOrg) {
						DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank",
								new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
						if(!EmptyUtil.isEmpty(bank)){
							DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
							if(!EmptyUtil.isEmpty(entryBank)){
								for(DynamicObject entry : entryBank){
									if(entry.getPkValue().equals(entryKey)){
										bankAcct = (String)entry.getString("bankaccount");
										break;
									}
								}
							}
						}

					}else{
						Object pkValue = data.getPrimaryKeyValues()[0];
						DynamicObject bankAccount= TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
						bankAcct=bankAccount.getString("bankaccountnumber");
					}
				}else{
					DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank",
							new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
					if(!EmptyUtil.isEmpty(bank)){
						DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
						if(!EmptyUtil.isEmpty(entryBank)){
							for(DynamicObject entry : entryBank){
								if(entry.getPkValue().equals(entryKey)){
									bankAcct = (String)entry.getString("bankaccount");
									model.setValue("bank",entry.getDynamicObject("bank"));
									isSetbank = true;
									break;
								}
							}
						}
					}
				}
			}else if(payeeTypeText.equals("bos_org")){
				Object pkValue = data.getPrimaryKeyValues()[0];
                DynamicObject bankAccount= TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                bankAcct=bankAccount.getString("bankaccountnumber");
			}else if(payeeTypeText.equals("bos_user")){
				Object pkValue = data.getPrimaryKeyValues()[0];
				DynamicObject erPayeer= TmcDataServiceHelper.loadSingle(pkValue, "er_payeer");
				bankAcct=erPayeer.getString("payeraccount");
			}

			// Writing the account raises the bankacct, pledgeeaccount or payinterbankaccount
			// branch, which resolves the bank from the number.
			if("payerBank".equals(actionId)){
				model.setValue("bankacct",bankAcct);
			}else if("pledgeBank".equals(actionId)){
				model.setValue("pledgeeaccount",bankAcct);
			}else{
				model.setValue("payinterbankaccount",bankAcct);
			}

		}else if (StringUtils.equals("creditlimited", actionId)) {
			// The credit-limit picker returns JSON. The bill takes the chosen limit, the real
			// business amount as its amount, and the occupied currency and exchanged amount.
			if (returnData instanceof String) {
				CreditLimitF7ResBean res = (CreditLimitF7ResBean) SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
				Long creditLimitId = res.getCreditLimitId();
				this.getModel().setValue("creditlimited", creditLimitId);
				this.getModel().setValue("amount", res.getRealBizAmt());
				this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
				this.getModel().setValue("amountofcredit", res.getExchangeAmt());
			}
		}else if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
			ParamMap dataMap = (ParamMap)returnData;
			if (dataMap!=null){
				// The chosen finish date is written to the stored bill and to the model. The save
				// runs in a new transaction, so it commits on its own, and a failure is only
				// logged.
				QFilter qFilter1 = new QFilter("id", "in", this.getModel().getDataEntity().getLong("id"));
				final DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_drafttradebill",
						"id,bizfinishdate", new QFilter[]{qFilter1});
				if (EmptyUtil.isNoEmpty(cdmPayBillList)) {
					Date payDate = (Date) dataMap.get("finishdate");
					logger.info("is cdm_bizfinishdate_back payDate is:"+payDate);
					DynamicObject dynamicObject = cdmPayBillList[0];
					dynamicObject.set("bizfinishdate", payDate);
					this.getModel().setValue("bizfinishdate", payDate);
					// 在独立事务中保存业务完成日期
					try (TXHandle tx = TX.requiresNew()) {
						try {

							TmcDataServiceHelper.save(new DynamicObject[]{dynamicObject});
						} catch (Exception e) {
							logger.error("e:", e);
						}
					}
				}
			}
			// drawbillsave then runs whenever the dialog returned data, even when the stored bill
			// was not found.
			if(dataMap!=null){
				Object value = this.getModel().getValue("bizfinishdate");
				logger.info("is cdm_bizfinishdate_back date is:"+value);
				callDraftSave();
			}
		}
	}


	private void callDraftSave(){
		// A failed drawbillsave is only logged here.
		OperateOption op = OperateOption.create();
		OperationResult operationResult = this.getView().invokeOperation("drawbillsave", op);
		if (!operationResult.isSuccess()) {
			logger.info("edit operationResult.getMessage:" + operationResult.getMessage());
		}
	}



	/**
	 * 显示:背书信息、质押信息、支付利息信息
	 */
	private void showBankInfo(boolean isEndorse, boolean isPledge, boolean isAgreeInterest) {

		// Opens the bank-account list for the chosen counterparty. Exactly one flag is expected to
		// be true, and it picks the type and base-data fields. Free-text counterparties get a tip
		// instead, and so does an empty counterparty.
		IDataModel model = this.getModel();
		DynamicObject draftTradeBill = model.getDataEntity(true);
		DynamicObject payer = null;
		String payeeTypeText=null;
		DynamicObject beendorsor = null;
		if(isEndorse){
			payer = draftTradeBill.getDynamicObject("beendorsor");
			payeeTypeText = draftTradeBill.getString("payeetypetext");
			beendorsor = draftTradeBill.getDynamicObject("beendorsor");
		}else if(isPledge){
			payer = draftTradeBill.getDynamicObject("pledgeebase");
			payeeTypeText = draftTradeBill.getString("pledgeetype");
			beendorsor = draftTradeBill.getDynamicObject("pledgeebase");
		}else if(isAgreeInterest){
			payer = draftTradeBill.getDynamicObject("payerofinterest");
			payeeTypeText = draftTradeBill.getString("agreepayertype");
			beendorsor = draftTradeBill.getDynamicObject("payerofinterest");
		}

		// 当背书基础资料为“其他”时，提示输入框
		if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
			if(isEndorse){
				this.getView().showTipNotification(ResManager.loadKDString("请手动填写被背书人银行账号", "TradeBillTplEdit_8",
						"tmc-cdm-formplugin", new Object[]{}));
			}else{
				if (isPledge){
					this.getView().showTipNotification(ResManager.loadKDString("请手动填写质权人银行账号", "TradeBillTplEdit_23",
							"tmc-cdm-formplugin", new Object[]{}));
				}else if(isAgreeInterest){
					this.getView().showTipNotification(ResManager.loadKDString("请手动填写付息人银行账号", "TradeBillTplEdit_23_1",
							"tmc-cdm-formplugin", new Object[]{}));
				}

			}
			return;
		}
		// 背书基础资料判空
		if (null == payer) {
			if(isEndorse){
				this.getView().showTipNotification(new CdmBizResource().getTipPayerShort());
			}else if(isPledge){
				this.getView().showTipNotification(new CdmBizResource().getTipPledgeShort());
			}else if(isAgreeInterest){
				this.getView().showTipNotification(new CdmBizResource().getTipAgreePayShort());
			}
			return;
		}

		String payerEntityType = payer.getDataEntityType().getName();
		Object payerId = payer.getPkValue();

		DynamicObject entity = TmcDataServiceHelper.loadSingle(payerId, payerEntityType);
		DynamicObjectCollection entryBank = null;
		String msg = "";

		DynamicObject internalOrg = null;
		// Internal-unit lookups apply to suppliers and customers only.
		if("bd_supplier".equals(payeeTypeText)||"bd_customer".equals(payeeTypeText)){
			internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
		}
		ListShowParameter lsp = new ListShowParameter();
		boolean isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
		// The list depends on the counterparty's entity. Suppliers and customers show their own
		// bank rows, or the internal unit's bd_accountbanks when the company is not internal;
		// organisations show their normal bank accounts; users show their payee records. Missing
		// data gives a message instead of a list.
		switch (payerEntityType) {
			// 循环列表显示供应商银行
			case "bd_supplier":
				entryBank = entity.getDynamicObjectCollection("entry_bank");
				if (entryBank.size() < 1 && internalOrg==null) {
					msg = ResManager.loadKDString("请先维护供应商银行信息", "TradeBillTplEdit_6",
							"tmc-cdm-formplugin", new Object[]{});
				} else {
					if(internalOrg!=null){
						if (isInternalOrg) {
							lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
						}else{
							long orgID = (internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString()));
							QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
							boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
							if (isExists) {
								lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
							}else {
								msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
										"tmc-cdm-formplugin", new Object[]{});
							}
						}
					}else{
						lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
					}
				}
				break;
			// 循环列表显示客户银行
			case "bd_customer":
				entryBank = entity.getDynamicObjectCollection("entry_bank");
				if (entryBank.size() < 1 && internalOrg==null) {
					msg = ResManager.loadKDString("请先维护客户银行信息", "TradeBillTplEdit_7",
							"tmc-cdm-formplugin", new Object[]{});
				} else {
					if(internalOrg!=null){
						if (isInternalOrg) {
							lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
						}else{
							long orgID = (internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString()));
							QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
							boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
							if (isExists) {
								lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
							}else {
								msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
										"tmc-cdm-formplugin", new Object[]{});
							}
						}
					}else{
						lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
					}
				}
				break;
			// 循环列表显示本企业银行
			case "bos_org":
				// 得到银行账号过滤条件
				long orgID = (beendorsor == null ? 0 : Long.parseLong(beendorsor.getPkValue().toString()));
				QFilter filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
				QFilter filterNormal = BankAccountHelper.getNormalBankStatusFilter();
				filter = filter.and(filterNormal);
				boolean isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
				if (isExists) {
					lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
				} else {
					msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9",
							"tmc-cdm-formplugin", new Object[]{});
					break;
				}
				break;

			// 循环列表显示个人收款信息
			case "bos_user":
				boolean exists = TmcDataServiceHelper.exists("er_payeer", new QFilter[]{new QFilter("payer.id", "in",
						payerId)});

				if (exists) {
					lsp = ListConstructorHelper.getErPayeerAcctShowParameter(payerId);
				} else {
					msg = ResManager.loadKDString("请先维护职员收款信息", "TradeBillTplEdit_10",
							"tmc-cdm-formplugin", new Object[]{});
				}
				break;

		// 循环列表显示其他
		case "other":
			lsp = null;
			break;
		default:
			break;
		}
		if (!EmptyUtil.isEmpty(msg)) {
			this.getView().showTipNotification(msg, 2000);
		} else if (lsp != null) {
			String actionId = null;
			if(isEndorse){
				actionId = "payerBank";
			}else if(isPledge){
				actionId = "pledgeBank";
			}else if(isAgreeInterest){
				actionId = "agreepayinterest";
			}
			// The close callback id tells closedCallBack which account field to fill.
			CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
			lsp.setCloseCallBack(closeCallBack);
			this.getView().showForm(lsp);
		}
	}

	// 计算贴现利息金额
	private void calcDiscAmt() {
		// The net discount amount comes from TradeBillAmountHelper, using the current data entity.
		getModel().setValue("discamt", TradeBillAmountHelper.calcDiscAmt(getModel().getDataEntity(true)));
	}







    /**
     * 清空金额信息，待计算
     */
    private void clearBankAmt(){
        // Bank-paid and own interest are reset only when non-zero, and each write is guarded so no
        // branch runs.
        BigDecimal owndiscountinterest = (BigDecimal) getModel().getValue("owndiscountinterest");
        BigDecimal payinteramount_bank = (BigDecimal) getModel().getValue("payinteramount_bank");
        if(null != owndiscountinterest && BigDecimal.ZERO.compareTo(owndiscountinterest) != 0) {
            skipPropChange = true;
            getModel().setValue("owndiscountinterest", 0);
        }
        if(null != payinteramount_bank && BigDecimal.ZERO.compareTo(payinteramount_bank) != 0) {
            skipPropChange = true;
            getModel().setValue("payinteramount_bank", 0);
        }
    }


    /**
     * 计算贴现息
     */
    private void calcDiscountInterest(){
        // Computes header-level interest for all drafts. discount_interest and, with agreed
        // payment, payinterestamount are written without events, so their branches do not
        // recompute. The total always adds the helper's payinterestamount, which is zero when
        // absent.
        boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
        Map<String, BigDecimal> stringBigDecimalMap = TradeBillAmountHelper.calcDiscountInterest(getModel().getDataEntity(true));
        BigDecimal interest = stringBigDecimalMap.getOrDefault("discount_interest",BigDecimal.ZERO);
        BigDecimal payinterestamount = stringBigDecimalMap.getOrDefault("payinterestamount",BigDecimal.ZERO);
        BigDecimal roughly_interest = stringBigDecimalMap.getOrDefault("roughly_interest",BigDecimal.ZERO);
        if (ispaybyagree) {
            // 勾选【约定利息代付】时带出代付利息
            setValWithoutPropChgEvt(getView(), getModel(),"payinterestamount", payinterestamount);
        }
        // 贴现息
        setValWithoutPropChgEvt(getView(), getModel(),"discount_interest", interest);
        // 总计息 = 贴现息+代付利息
        getModel().setValue("alldiscountinterest", interest.add(payinterestamount));
        // 粗息
        getModel().setValue("roughly_interest", roughly_interest);
    }


    /**
     * 计算托收金额
     */
    private void calcCollection(){
        // The collection amount comes from the helper, using the current data entity.
        getModel().setValue("collection", TradeBillAmountHelper.calcCollection( getModel().getDataEntity(true)));
    }

    /**
     * 校验手续费是否超过合计金额
     */
    private void verifyPoundage(){
        IDataModel model = getModel();
        DynamicObject tradeBill = model.getDataEntity(true);
        BigDecimal sumAmt = tradeBill.getBigDecimal("amount"); //合计金额
        BigDecimal poundage = tradeBill.getBigDecimal("poundage"); //手续费
        // Poundage is only checked when non-zero. Without a total it is refused and zeroed; when
        // larger than the total it is zeroed too, for example total 1000 with poundage 1200.
        // Writing zero raises the poundage branch again, which stops at the zero check here.
        if (poundage == null || poundage.floatValue() == 0 ) return;
        //金额为空或为0
        if (sumAmt == null || sumAmt.floatValue() == 0){
            getView().showTipNotification(ResManager.loadKDString("填写手续费前，请先选票。", "CdmBizResource_77", "tmc-cdm-formplugin", new Object[0]),2000);
            model.setValue("poundage", BigDecimal.ZERO);
            return;
        }
        //手续费超过合计金额
        if(poundage.floatValue() > sumAmt.floatValue()){
            getView().showTipNotification(ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-formplugin", new Object[0]),2000);
            model.setValue("poundage", BigDecimal.ZERO);
        }
    }

    /**
     * 初始化界面字段
     */
    private void initFeilds() {
        // A single currency across the drafts becomes the bill currency. Several currencies show a
        // tip and clear it, and no currency clears it as well.
        DynamicObject tradeBill = getModel().getDataEntity(true);
        // 收集分录票据的币种及承兑人名称
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue()));
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> recBodyNames.add(v.getDynamicObject("draftbill").getString("acceptername")));
        }
        if (currencyIds.size() != 1) {
            if(currencyIds.size() > 1) {
                getView().showTipNotification(new CdmBizResource().getTipCurrencyDiff());
            }
            //如果只有不同币种的数据，清空当前币种。如果不是币种不同，则表示为空。
            getModel().setValue("currency",null);
        }else {
            getModel().setValue("currency",currencyIds.iterator().next());
        }

        // 托收且为商业结算时，若票据承兑人名称不唯一，则清空收款人单位名称
        String tradeType = getModel().getDataEntity(true).getString("tradetype");
        DynamicObject draftType = getModel().getDataEntity(true).getDynamicObject("drafttype");

        if(null != draftType){
            String setTlementType = draftType.getString("settlementtype");
            // Collect bills on business-settled draft types clear the receiving body name unless
            // all drafts share exactly one acceptor name.
            if(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType) &&  recBodyNames.size() != 1) {
                getModel().setValue("recbodyname", null);
            }
        }
    }

    /**
     * 显示单据体持票人
     */
    private void showRecBody() {
        // Collect, discount, trusteeship and pay-interest bills show the receiving-body picker and
        // hide its text; other trade types hide both. The picker is required except on discount,
        // where setMustByIsPayByAgree sets the agreed-payment marks, and pay-interest also
        // requires the bank account.
        IFormView view = getView();
        DynamicObject draftType = getModel().getDataEntity(true).getDynamicObject("drafttype");
        String tradeType = getModel().getDataEntity(true).getString("tradetype");
        if (EmptyUtil.isEmpty(draftType)) {
            // 如果票据类型为空, 则单据体的持票人都隐藏
            view.setVisible(Boolean.FALSE, new String[]{"recbody","recbodyname"});
            return;
        }
        // 托收、贴现、托管、代理付息时, 持票人显示f7, 文本隐藏
        // 其他交易类型, 持票人f7和文本都隐藏
        boolean isShow = false;
        if (!(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) ||
                DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) ||
                DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)  )) {
            view.setEnable(Boolean.TRUE, new String[]{"recbody","recbodyname"});
            view.setVisible(isShow,new String[]{"recbody"});
            view.setVisible(isShow,new String[]{"recbodyname"});

        }else  {
            //票据业务
            view.setVisible(Boolean.TRUE, new String[]{"recbody"});
            view.setVisible(Boolean.FALSE, new String[]{"recbodyname"});
            if(!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                BasedataEdit recbody = view.getControl("recbody");
                recbody.setMustInput(Boolean.TRUE);
            }else {
                setMustByIsPayByAgree();
            }
            if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                BasedataEdit bankAccount = view.getControl("bankaccount");
                bankAccount.setMustInput(Boolean.TRUE);
            }
            TextEdit recbodyName = view.getControl("recbodyname");
            recbodyName.setMustInput(Boolean.FALSE);
        }
    }

    /**
     * 根据是否代付利息 来设置必填
     */
    private void setMustByIsPayByAgree(){
        // The agreed-payment fields are required only when ispaybyagree is on. The payer picker is
        // required unless the payer type is "other", where the payer name is required instead, and
        // the per-row agreed amount also needs per-row editing.
        IFormView view = getView();
        boolean isPayByAgree = getModel().getDataEntity().getBoolean("ispaybyagree");
        String agreepayertypeStr = getModel().getDataEntity().getString("agreepayertype");
        boolean isEditdiscountentry = getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean isOtherType = "other".equals(agreepayertypeStr);
        BasedataEdit payerofinterest = view.getControl("payerofinterest");
        TextEdit payerofinterestname = view.getControl("payerofinterestname");
        DecimalEdit agreerate = view.getControl("agreerate");
        ComboEdit agreepayertype = view.getControl("agreepayertype");
        TextEdit payinterbankaccount = view.getControl("payinterbankaccount");
        BasedataEdit payinteropenbank = view.getControl("payinteropenbank");
        AmountEdit payinterestamount = view.getControl("payinterestamount");
        AmountEdit dis_payinterestamount = view.getControl("dis_payinterestamount");
        payerofinterest.setMustInput(isPayByAgree && !isOtherType);
        agreerate.setMustInput(isPayByAgree);
        agreepayertype.setMustInput(isPayByAgree);
        payinterbankaccount.setMustInput(isPayByAgree);
        payinteropenbank.setMustInput(isPayByAgree);
        payinterestamount.setMustInput(isPayByAgree);
        dis_payinterestamount.setMustInput(isPayByAgree && isEditdiscountentry);
        // 付息人 类型为 其他
        payerofinterestname.setMustInput(isPayByAgree && isOtherType);
    }

    /**
     * 票据数量及票据合计金额
     */
    private void sumDraftAmtAndCount() {
        // The helper returns the draft count and total face amount. With no drafts left, the draft
        // type is cleared, which raises the drafttype branch and clears the dependent header
        // fields.
        Tuple<Integer, BigDecimal> totalAmountAndCount = TradeBillAmountHelper.sumDraftAmtAndCount(getModel().getDataEntity(true));
        int count = totalAmountAndCount.item1;
        BigDecimal totalAmount = totalAmountAndCount.item2;
        if (0 == count) {
            getModel().setValue("drafttype", null);
        }
        getModel().setValue("amount", totalAmount);
        getModel().setValue("draftcount", count);
    }

    // Adds picker filters when controls are initialised. The lambdas capture draftBill, the data
    // entity object at this moment, and read its fields each time a picker opens.
    @Override
    protected void initControlEvi() {

        DynamicObject draftBill = getModel().getDataEntity(true);

        BasedataEdit draftBillF7 = getControl("draftbill");

        // 票据编辑过滤条件
        draftBillF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = getDraftQFilters();
            String tradeType = draftBill.getString("tradetype");
            String rpTypeStr = draftBill.getString("rptype");
            // 新增分录弹框标题适应交易类型
            String caption = getCaption(tradeType);
            showParameter.setCaption(caption);
            // Receive-side refunds allow only one draft per pick.
            if("refund".equals(tradeType) && "receivebill".equals(rpTypeStr)){
                //申请退票单据体票据为单条
                showParameter.setMultiSelect(false);
            }

            showParameter.getListFilterParameter().setQFilters(qFilters);
        });

        BasedataEdit bankAcctF7 = getControl("bankaccount");

        // 银行账户过滤条件
        bankAcctF7.addBeforeF7SelectListener(evt -> {
            // The bank account picker needs a draft type first and otherwise throws. It then
            // offers accounts in normal or frozen status assigned to the company, using id 0 when
            // no company is set.
            if (EmptyUtil.isEmpty(draftBill.getDynamicObject("drafttype"))){
                throw new KDBizException(ResManager.loadKDString("请先维护票据类型","TradeBillTplEdit_2021102801",
                        "tmc-cdm-formplugin",new Object[0]));
            }
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();//账户过滤
            DynamicObject company = draftBill.getDynamicObject("company");
            List<QFilter> qFilters = new ArrayList<>();

            qFilters.add(new QFilter("acctstatus", "in", new String[]{BankAcctStatusEnum.NORMAL.getValue(), "freeze"}));
            long orgID = company == null ? 0 : Long.parseLong(company.getPkValue().toString());
            QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
            qFilters.add(accountAuthAssignFilter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        });
    }

    // Builds the draft picker filter from the bill: currency, company and draft type when set, no
    // bill pool, audited drafts not already in the grid, and then receive/pay type and status
    // rules per trade type.
    private List<QFilter> getDraftQFilters(){
        IDataModel model = getModel();
        List<QFilter> qFilters = new ArrayList<>(10);

        DynamicObject draftTradeBill = model.getDataEntity(true);
        // 币种过滤
        DynamicObject currency = draftTradeBill.getDynamicObject("currency");
        if (!EmptyUtil.isEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }

        // 票据池强控
        qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));

        // 公司过滤
        DynamicObject company = draftTradeBill.getDynamicObject("company");
        if (!EmptyUtil.isEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }

        // 带入表头票据类型
        DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }


		/*
			分录中已选的票据ID: selectedDaftIds
			页面缓存selectedDraft中的票据ID: draftIds
			缓存中不在分录内的票据ID: targetIds
		*/
        List<Object> selectedDaftIds = new ArrayList<>();
        DynamicObjectCollection entrys = model.getEntryEntity("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
            entrys.stream().filter(v -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
        }

        // 排除已有分录带入的票据ID
        if (selectedDaftIds.size() > 0) {
            // Drafts already in the grid are excluded, so the same draft cannot be added twice.
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }

        // 只可选择已审核的票据
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        // 取页面缓存中已选且不在分录中的票据ID
        List<Object> draftIds = JSON.parseObject(getPageCache().get("selectedDraft"), List.class);
        // Holds the ids cached in selectedDraft that are no longer in the grid. The cache must
        // exist; afterBindData and the save path store it.
        List<Object> targetIds = new ArrayList<>();
        String tradeType = draftTradeBill.getString("tradetype");
        draftIds.stream().filter(v ->!selectedDaftIds.contains(v) ).forEach(o -> targetIds.add(o));

        // 筛选票据可用金额大于0
        QFilter qFilterLock = new QFilter("availableamount", ">", 0);

        // 恢复页面选择的票据
        if (targetIds.size() > 0) {
            // A draft passes when its available amount is above zero or it is one of these ids. A
            // draft fully used by this bill, removed and picked again, therefore still appears.
            qFilterLock.or(new QFilter("id", "in", targetIds));
        }

        if(payBillTradeKeyList.contains(tradeType)) {
            String value = (String) getModel().getValue("rptype");
        }


        qFilters.add(qFilterLock);

        // Pay-off takes issued drafts only. Split takes splittable registered drafts with more
        // than one sub-bill and a positive amount. Pay-interest takes drafts not yet
        // interest-paid, endorsed on the receive side or registered on the pay side. Refund is
        // handled below, and every other type takes received drafts.
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            // 付票兑付。 来源只能选择 付票
            qFilters.add(new QFilter("rptype", "=", "paybill"));
        } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
            qFilters.add(new QFilter("issplit", "=", "1"));
            qFilters.add(new QFilter("subbillquantity", ">", 1));
            qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            qFilters.add(new QFilter("amount", ">", 0));
            // 过滤来源
            String rptype = draftTradeBill.getString("rptype");
            if (rptype != null && rptype.length() > 0) {
                qFilters.add(new QFilter("rptype", "=", rptype));
            }
        } else if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
            // 代付息：
            String rptype = (String)getModel().getValue("rptype");
            qFilters.add(new QFilter("ispayinterest", "=", "0") );
            qFilters.add(new QFilter("rptype", "=", rptype));
            if("receivebill".equalsIgnoreCase(rptype)) {
                // 收票代付息：已背书
                qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));
            }else {
                // 付票代付息：已登记
                qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            }
        } else if(!DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
            // 其他来源默认收票
            qFilters.add(new QFilter("rptype", "=", "receivebill"));
        }

        // Refunds exclude drafts already refunded. With no receive/pay type, "receivebill" is
        // assumed and written to the bill, which raises the rptype branch. Receive-side refunds
        // take endorsed drafts, and pay-side refunds take the statuses from getOperableStatus.
        if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
            //申请退票
            qFilters.add(new QFilter("isrefund","=","0").or(QFilter.isNull("isrefund")));
            String rptype = draftTradeBill.getString("rptype");
            if (rptype != null && rptype.length() > 0) {
                qFilters.add(new QFilter("rptype", "=", rptype));
            }else {
                rptype = "receivebill";
                getModel().setValue("rptype","receivebill");
            }
            if("receivebill".equals(rptype)){
                //收票退票：已背书
                qFilters.add(new QFilter("draftbillstatus", "in", new String[]{DraftBillStatusEnum.ENDORSED.getValue()}));
            }else {
                qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
            }
        }else if(!DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
            qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
        }

        // Endorse bills accept only transferable drafts.
        if(DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)){
            qFilters.add(new QFilter("istransfer", "=", "1"));
        }

        // 付票兑付或来源为付票时，只选转账成功的票据
        String rpType = draftTradeBill.getString("rptype");
        // Pay-off bills, and any pay-side bill, also require a successful transfer status.
        if (StringUtils.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType) || StringUtils.equals(rpType, ReceivePayTypeEnum.PAYBILL.getValue())) {
            qFilters.add(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
        }


        return qFilters;
    }






	// Fills the selected-draft grid from the picked ids. Each row's amount is the available
	// amount, or 0.01 for an equal split, and the old electronic status follows the same split
	// rule as afterBindData.
	private void batchFillEntry(List<Object> draftIds, boolean equalSplit) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		String tradeType = ((DynamicObject) model.getDataEntity(true)).getString("tradetype");
		List<Long> draftListIds = (List<Long>) draftIds.stream().filter(Objects::nonNull).map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());

		String selectProperties = "acceptername,amount,draftbilltype,currency,company,draftbillstatus,ispayinterest,draftbillexpiredate,eledraftstatus,issplit,eledraftstatusnew,elccirculatestatus,availableamount,subbillrange,subbillquantity,subbillstartflag,subbillendflag";
		DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7", selectProperties, new QFilter[] { new QFilter("id", "in", draftListIds) });
		// Clears the empty placeholder row before batch creation.
		model.forceClearNoDataRow();
		//初始化的原始静态的table是有分录的，会生成一条空的行，所以清空一下
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("draftbill", new Object[0]);
		vs.addField("billamt", new Object[0]);
		vs.addField("billamountfield", new Object[0]);
		vs.addField("subbillrangefield", new Object[0]);
		vs.addField("subbillquantityfield", new Object[0]);
		vs.addField("subbillstartflagfield", new Object[0]);
		vs.addField("subbillendflagfield", new Object[0]);
		vs.addField("oldstatus", new Object[0]);
		vs.addField("billoldelestatus", new Object[0]);
		DynamicObjectCollection draftEntry = new DynamicObjectCollection();


		for (int i = 0; i < drafts.length; i++) {
			DynamicObject draft = drafts[i];
			draftEntry.add(draft);
			if (i == 0) {
				// The first loaded draft sets draft type and company before the new rows are
				// created, so the drafttype branch, if it runs, cannot remove them. The company is
				// then locked.
				model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
				model.setValue("company", draft.getDynamicObject("company").getPkValue());
				getView().setEnable(Boolean.FALSE, new String[] { "company" });
			}
			boolean isSplitAndEleBill = isSplitAndEleBill(draft);
			String billEleOldStauts = draft.getString("eledraftstatus");
			if (isSplitAndEleBill)
				billEleOldStauts = draft.getString("eledraftstatusnew");
			BigDecimal transAmount = draft.getBigDecimal("availableamount");
			if (equalSplit)
				transAmount = new BigDecimal("0.01");
			BigDecimal draftAmount = draft.getBigDecimal("amount");
			String subRange = draft.getString("subbillrange");
			long quantity = draft.getLong("subbillquantity");
			long startFlag = draft.getLong("subbillstartflag");
			long endFlag = draft.getLong("subbillendflag");
			vs.addRow(new Object[] { draft
					.getPkValue(), transAmount, draftAmount, subRange, Long.valueOf(quantity), Long.valueOf(startFlag), Long.valueOf(endFlag), draft
					.getString("draftbillstatus"), billEleOldStauts });
		}
		model.batchCreateNewEntryRow("entrys", vs);
		// The raw draft records are passed with the flag true, so discount rows take face amounts
		// from them directly.
		fillDisBillDataByEntry(draftEntry, true);
		//填充抵扣
		fillDepositDataEntry();
		//汇总票面金额
		sumDraftAmtAndCount();
		//重算贴现利息
		calcDiscountInterest();
		//重算贴现净额
		calcDiscAmt();
		//汇总代收金额
		calcCollection();
		initFeilds();
		//同时重置退回原因的隐藏标识
		initRefund(tradeType);
	}

	private void fillSplitBillData() {
		// Split bills only. The first row's draft must be splittable; its latest split data is
		// read again, all sub-bill rows are replaced by the helper's two rows, and the first row's
		// amount is locked.
		boolean tradeTypeStr = "billsplit".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		if (!tradeTypeStr) {
			return;
		}
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		DynamicObjectCollection entrys = (DynamicObjectCollection) getModel().getValue("entrys");
		DynamicObject entry = (DynamicObject) entrys.get(0);
		DynamicObject draftBillDy = entry.getDynamicObject("draftbill");
		boolean isSplit = draftBillDy.getBoolean("issplit");
		if (!isSplit) {
			return;
		}
		long draftId = draftBillDy.getLong("id");
		DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7",
				String.join(",", "id", "standardbillamount", "subbillrange", "amount", "availableamount", "subbillendflag", "subbillstartflag", "subbillquantity", "supperbillamount"),
				new QFilter[] { new QFilter("id", "=", Long.valueOf(draftId)) });
		//初始化的原始静态的table是有分录的，会生成一条空的行，所以清空一下
		getModel().forceClearNoDataRow();
		DynamicObjectCollection subEntrys = (DynamicObjectCollection) getModel().getValue("subentrys");
		if (subEntrys.size() > 0)
			subEntrys.clear();
		Map<String, Object> map = TradeBillAmountHelper.addFisrtSplitEntry(draftBillDyDbNew, BigDecimal.ZERO);
		createSplitDataRow(model, entry, draftBillDyDbNew, map);
		getView().setEnable(Boolean.valueOf(false), Integer.valueOf(0), new String[] { "e_subbillamount" });
		Map<String, Object> mapSec = TradeBillAmountHelper.addSecondSplitEntry(draftBillDyDbNew, BigDecimal.ZERO);
		createSplitDataRow(model, entry, draftBillDyDbNew, mapSec);
	}

	private void fillDisBillDataByEntry(DynamicObjectCollection entrys, boolean selectBillAndEntryFill) {
		"payinterest".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		// Works only with per-row editing on. One discount row is created per draft not yet
		// interest-paid. Its amount is the draft's face amount for raw draft records, or the grid
		// row's amount otherwise.
		boolean isEditDis = getModel().getDataEntity().getBoolean("iseditdiscountentry");
		if (!isEditDis) {
			return;
		}
		if (EmptyUtil.isEmpty(entrys)) {
			return;
		}
		// When the header has no currency, the precision comes from the first currency found among
		// the rows, and is 2 otherwise.
		DynamicObject currency = getModel().getDataEntity().getDynamicObject("currency");
		Set<Object> currencyIds = new HashSet<>();
		if (EmptyUtil.isEmpty(currency) && !EmptyUtil.isEmpty(entrys)) {
			entrys.stream().filter(row -> !EmptyUtil.isEmpty(row.getDynamicObject("currency"))).forEach(row -> {
				currencyIds.add(row.getDynamicObject("currency").getPkValue());
			});
		}
		int entrySize = entrys.size();
		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry = entrys.get(i);
			DynamicObject draftBillDy = null;
			if (selectBillAndEntryFill) {
				draftBillDy = entry;
			} else {
				draftBillDy = entry.getDynamicObject("draftbill");
			}
			boolean isPayInterest = draftBillDy.getBoolean("ispayinterest");
			draftBillDy.getLong("id");
			if (isPayInterest) {
				continue;
			}
			getModel().forceClearNoDataRow();
			BigDecimal dis_billAmount = draftBillDy.getBigDecimal("amount");
			if (!selectBillAndEntryFill) {
				dis_billAmount = entry.getBigDecimal("billamt");
			}
			Date dis_expireDate = draftBillDy.getDate("draftbillexpiredate");
			int dis_days = ((Integer) getModel().getValue("discount_days")).intValue();
			Date bizDate = (Date) getModel().getValue("bizdate");
			// Rough interest = amount × rate × days / basis, where days run from business date to
			// expiry, minus one, plus the header discount days. A rate of 3.65 gives 0.0365, and
			// 90 days on a 365 basis gives 0.009, so 100000 yields 900.00.
			BigDecimal rate = ((BigDecimal) getModel().getValue("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
			int interestday = Integer.parseInt((String) getModel().getValue("interestday"));
			int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
			int amtprecision = 2;
			if (!EmptyUtil.isEmpty(currency)) {
				amtprecision = currency.getInt("amtprecision");
			} else {
				DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "id,name,amtprecision", new QFilter[] { new QFilter("id", "in", currencyIds) });
				logger.info("currencys size:" + currencys.length + ",currencyIds:" + SerializationUtils.toJsonString(currencyIds));
				if (!EmptyUtil.isEmpty(currencys))
					amtprecision = currencys[0].getInt("amtprecision");
			}
			logger.info("amtprecision:" + amtprecision);
			BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate.multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision)).setScale(amtprecision, 4);
			BigDecimal dis_count_Interest = disRoughlyInterest;
			boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
			BigDecimal disPayOfferInterest = BigDecimal.ZERO;
			// With agreed payment the agreed share is taken off. An agreed ratio of 40 gives 360
			// paid by the agreed payer, 540 own interest, and a received amount of 100000 − 540 =
			// 99460.
			if (ispaybyagree) {
				BigDecimal agreeRate = getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
				disPayOfferInterest = disRoughlyInterest.multiply(agreeRate);
				dis_count_Interest = disRoughlyInterest.subtract(disPayOfferInterest);
			}
			int disDays = 0;
			BigDecimal disRecAmount = dis_billAmount.subtract(dis_count_Interest);
			Map<String, BigDecimal> amountMap = new HashMap<>(8);
			amountMap.put("disRoughlyInterest", disRoughlyInterest);
			amountMap.put("dis_count_Interest", dis_count_Interest);
			amountMap.put("disRecAmount", disRecAmount);
			amountMap.put("disPayOfferInterest", disPayOfferInterest);
			amountMap.put("dis_billAmount", dis_billAmount);
			createDisDataRow(draftBillDy, amountMap);
		}
	}


	private void fillDepositDataEntry() {
		// Pay-off bills with deposit deduction only. The selected draft ids are used directly as
		// cdm_payablebill ids. Surety bills found by loadSurety are inverted so that each surety
		// bill lists the draft numbers it covers, and one deposit row is created per surety bill.
		boolean tradeTypeStr = "payoff".equalsIgnoreCase(getModel().getValue("tradetype").toString());
		boolean isDeductDeposit = getModel().getDataEntity().getBoolean("depositdeduct");
		if (!tradeTypeStr || !isDeductDeposit) {
			return;
		}
		getModel().deleteEntryData("depositentry");
		DynamicObjectCollection selectEntrys = getModel().getDataEntity().getDynamicObjectCollection("entrys");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		if (EmptyUtil.isEmpty(selectEntrys)) {
			return;
		}
		List<Long> draftListIds = new ArrayList();
		draftListIds = (List<Long>) selectEntrys.stream().filter(Objects::nonNull).map(o -> Long.valueOf(o.getDynamicObject("draftbill").getLong("id"))).collect(Collectors.toList());

		DynamicObject[] billsList = TmcDataServiceHelper.load("cdm_payablebill", "id,draftbillno,sourcebillid,source", new QFilter[] { new QFilter("id", "in", draftListIds) });
		logger.info("draftListIds is that is:" + SerializationUtils.toJsonString(draftListIds));
		//应付单号对象
		Map<Long, DynamicObject> billIdAndBillMap = (Map<Long, DynamicObject>) Arrays.<DynamicObject>stream(billsList).collect(Collectors.toMap(e -> Long.valueOf(e.getLong("id")), e -> e));

		Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = loadSurety(billsList);

		Map<Long, Set<String>> dpBillMap = new HashMap<>();
		Map<Long, DynamicObject> dpBillDyMap = new HashMap<>();

		for (Map.Entry<Long, List<DynamicObject>> entry : billIdAndSuretyIdMap.entrySet()) {
			Long key = entry.getKey();
			logger.info("key is that:" + key);
			DynamicObject draft = billIdAndBillMap.get(key);
			if (null == draft) {
				logger.info("draft is null:" + key);
				continue;
			}
			String billno = draft.getString("draftbillno");
			List<DynamicObject> dpEntrys = entry.getValue();
			for (DynamicObject depositDyj : dpEntrys) {
				long dpId = depositDyj.getLong("id");
				// A surety bill covering several drafts collects all their numbers in one set, and
				// its record is kept once.
				if (dpBillMap.containsKey(Long.valueOf(dpId))) {
					dpBillMap.get(Long.valueOf(dpId)).add(billno);
				} else {
					Set<String> set = new HashSet<>();
					set.add(billno);
					dpBillMap.put(Long.valueOf(dpId), set);
				}
				if (!dpBillDyMap.containsKey(Long.valueOf(dpId))) {
					dpBillDyMap.put(Long.valueOf(dpId), depositDyj);
				}
			}
		}
		Set<Long> longSet = dpBillMap.keySet();
		ArrayList<Long> dpIdList = new ArrayList(longSet);
		for (int i = 0; i < dpIdList.size(); i++) {
			Long dpId = dpIdList.get(i);
			Set<String> billNos = dpBillMap.get(dpId);
			StringJoiner billnoStr = new StringJoiner(";");
			for (String billNo : billNos) {
				billnoStr.add(billNo);
			}
			// The numbers are joined with ";" and end with ";", e.g. "A;B;". The full text goes to
			// dpbillnos_tag, while dpbillnos holds the first 245 characters plus "..." once the
			// text passes 255 characters. Row i matches the i-th row created, since the grid was
			// emptied above.
			String billnosString = billnoStr.toString() + ";";

			createDpDataRow(model, billNos, dpBillDyMap.get(dpId), "gm");
			getModel().setValue("dpbillnos_tag", billnosString, i);
			String substr = billnosString;
			if (billnosString.length() > 255) {
				substr = billnosString.substring(0, 245) + "...";
			}
			getModel().setValue("dpbillnos", substr, i);
		}
		// Deposit interest and the deduction total follow the new rows.
		calcDeInterestAmountAllEntry();
		calcDepositData();
	}

	// Deduction total = sum over rows of deducted deposit plus its interest, with empty values as
	// zero. Rows (1000, 20) and (500, 0) give 1520.
	private void calcDepositData() {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		DynamicObjectCollection dpEntrys = model.getDataEntity().getDynamicObjectCollection("depositentry");
		BigDecimal deductamount = BigDecimal.ZERO;
		for (DynamicObject dpEntry : dpEntrys) {
			BigDecimal dpdeductamount = dpEntry.getBigDecimal("dpdeductamount");
			BigDecimal dinterestamount = dpEntry.getBigDecimal("dinterestamount");
			if (EmptyUtil.isEmpty(dpdeductamount))
				dpdeductamount = BigDecimal.ZERO;
			if (EmptyUtil.isEmpty(dinterestamount))
				dinterestamount = BigDecimal.ZERO;
			deductamount = deductamount.add(dpdeductamount).add(dinterestamount);
		}
		model.setValue("deductamount", deductamount);
	}

	// Computes one row's deposit interest through the "suretyService" "calIntForCdm" service, only
	// for deduction type "1" and surety bills whose revenue way is not "norevenue". The row's
	// interest is editable only when the result is positive, and it is written, guarded, only when
	// it differs. Any error is shown as a tip and logged.
	private void calcDeInterestAmount(int childrenIdx) {
		String deducttypeStr = (String) getModel().getValue("deducttype");
		BigDecimal dpdeductamount = (BigDecimal) getModel().getValue("dpdeductamount", childrenIdx);
		DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno", childrenIdx);
		if (EmptyUtil.isEmpty(dpBillDy) || !"1".equalsIgnoreCase(deducttypeStr)) {
			return;
		}
		String revenueway = dpBillDy.getString("revenueway");
		if ("norevenue".equalsIgnoreCase(revenueway)) {
			return;
		}
		Long suretyBillId = dpBillDy.getLong("id");
		Date bizDate = (Date) getModel().getValue("bizdate");
		SuretyEntryIntInfo suretyEntryIntInfo = new SuretyEntryIntInfo();
		List<SuretyEntryIntInfo> listParam = new ArrayList<>(8);
		suretyEntryIntInfo.setEndDate(bizDate);
		suretyEntryIntInfo.setRepayAmt(dpdeductamount);
		suretyEntryIntInfo.setSuretyBillId(suretyBillId);
		listParam.add(suretyEntryIntInfo);
		try {
			logger.info("param is:" + SerializationUtils.toJsonString(listParam));
			Object result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm", new Object[] { listParam });
			logger.info("resuilt is:" + SerializationUtils.toJsonString(result));
			if (EmptyUtil.isNoEmpty(result) && ((Map) result).size() > 0) {
				Map<Long, BigDecimal> resultMap = (Map) result;
				if (EmptyUtil.isNoEmpty(resultMap) && resultMap.size() > 0) {
					BigDecimal dinterestamount = resultMap.get(suretyBillId);
					boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
					getView().setEnable(Boolean.valueOf(isNotZero), Integer.valueOf(childrenIdx), new String[] { "dinterestamount" });
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", childrenIdx);
					if (preDinterestamount.compareTo(dinterestamount) != 0) {
						skipPropChange = true;
						getModel().setValue("dinterestamount", dinterestamount, childrenIdx);
					}
				} else {
					getView().setEnable(Boolean.valueOf(false), Integer.valueOf(childrenIdx), new String[] { "dinterestamount" });
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", childrenIdx);
					if (preDinterestamount.compareTo(BigDecimal.ZERO) != 0) {
						skipPropChange = true;
						getModel().setValue("dinterestamount", BigDecimal.ZERO, childrenIdx);
					}
				}
			}
		} catch (Exception e) {
			getView().showTipNotification(e.getMessage());
			logger.error("calcDeInterestAmount has error", e);
		}
	}





    /**
     * 计算抵扣保证金利息
     */
    private void calcDeInterestAmountAllEntry() {
        //交易类型为payoff
        boolean tradeTypeStr = "payoff".equalsIgnoreCase(this.getModel().getValue("tradetype").toString());
        // 是否抵扣保证金
        boolean isDeductDeposit = this.getModel().getDataEntity().getBoolean("depositdeduct");
        //抵扣方式
        String deducttypeStr = (String) this.getModel().getValue("deducttype");
        // Works like calcDeInterestAmount for all rows in one service call, and also needs a
        // pay-off bill with deposit deduction. An empty result disables and zeroes every row's
        // interest.
        if (!"1".equalsIgnoreCase(deducttypeStr) || !tradeTypeStr || !isDeductDeposit) {
            return;
        }
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("depositentry");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            List<SuretyEntryIntInfo> listParam = new ArrayList<>(8);
            for (int i = 0; i < entryEntity.size(); i++) {
                BigDecimal dpdeductamount = (BigDecimal) this.getModel().getValue("dpdeductamount", i);
                DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                if (EmptyUtil.isEmpty(dpBillDy)) {
                    continue;
                }
                String revenueway = dpBillDy.getString("revenueway");
                if ("norevenue".equalsIgnoreCase(revenueway)) {
                    //付息方式为无收益，则不处理
                    continue;
                }
                Long suretyBillId = dpBillDy.getLong("id");
                SuretyEntryIntInfo suretyEntryIntInfo = new SuretyEntryIntInfo();
                suretyEntryIntInfo.setEndDate(bizDate);
                suretyEntryIntInfo.setRepayAmt(dpdeductamount);
                suretyEntryIntInfo.setSuretyBillId(suretyBillId);
                listParam.add(suretyEntryIntInfo);
            }
            logger.info("param is:" + SerializationUtils.toJsonString(listParam));
            if (EmptyUtil.isEmpty(listParam) || listParam.size() == 0) {
                return;
            }
            try {
                Object result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm", new Object[]{listParam});
                logger.info("resuilt is:" + SerializationUtils.toJsonString(result));
                if (!EmptyUtil.isNoEmpty(result) || ((Map) result).size() <= 0) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                        if (EmptyUtil.isEmpty(dpBillDy)) {
                            continue;
                        }
                        this.getView().setEnable(false, i, "dinterestamount");
                        BigDecimal preDinterestamount = (BigDecimal) this.getModel().getValue("dinterestamount", i);
                        if (preDinterestamount.compareTo(BigDecimal.ZERO) != 0) {
                            this.skipPropChange = true;
                            this.getModel().setValue("dinterestamount", BigDecimal.ZERO, i);
                        }
                    }
                    return;
                }
                Map<Long, BigDecimal> resultMap = (Map) result;
                if (!EmptyUtil.isNoEmpty(resultMap) || resultMap.size() <= 0) {
                    return;
                }
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dpBillDy = (DynamicObject) this.getModel().getValue("dpbillno", i);
                    if (EmptyUtil.isEmpty(dpBillDy)) {
                        continue;
                    }
                    Long suretyBillId = dpBillDy.getLong("id");
                    // Each row looks up its own surety bill id in the result map, so rows sharing
                    // a surety bill get the same interest.
                    BigDecimal dinterestamount = resultMap.get(suretyBillId);
                    //大于0 才能输入
                    boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
                    this.getView().setEnable(isNotZero, i, "dinterestamount");
                    BigDecimal preDinterestamount = (BigDecimal) this.getModel().getValue("dinterestamount", i);
                    if (preDinterestamount.compareTo(dinterestamount) != 0) {
                        this.skipPropChange = true;
                        this.getModel().setValue("dinterestamount", dinterestamount, i);
                    }

                }
            } catch (Exception e) {
                this.getView().showTipNotification(e.getMessage());
                logger.error("calcDeInterestAmount has error", e);
            }

        }

    }


    /**
     * 计算贴现利息
     */
    private void calcBillInterest() {

        // Sums the edited discount rows into the header: rough interest, own interest and, with
        // agreed payment, agreed interest. Each row's net amount becomes its amount minus its own
        // interest. The final discount_interest write is not guarded, so its branch recomputes the
        // net discount amount.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");

        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        boolean isAgree = this.getModel().getDataEntity().getBoolean("ispaybyagree");

        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allPayinterestamount = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = (DynamicObject) disEntrys.get(i);
            BigDecimal roughlyAmount = disEntry.getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(roughlyAmount);
            BigDecimal interestAmount = disEntry.getBigDecimal("dis_interest");
            if (isAgree) {
                BigDecimal dis_payinterestamount = disEntry.getBigDecimal("dis_payinterestamount");
                allPayinterestamount = allPayinterestamount.add(dis_payinterestamount);
            }
            this.skipPropChange = true;
            disEntry.getDynamicObject("dis_selectbillid");
            BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(interestAmount);
            this.getModel().setValue("dis_discamt", dis_disCamt, i);
            allInterest = allInterest.add(interestAmount);
        }
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        this.skipPropChange = true;
        this.getModel().setValue("alldiscountinterest",
                allInterest.add(allPayinterestamount));
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", allPayinterestamount);
        this.getModel().setValue("discount_interest", allInterest);
    }


    /**
     * 计算贴现利息：重算指定行的软利息后汇总
     */
    private void calcEntryInterestBySelf(int rowIndex) {

        // Recomputes the given row's interest and net amount, then sums all rows into the header
        // as calcBillInterest does. Only the given row is recalculated; the other rows keep their
        // stored figures.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        //计算行的软利息
        DynamicObject disEntry = (DynamicObject) disEntrys.get(rowIndex);
        BigDecimal dis_roughlyAmount = getDisRoughlyInterest(rowIndex, disEntry);

        //计算总的
        for (int i = 0; i < disEntrys.size(); i++) {
            dis_roughlyAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);
            BigDecimal dis_interestAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            allInterest = allInterest.add(dis_interestAmount);
            payInterest = payInterest.add(dis_payAmount);
        }
        //计算软利息
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        //计算协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        //计算总利息
        this.skipPropChange = true;
        this.getModel().setValue("alldiscountinterest",
                allInterest.add(payInterest));
        //计算利息费用
        this.getModel().setValue("discount_interest", allInterest);
    }


    /**
     * 计算贴现利息：重算所有行的软利息后汇总
     */
    private void calcEntryInterest() {

        // Recomputes every discount row and then sums them. The last two header writes are not
        // guarded, so the discount_interest branch also runs.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");

        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal disCountInterest = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = (DynamicObject) disEntrys.get(i);
            //重新计算该行软利息
            getDisRoughlyInterest(i, disEntry);
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            BigDecimal dis_roughlyinterest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            BigDecimal dis_interest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyinterest);
            payInterest = payInterest.add(dis_payAmount);
            disCountInterest = disCountInterest.add(dis_interest);
        }

        //计算软利息
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        //计算协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        //计算总利息
        this.getModel().setValue("alldiscountinterest",
                disCountInterest.add(payInterest));
        //计算利息费用
        this.getModel().setValue("discount_interest", disCountInterest);
    }

    // Per-row rough interest uses the row's amount and the row's own discount days, with the same
    // formula as fillDisBillDataByEntry. The header currency must be set, because its precision is
    // read directly. With agreed payment the agreed share is rounded half-up to the currency
    // precision: 900.00 at 40% gives 360.00 agreed, 540.00 own, and net = amount − 540.00.
    private BigDecimal getDisRoughlyInterest(int i, DynamicObject disEntry) {
        DynamicObject billDy = (DynamicObject) disEntry.getDynamicObject("dis_selectbillid");
        //匹配贴现金额
        BigDecimal dis_billAmount = disEntry.getBigDecimal("dis_subamount");
        //票据到期日
        Date dis_expireDate = billDy.getDate("draftbillexpiredate");
        //贴现天数
        int dis_days = disEntry.getInt("dis_days");
        //业务日期
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        //贴现利率
        BigDecimal rate = ((BigDecimal) this.getModel().getValue("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
        //计息天数
        int interestday = Integer.parseInt((String) this.getModel().getValue("interestday"));
        //实际持有天数
        int days = (DateUtils.getDiffDays(bizDate, dis_expireDate)) - 1 + dis_days;
        //币别精度
        int amtprecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
        //计算软利息：匹配金额*利率*持有天数/计息天数
        BigDecimal disRoughlyInterest = dis_billAmount.multiply(
                rate.multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision)
        ).setScale(amtprecision, 4);
        BigDecimal dis_ownInterestAmount = disRoughlyInterest;
        boolean ispaybyagree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        BigDecimal dis_payinterestamount = BigDecimal.ZERO;
        if (ispaybyagree) {
            //协定费率
            BigDecimal agreeRate = this.getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
            //协定费用利息：软利息*协定费率
            dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, 4);
            dis_ownInterestAmount = disRoughlyInterest.subtract(dis_payinterestamount);
        }
        //软利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_roughlyinterest", disRoughlyInterest, i);
        //利息费用：软利息-协定利息，利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);
        //协定费用利息
        this.skipPropChange = true;
        this.getModel().setValue("dis_payinterestamount", dis_payinterestamount, i);
        //更新实收金额 = 贴现金额 - 利息费用
        this.skipPropChange = true;
        BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(dis_ownInterestAmount);
        this.getModel().setValue("dis_discamt", dis_disCamt, i);
        //计算软利息的值
        return disRoughlyInterest;
    }


    // Appends one sub-bill row from the helper's map. Each new row gets status "registered" and
    // the draft's supperbillamount. The map must hold long flags and quantity, a range string and
    // a BigDecimal amount.
    private TableValueSetter createSplitDataRow(AbstractFormDataModel model,
                                                DynamicObject entry,
                                                DynamicObject draftBillDy,
                                                Map<String, Object> resultMap) {

        TableValueSetter vs = new TableValueSetter();
        vs.addField("e_draftbill");
        vs.addField("e_subdraftbillstatus");
        vs.addField("e_billamt");
        vs.addField("e_oldstatus");
        vs.addField("e_transtatus");
        vs.addField("e_subbillendflag");
        vs.addField("e_subbillstartflag");
        vs.addField("e_subbillquantity");
        vs.addField("e_subbillsrange");
        vs.addField("e_subbillamount");
        //子票区间结束标识
        long subbillendflag = (long) resultMap.get("subbillendflag");
        //子票区间起始标识
        long subbillstartflag = (long) resultMap.get("subbillstartflag");
        //子票据张数
        long subbillquantity = (long) resultMap.get("subbillquantity");
        //子票据票号范围
        String subbillsrange = (String) resultMap.get("subbillsrange");
        //子票据金额
        BigDecimal subbillamount = (BigDecimal) resultMap.get("subbillamount");

        Object[] object = {draftBillDy.getLong("id"), "registered",
                draftBillDy.getBigDecimal("supperbillamount"), entry.getString("oldstatus"),
                entry.getString("transtatus"), subbillendflag, subbillstartflag, subbillquantity, subbillsrange, subbillamount};
        vs.addRow(object);
        model.batchCreateNewEntryRow("subentrys", vs);
        return vs;

    }

    // Appends one deposit row. Its default deduction is the smaller of the surety bill's surplus
    // and the surety money of the matching payable bills (pay side, status "C", registered). A
    // surplus of 5000 against 8000 needed gives 5000.
    private TableValueSetter createDpDataRow(AbstractFormDataModel model, Set<String> billNos, DynamicObject depositDyj, String dpSource) {
        QFilter draftBillNoFilter = new QFilter("draftbillno", QCP.in, billNos);
        QFilter rpTypeFilter = new QFilter("rptype", QCP.equals, "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", QCP.equals, "registered");
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,suretymoney",
                new QFilter[]{draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter});
        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;
        for (DynamicObject payableBill : payableBills) {
            suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }
        // 默认抵扣金额
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount")) ? BigDecimal.ZERO : depositDyj.getBigDecimal("surplusamount");
        BigDecimal defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal : surplusAmount;
        TableValueSetter vs = new TableValueSetter();
        vs.addField("guarantway");
        vs.addField("dpbillno");
        vs.addField("dpremainamount");
        vs.addField("dpdeductamount");
        vs.addField("dpsource");
        vs.addRow(new Object[]{"deposit", depositDyj.getLong("id"), depositDyj.getBigDecimal("surplusamount"), defaultSuretyAmount, dpSource});
        model.batchCreateNewEntryRow("depositentry", vs);
        return vs;
    }

    // Appends one discount row. The row's days come from the work-calendar helper for that draft,
    // and the amounts from the map built by fillDisBillDataByEntry.
    private TableValueSetter createDisDataRow(DynamicObject draftBillDy, Map<String, BigDecimal> amountMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dis_selectbillid");
        vs.addField("dis_subamount");
        vs.addField("dis_days");
        vs.addField("dis_roughlyinterest");
        vs.addField("dis_interest");
        vs.addField("dis_discamt");
        vs.addField("dis_payinterestamount");
        vs.addRow(new Object[]{draftBillDy.getPkValue(),
                amountMap.get("dis_billAmount"), TradeBillWorkcalendarHelper.buildDraftBillDyForDisDays(draftBillDy), amountMap.get("disRoughlyInterest"),
                amountMap.get("dis_count_Interest"), amountMap.get("disRecAmount"), amountMap.get("disPayOfferInterest")});
        model.batchCreateNewEntryRow("discountentry", vs);
        return vs;
    }

    /**
     * 背书登记：银行and单位
     */
    private void addBeendorRegisterListener() {
        // The payee type is read once, when listeners are registered, and the picker filter keeps
        // using that value even if the type changes later; payeetypetext must not be empty here.
        // For organisations, only those with fisbankroll "1" are listed, and the picker gets
        // orgFuncId "08".
        if (this.getModel().getProperty("beendorsor") != null) {
            BasedataEdit beendorsor = (BasedataEdit) this.getControl("beendorsor");
            String payeetype = this.getModel().getValue("payeetypetext").toString();
            if (beendorsor != null) {
                beendorsor.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * 质押登记：银行and单位
     */
    private void addPledgeRegisterListener() {
        // Applies the same organisation filter to the pledgee picker. It is wired only when the
        // model value "tradeType" equals "pledge", and it uses the pledgee type read at
        // registration.
        if ("pledge".equals(this.getModel().getValue("tradeType"))) {
            if (this.getModel().getProperty("pledgeebase") != null) {
                BasedataEdit pledgee = (BasedataEdit) this.getControl("pledgeebase");
                String pledgetype = this.getModel().getValue("pledgeetype").toString();
                if (pledgee != null) {
                    pledgee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if (StringUtils.equals(pledgetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                            QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                            showParameter.setCustomParam("orgFuncId", "08");
                            List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                            qfilter.add(filter);
                        }
                    });
                }
            }
        }
    }

    /**
     * 贴现付息方：银行and单位
     */
    private void addDiscountPayerRegisterListener() {
        logger.info("end");
        // Applies the same organisation filter to the interest-payer picker on discount bills,
        // wired only when an agreed payer type is already set at registration.
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(this.getModel().getValue("tradeType"))) {
            if (this.getModel().getProperty("agreepayertype") != null) {
                BasedataEdit payerofinterest = (BasedataEdit) this.getControl("payerofinterest");
                Object agreepayertypeObj = this.getModel().getValue("agreepayertype");
                if (payerofinterest != null && null != agreepayertypeObj) {
                    String agreepayertype = agreepayertypeObj.toString();
                    payerofinterest.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        if (StringUtils.equals(agreepayertype, PayeeTypeEnum.BOS_ORG.getValue())) {
                            QFilter filter = new QFilter("fisbankroll", QCP.equals, "1");
                            showParameter.setCustomParam("orgFuncId", "08");
                            List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                            qfilter.add(filter);
                        }
                    });
                }
            }
        }
    }

    /**
     * 根据收款人类型设置被背书人
     */
    private void setBeendorsor() {
        // Stores the payee type from the display type, guarded. "other" stores none, shows the
        // free-text endorsee and enables the bank field; any other type shows the endorsee picker
        // and locks the bank.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String payeeTypeText = model.getDataEntity().getString("payeetypetext");
        if (EmptyUtil.isNoEmpty(payeeTypeText)) {
            if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
                this.skipPropChange = true;
                model.setValue("payeetype", null);
                this.skipPropChange = false;
                view.setVisible(true, "beendorsortext");
                view.setVisible(false, "beendorsor");
                view.setEnable(true, "bank");
            } else {
                this.skipPropChange = true;
                model.setValue("payeetype", payeeTypeText);
                this.skipPropChange = false;
                view.setVisible(true, "beendorsor");
                view.setVisible(false, "beendorsortext");
                view.setEnable(false, "bank");
            }
        }
    }



	/**
	 * 根据协议付息方设置付息方类型
	 */
	private void setPayInterestorVisible() {
		// The display type follows agreepayertype. When that is empty, a discount bill without a
		// display type defaults to "bd_customer".
		IDataModel model = getModel();
		String agreepayertype = (String) model.getDataEntity().getString("agreepayertype");
		if (EmptyUtil.isNoEmpty(agreepayertype)) {
			model.setValue("payerofinteresttype", agreepayertype);
		} else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype"))
				&& EmptyUtil.isEmpty(getModel().getValue("payerofinteresttype"))) {
			getModel().setValue("payerofinteresttype", "bd_customer");
		}
	}

	/**
	 * 根据质押权人类型切换质押权人及质押账号字段的显示与必录
	 */
	private void setPledgeeor() {
		// For a chosen pledgee type, the account is cleared and the base type copied. Financial
		// institutions use the picker with a free-text account, "other" uses free text for both,
		// and other types use both pickers. Electronic draft types then set the required marks as
		// setPledgeMustInput does.
		IDataModel model = getModel();
		IFormView view = getView();
		String pledgeeType = (String) model.getDataEntity().getString("pledgeetype");
		if (EmptyUtil.isNoEmpty(pledgeeType)) {
			model.setValue("pledgeeaccount", null);
			model.setValue("pledgeetypebase", pledgeeType);
			getModel().setValue("pledgeeaccounttext", 0);
			if (PayeeTypeEnum.OTHER.getValue().equals(pledgeeType) || "bd_finorginfo".equals(pledgeeType)) {
				if ("bd_finorginfo".equals(pledgeeType)) {
					view.setVisible(false, new String[] { "pledgeetext" });
					view.setVisible(true, new String[] { "pledgeebase" });
					setPledgeeByType(true, false);
				} else {
					view.setVisible(true, new String[] { "pledgeetext" });
					view.setVisible(false, new String[] { "pledgeebase" });
					setPledgeeByType(false, true);
				}
				view.setVisible(true, new String[] { "pledgeeaccounttext" });
				view.setVisible(false, new String[] { "pledgeeaccount" });
			} else {
				view.setVisible(true, new String[] { "pledgeebase" });
				view.setVisible(true, new String[] { "pledgeeaccount" });
				view.setVisible(false, new String[] { "pledgeetext" });
				view.setVisible(false, new String[] { "pledgeeaccounttext" });
				setPledgeeByType(true, false);
			}
			DynamicObject draftBillType = (DynamicObject) getModel().getValue("drafttype");
			if (null == draftBillType) {
				return;
			}
			//控制电子票据各质押字段的必录状态
			if (Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
				boolean isOther = "other".equals(pledgeeType);
				if ("bd_finorginfo".equals(pledgeeType) || "other".equals(pledgeeType)) {
					setPledgeAccountBankMustInput(false, true, true, isOther);
				} else {
					setPledgeAccountBankMustInput(true, false, true, isOther);
				}
			}
		}
	}

	private void setPledgeeByType(boolean base, boolean text) {
	}

	// Sets the required marks of the account picker, the account text and the opening bank from
	// the three flags.
	private void setPledgeAccountBankMustInput(boolean isAccountBase, boolean isAccountTxt, boolean isOpenBank,
			boolean isOther) {
		TextEdit pledgeeCountBase = (TextEdit) getControl("pledgeeaccount");
		pledgeeCountBase.setMustInput(isAccountBase);
		TextEdit pledgeAccountTxt = (TextEdit) getControl("pledgeeaccounttext");
		pledgeAccountTxt.setMustInput(isAccountTxt);
		BasedataEdit pledgeeopenbankBase = (BasedataEdit) getControl("pledgeeopenbank");
		pledgeeopenbankBase.setMustInput(isOpenBank);
		if (isOther) {
			setPledgeeByType(false, true);
		} else {
			setPledgeeByType(true, false);
		}
	}

	/**
	 * <p>
	 * Description: 按票据交易类型获取可操作的票据状态
	 *
	 */
	private String[] getOperableStatus(String tradeType) {
		// Maps a trade type to the draft statuses the picker may offer; an unknown type gives an
		// empty array.
		switch (tradeType) {
		case "endorse":
		case "discount":
		case "pledge":
			return new String[] { "registered", "collocated" };
		case "collect":
			return new String[] { "registered", "collocated" };
		case "trusteeship":
			return new String[] { "registered" };
		case "refund":
		case "payinterest":
			return new String[] { "registered" };
		case "payoff":
		case "billsplit":
			return new String[] { "registered" };
		case "rlspledge":
			return new String[] { "pledged" };
		case "retrieve":
			return new String[] { "collocated" };
		default:
			return new String[0];
		}
	}

	/**
	 * 授信额度点击事件
	 */
	private  void creditlimitClick() {
		// Before the credit-limit picker opens, amount, receiving body and currency are checked. A
		// new bill gets an id generated now, so the credit use can refer to it before save. The
		// picker receives company, receiving body, currency, credit type, the amount as business
		// and maximum amount, and a period from the business date to the latest draft expiry; its
		// result returns under "creditlimited".
		BasedataEdit creditLimitEdit = (BasedataEdit) this.getControl("creditlimited");
		if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
			creditLimitEdit.addBeforeF7SelectListener(evt -> {
				String message = creditLimitValidator();
				if (EmptyUtil.isNoEmpty(message)) {
					getView().showErrorNotification(message);
					evt.setCancel(true);
					return;
				}
				CreditLimitUseBean useBean = new CreditLimitUseBean();
				Long id = (Long) getModel().getValue("id");
				if (id == null || id.equals(0L)) {
					id = DB.genLongId(getModel().getDataEntityType().getAlias());
					getModel().setValue("id", id);
				}
				useBean.setPkId(id);
				useBean.setBillNo((String) getModel().getValue("billno"));
				useBean.setEntityName("cdm_drafttradebill");
				useBean.setOrgId((Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
				DynamicObject draweraccountDO = (DynamicObject) getModel().getDataEntity().getDynamicObject("recbody");
				useBean.setFinOrgId((Long) draweraccountDO.getPkValue());
				useBean.setCurrencyId((Long) ((DynamicObject) getModel().getValue("currency")).getPkValue());
				DynamicObject draftbilltype = getModel().getDataEntity().getDynamicObject("drafttype");
				if (EmptyUtil.isNoEmpty(draftbilltype)) {
					DynamicObject cresditTypeDy = (DynamicObject) getModel().getDataEntity()
							.getDynamicObject("credittype");
					useBean.setCreditTypeId((Long) cresditTypeDy.getPkValue());
				}
				useBean.setCreditVariety(draftbilltype == null ? null : draftbilltype.getString("name"));
				useBean.setBizAmt((BigDecimal) getModel().getValue("amount"));
				useBean.setMaxAmt((BigDecimal) getModel().getValue("amount"));
				useBean.setStartDate((Date) getModel().getValue("bizdate"));
				DynamicObjectCollection entrys = (DynamicObjectCollection) ((DynamicObject) getModel().getDataEntity())
						.getDynamicObjectCollection("entrys");
				// The end date is the latest expiry among the selected drafts; each row must carry
				// a draft with an expiry date for the comparison.
				DynamicObject maxDateDy = (DynamicObject) entrys.stream()
						.max(Comparator
								.comparing(e -> ((DynamicObject) e.getDynamicObject("draftbill")).getDate("draftbillexpiredate")))
						.get();
				useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
				FormShowParameter sp = evt.getFormShowParameter();
				sp.setCustomParam("KEY_F7PARAM", useBean);
				sp.setCloseCallBack(new CloseCallBack(this, "creditlimited"));
			});
		}
	}
	
	// Returns an empty string when all inputs are present. Each missing input appends its own
	// message, so several can show together.
	private String creditLimitValidator() {
		StringBuilder message = new StringBuilder();
		if (EmptyUtil.isEmpty(getModel().getValue("amount")) 
				|| ((BigDecimal) getModel().getValue("amount")).compareTo(BigDecimal.ZERO) == 0) {
			message.append(new CdmBizResource().getTbAmountChecknull());
		}
		if (EmptyUtil.isEmpty(getModel().getValue("recbody"))) {
			message.append(new CdmBizResource().getTbRecBodyChecknull());
		}
		if (getModel().getValue("currency") == null) {
			message.append(new CdmBizResource().getPbCurrencyChecknull());
		}
		return message.toString();
	}
	
	/**
	 * 加载授信额度戳
	 */
	private void loadCreditUse(Long sourceBillId) {
		// Shows the first unreleased credit-use record of this bill: its currency and real amount.
		if (EmptyUtil.isEmpty(sourceBillId)) {
			return;
		}
		QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
		QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
		DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
				"sourcebillentryid, currency, realamt", new QFilter[] { source_qFilter, isrele_qFilter });
		if (EmptyUtil.isNoEmpty(creditUses)) {
			DynamicObject creditUs = creditUses[0];
			Long currency = creditUs.getDynamicObject("currency").getLong("id");
			BigDecimal realamt = creditUs.getBigDecimal("realamt");
			getModel().setValue("creditcurrency", currency);
			getModel().setValue("amountofcredit", realamt);
		}
	}

	// Maps each payable bill id to its surety bills in up to three passes. First come surety rows
	// whose debt bill is the payable bill itself. Then, for unmatched bills sourced from "apply",
	// the apply header id is found from the bill's source entry id. Finally, for bills still
	// unmatched, the source id itself is tried as the debt bill id.
	private Map<Long, List<DynamicObject>> loadSurety(DynamicObject[] billsList) {
		//key:billId, value:保贴业务协议单
		Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = new HashMap<>(6);
		Set<Long> paybillIdSet = Arrays.stream(billsList).map(x -> x.getLong("id")).collect(Collectors.toSet());
		QFilter idFilter = new QFilter("entry.debtbillid", "in", paybillIdSet);
		DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
				"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { idFilter });
		Set<Long> hasCheckSet = new HashSet<>();
		//首先校验直接是否存在
		if (EmptyUtil.isNoEmpty(suretyBills)) {
			for (DynamicObject suretyBill : suretyBills) {
				DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entrys) {
					long debtbillid = entry.getLong("debtbillid");
					hasCheckSet.add(debtbillid);
					if (billIdAndSuretyIdMap.containsKey(debtbillid)) {
						billIdAndSuretyIdMap.get(debtbillid).add(suretyBill);
					} else {
						List<DynamicObject> list = new ArrayList<>();
						list.add(suretyBill);
						billIdAndSuretyIdMap.put(debtbillid, list);
					}
				}
			}
		}
		logger.info("hasCheckSet is:"+ SerializationUtils.toJsonString(hasCheckSet));
		List<DynamicObject> needcheckApplyList =
				Arrays.stream(billsList).filter(i -> !hasCheckSet.contains(i.getLong("id"))
						&& "apply".equals(i.getString("source"))).collect(Collectors.toList());
		//此时还存在没找到保贴业务协议的单据
		if (EmptyUtil.isNoEmpty(needcheckApplyList)) {
			//通过申请分录id找到对应的申请单id
			Set<Long> secondCheckSet = new HashSet<>();
			Map<Long, Long> billIdAndApplyEntryIdMap = needcheckApplyList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
			logger.info("needcheckApplyList is:"+SerializationUtils.toJsonString(billIdAndApplyEntryIdMap.keySet()));
			// Only bills whose source entry belongs to an apply document reach the second pass;
			// the rest go straight to the third.
			Map<Long, Long> billIdAndApplyIdMap = getSourcebillid(billIdAndApplyEntryIdMap);
			if (billIdAndApplyIdMap.size() > 0) {
				Set<Long> applyIdSet = new HashSet<>(billIdAndApplyIdMap.values());
				QFilter applyIdFilter = new QFilter("entry.debtbillid", "in", applyIdSet);
				DynamicObject[] applySuretyBills = TmcDataServiceHelper.load("fbd_suretybill",
						"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { applyIdFilter });
				for (DynamicObject needcheckDyn : needcheckApplyList) {
					long billId = needcheckDyn.getLong("id");
					Long sourcebillid = billIdAndApplyIdMap.get(billId);
					if (sourcebillid == null) {
						continue;
					}
					for (DynamicObject applySuretyBill : applySuretyBills) {
						DynamicObjectCollection entrys = applySuretyBill.getDynamicObjectCollection("entry");
						for (DynamicObject entry : entrys) {
							long debtbillid = entry.getLong("debtbillid");
							if (String.valueOf(sourcebillid).equals(String.valueOf(debtbillid))) {
								secondCheckSet.add(billId);
								if (billIdAndSuretyIdMap.containsKey(billId)) {
									billIdAndSuretyIdMap.get(billId).add(applySuretyBill);
								} else {
									List<DynamicObject> list = new ArrayList<>();
									list.add(applySuretyBill);
									billIdAndSuretyIdMap.put(billId, list);
								}
							}
						}
					}
				}
			}
			logger.info("secondCheckSet is that:"+SerializationUtils.toJsonString(secondCheckSet));
			Set<DynamicObject> needCheckOldApplySet = null;
			if (EmptyUtil.isNoEmpty(secondCheckSet)) {
				needCheckOldApplySet = needcheckApplyList.stream()
						.filter(e -> !secondCheckSet.contains(e.getLong("id")))
						.collect(Collectors.toSet());
			} else {
				//此时已经全都没找到
				needCheckOldApplySet = needcheckApplyList.stream().collect(Collectors.toSet());
			}
			if (EmptyUtil.isNoEmpty(needCheckOldApplySet)) {
				// Bills already matched in the second pass are left out, so each bill gains surety
				// bills from one fallback pass at most.
				Map<Long, Long> billIdAndOldApplyIdMap = needCheckOldApplySet.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("sourcebillid")));
				logger.info("needcheckOldApplyList is:"+SerializationUtils.toJsonString(billIdAndOldApplyIdMap));
				Set<Long> oldApplyIdSet = new HashSet<>(billIdAndOldApplyIdMap.values());
				QFilter oldApplyIdFilter = new QFilter("entry.debtbillid", "in", oldApplyIdSet);
				DynamicObject[] oldApplySuretyBills = TmcDataServiceHelper.load("fbd_suretybill",
						"id,entry.debtbillid,billno,amount,surplusamount", new QFilter[] { oldApplyIdFilter });
				if (EmptyUtil.isNoEmpty(oldApplySuretyBills)) {
					Set<Long> thridCheckSet = new HashSet<>();
					for (DynamicObject needCheckOldApply : needCheckOldApplySet){
						long thridbillid = needCheckOldApply.getLong("id");
						Long oldApply = billIdAndOldApplyIdMap.get(thridbillid);
						if(EmptyUtil.isNoEmpty(oldApply)){
							for (DynamicObject suretyBill : oldApplySuretyBills) {
								DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
								for (DynamicObject entry : entrys) {
									long debtbillid = entry.getLong("debtbillid");
									if (String.valueOf(oldApply).equals(String.valueOf(debtbillid))) {
										thridCheckSet.add(thridbillid);
										if (billIdAndSuretyIdMap.containsKey(thridbillid)) {
											billIdAndSuretyIdMap.get(thridbillid).add(suretyBill);
										} else {
											List<DynamicObject> list = new ArrayList<>();
											list.add(suretyBill);
											billIdAndSuretyIdMap.put(thridbillid, list);
										}
									}
								}
							}
						}
					}
					logger.info("thridCheckSet is:"+SerializationUtils.toJsonString(thridCheckSet));
				}

			}
		}
		return billIdAndSuretyIdMap;
	}

	// Maps a bill id to the cdm_payablebill_ap_manual header whose entry holds the bill's source
	// entry id. Bills with no match are absent from the result.
	protected Map<Long, Long> getSourcebillid(Map<Long, Long> billIdAndApplyEntryIdMap) {
		Set<Long> entryIdSet =new HashSet<>(billIdAndApplyEntryIdMap.values());
		Map<Long, Long> billIdAndApplyIdMap = new HashMap<>();
		if (EmptyUtil.isEmpty(entryIdSet)) {
			return billIdAndApplyIdMap;
		}
		QFilter idFilter = new QFilter("entryentity.id", "in", entryIdSet);
		DynamicObject[] payableBillApplys = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
				"id,entryentity", new QFilter[] { idFilter });
		if (EmptyUtil.isNoEmpty(payableBillApplys)) {
			for(Map.Entry<Long, Long> entry : billIdAndApplyEntryIdMap.entrySet()){
				Long value = entry.getValue();
				for (DynamicObject payableBillApply : payableBillApplys) {
					long applyId = payableBillApply.getLong("id");
					DynamicObjectCollection entryentitys = payableBillApply.getDynamicObjectCollection("entryentity");
					for(DynamicObject entryentity : entryentitys){
						long entryId = entryentity.getLong("id");
						// Ids are compared as strings, which for long values gives the same result
						// as numeric equality.
						if(String.valueOf(entryId).equals(String.valueOf(value))){
							billIdAndApplyIdMap.put(entry.getKey(), applyId);
						}
					}
				}
			}
		}
		return billIdAndApplyIdMap;
	}
	// Endorse bills only. Fills the counterparty account name for the current endorsee. Internal
	// supplier or customer units follow parameter cs126 as in the beendorsor branch, and other
	// suppliers and customers take their first bank row. Organisations take the matching normal
	// bank account, narrowed to the entered account when one is given, and have the name cleared
	// when none matches.
	public void setOppAccName(Object tradeTypeStr) {
		if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
			String payeeTypeText = getModel().getDataEntity().getString("payeetypetext");
			String bankAcct = getModel().getDataEntity().getString("bankacct");
			if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
				DynamicObject beenDorSor = (DynamicObject) getModel().getDataEntity().getDynamicObject("beendorsor");
				if (EmptyUtil.isNoEmpty(beenDorSor)) {
					DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(),
							beenDorSor.getDataEntityType().getName());
					DynamicObjectCollection banks = (DynamicObjectCollection) beendorsor
							.getDynamicObjectCollection("entry_bank");
					QFilter accountBankFilter = (new QFilter("company", "in",
							beendorsor.getPkValue())).and(BankAccountHelper.getNormalBankStatusFilter());
					boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
					if (isInnerOrg) {
						long orgId = ((DynamicObject) this.getModel().getValue("company")).getLong("id");
						AppParam appParam = new AppParam((String) null, AppMetadataCache.getAppInfo("cas").getId(),
								"08", orgId, (long) 0, (long) 0);
						String cs126 = (String) SystemParamServiceHelper.getAppParameter(appParam, "cs126");
						if ("1".equals(cs126)) {
							if (StringUtils.isNotEmpty(bankAcct)) {
								accountBankFilter
										.and(new QFilter("bankaccountnumber", "=", bankAcct));
							}
							DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
									"bankaccountnumber,acctname", new QFilter[] { accountBankFilter });
							if (!EmptyUtil.isEmpty(bankAccts)) {
								getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
							} else {
								getModel().setValue("oppaccname", null);
							}
						} else if ("2".equals(cs126) && !EmptyUtil.isEmpty(banks)) {
							String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
							getModel().setValue("oppaccname", accountName);
						}
					} else if (!EmptyUtil.isEmpty(banks)) {
						String accountName = ((DynamicObject) banks.get(0)).getString("accountname");
						getModel().setValue("oppaccname", accountName);
					}
				}
			} else if ("bos_org".equals(payeeTypeText)) {
				DynamicObject beenDorSor = (DynamicObject) this.getModel().getDataEntity()
						.getDynamicObject("beendorsor");
				if (EmptyUtil.isNoEmpty(beenDorSor)) {
					QFilter accountBankFilter = (new QFilter("company", "in",
							beenDorSor.getPkValue())).and(BankAccountHelper.getNormalBankStatusFilter());
					if (StringUtils.isNotEmpty(bankAcct)) {
						accountBankFilter.and(new QFilter("bankaccountnumber", "=", bankAcct));
					}
					DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
							"bankaccountnumber,bank,acctname", new QFilter[] { accountBankFilter });
					if (!EmptyUtil.isEmpty(bankAccts)) {
						getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
					} else {
						getModel().setValue("oppaccname", null);
					}
				}
			}
		}

	}
}
