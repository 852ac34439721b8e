/*
 * Checks a draft trade bill on submit, entity by entity, and records each broken rule through
 * addErrorMessage so one bill can collect several messages. The exception is an entry list that is
 * empty or holds an entry without a draft, which throws CdmException at once. getSelector names
 * the fields that validate and its helpers read. validate runs checks shared by all trade types,
 * namely one company, one currency, and no other open trade bill holding the same drafts when the
 * source is hand. It also runs checks picked by tradetype. Refund calls validateOtherBill to look
 * for a matching receivable bill, and discount calls checkDiscountEntryField for invoice details.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.PayableBillHelp;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 票据业务单提交校验
 */

public class TradeBillSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the header, entry, sub-entry and deposit-entry fields read later to the parent's
     * selector. Some names, such as tradetype, amount and bankacct, are added more than once, so
     * the returned list can hold duplicates.
     */
    @Override
    public List<String> getSelector() {
        // The parent's list is extended in place and returned, so the parent's own fields come
        // first.
        List<String> selectProperties = super.getSelector();
        selectProperties.add("entrys");
        selectProperties.add("draftbill");
        selectProperties.add("source");
        selectProperties.add("tradetype");
        selectProperties.add("drafttype");
        selectProperties.add("payeetypetext");
        selectProperties.add("beendorsor");
        selectProperties.add("tradetype");
        selectProperties.add("bankacct");



        selectProperties.add("deposit");
        selectProperties.add("depositaccount");
        selectProperties.add("depositamount");
        selectProperties.add("pledgeenddate");
        selectProperties.add("recbody");
        selectProperties.add("bankaccount");
        selectProperties.add("subentrys");
        selectProperties.add("e_subbillamount");

        selectProperties.add("amount");
        selectProperties.add("amount");//票据金额
        selectProperties.add("refunddesc");//退票原因
        selectProperties.add("pledgeebase");//质权人
        selectProperties.add("pledgeetype");//质权人类型
        selectProperties.add("pledgeetext");//质权人文本
        selectProperties.add("beendorsortext");
        selectProperties.add("depositdeduct");
        selectProperties.add("deductamount");
        
        selectProperties.add("discount_interest");
        selectProperties.add("payinteramount_bank");
        selectProperties.add("owndiscountinterest");
        selectProperties.add("payinterestamount");
        selectProperties.add("ispaybyagree");
        selectProperties.add("rptype");
        /* 手续费必须小于合计金额 */
        selectProperties.add("poundage");
        selectProperties.add("discamt");
        selectProperties.add("bankacct");
        // 均等分单红框校验
        selectProperties.add("isequalsplit");
        selectProperties.add("billamt");
        selectProperties.add("billlogid");
        //贴现明细发票信息
        selectProperties.add("invctype");//发票类型
        selectProperties.add("invcno");//发票号码
        selectProperties.add("invccode");//发票代码
        selectProperties.add("invcchkno");//校验码
        selectProperties.add("invcdate");//开票日期
        selectProperties.add("invcamt");//凭证金额
        selectProperties.add("isrejectrefundgen");
        // Dotted names select fields of the depositentry collection rather than header fields.
        selectProperties.add("depositentry.dpbillno");
        selectProperties.add("depositentry.dpdeductamount");
        selectProperties.add("depositentry.dpbillnos_tag");
        selectProperties.add("depositentry.dpbillnos");
        selectProperties.add("depositentry.revenueway");

        selectProperties.add("deducttype");
        selectProperties.add("depositentry.dinterestamount");
        
        return selectProperties;
    }

    /**
     * 提交时校验票据业务单
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            // 单表体
            DynamicObject tradeBill = data.getDataEntity();//cdm_drafttradebill
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            String tradeType = tradeBill.getString("tradetype");
            DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
            String rpType = tradeBill.getString("rptype");//收付类型
            // drafttype must be set on the bill, because settlementtype is read from it without a
            // null check.
            String settlementtype = draftType.getString("settlementtype");//结算类型
            //添加校验，如果没填写分录信息时提示
            if (EmptyUtil.isEmpty(entrys)
                    || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
                throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
            }
            // Collecting accepter names into a set merges equal names. For payoff, a set larger
            // than one is an error, e.g. two drafts with accepters X and Y give size 2.
            Set<String> accepterNameSet = entrys.stream()
                    .map(e -> e.getDynamicObject("draftbill").getString("acceptername"))
                    .collect(Collectors.toSet());
            if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue()) && accepterNameSet.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipAccepterNameDiff());
            }
            // With deposit ticked on a payoff, all drafts must share one drawer account name.
            if (tradeBill.getBoolean("deposit") && Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())) {
                Set<String> draweracctSet = entrys.stream()
                        .map(e -> e.getDynamicObject("draftbill").getString("draweraccountname")).collect(Collectors.toSet());
                if (draweracctSet.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getDrawerAcctDiff());
                }
            }
            // Company primary keys go into a set, so two drafts from the same company count once;
            // more than one distinct company fails for every trade type.
            Set<Object> companyIds = new HashSet();
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> companyIds.add(v.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()));
            if (companyIds.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
            }
            String payeeType = tradeBill.getString("payeetypetext");
            //票据背书
            if ("endorse".equals(tradeType)) {
                if ("other".equals(payeeType)) {
                    if (StringUtils.isEmpty(tradeBill.getString("beendorsortext"))) {
                        addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    }
                }else if(!"other".equals(payeeType)){
                	if (StringUtils.isEmpty(tradeBill.getString("beendorsor"))) {
                        addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    }
                }
            } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                //如果选择了留存
                if (tradeBill.getBoolean("deposit")) {
                    if (Objects.isNull(tradeBill.get("depositaccount"))) {
                        addErrorMessage(data, cdmBizResource.getDepositAccountNonNull());
                    }

                    // The deposit amount must satisfy 0 < depositamount <= amount. With amount
                    // 1000, the value 1000 passes while 0 and 1000.01 fail. The two bounds are
                    // checked separately, so both messages can appear.
                    BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");//留存金额
                    if (depositAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanZero());
                    }
                    if (depositAmount.compareTo(tradeBill.getBigDecimal("amount")) > 0) {
                        addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanAmount());
                    }
                }
                //如果选择了保证金抵扣
                if (tradeBill.getBoolean("depositdeduct")) {
                    // The deduction amount must be strictly positive once depositdeduct is ticked.
                    // A null value would fail at compareTo.
                    BigDecimal deductamount = tradeBill.getBigDecimal("deductamount");//抵扣金额
                    if (deductamount.compareTo(BigDecimal.ZERO) <= 0) {
                        addErrorMessage(data, cdmBizResource.getDeductAmountThanZero());
                    }
                }
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                // The refund reason is required. EmptyUtil treats an empty string as missing.
                String refunddesc = tradeBill.getString("refunddesc");
                if (EmptyUtil.isEmpty(refunddesc)) {
                    addErrorMessage(data,ResManager.loadKDString("请填写退票原因","CdmBizResource_126","tmc-cdm-common", new Object[0]));
                }
                //票据退票业务的时候，如果存在对应的应收票据则不能退票
                 boolean ishaveSameBill = validateOtherBill(tradeBill);
                 if(ishaveSameBill){
                	 addErrorMessage(data,ResManager.loadKDString("退票的票据存在对应的应收票据，不能退票。","CdmBizResource_169","tmc-cdm-common", new Object[0]));
                 }
                
                //收付类型为生成应付时，票据需有对应的付款单才能退票
                //所有票据对应的付款单id
                Set<Long> paybillIds = new HashSet<>(0);
                //多张票据对应多个付款单时报错
                entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
                    List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    if (tBillIds.size() < 1 && EmptyUtil.isNoEmpty(rpType) && rpType.equals("paybill")) {
                        addErrorMessage(data, cdmBizResource.getNoReFund());
                    }
                    paybillIds.addAll(tBillIds);
                });
                // With several entries, the drafts must share one pay bill. Drafts linked to pay
                // bills 11 and 12 give a set of size 2 and fail. A single entry passes even if it
                // links to two pay bills.
                if (entrys.size() > 1 && paybillIds.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getSamePayBill());
                }
                //多张票据的时候，不能生成应收单
                if (entrys.size() > 1 && "receivebill".equals(rpType)) {
                    addErrorMessage(data, cdmBizResource.getNobatchReFund());
                }

            } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                // A split works on one draft, so only the first entry's draft is used. Its total
                // comes from the stored cdm_draftbillf7 record with that id.
                DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
                DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
                DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");//获取所选票据
                long draftId = draftDy.getLong("id");//获取所选票据id
                DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7",
                        String.join(",", "id", "standardbillamount",
                                "subbillrange", "amount", "availableamount",
                                "subbillendflag", "subbillstartflag", "subbillquantity", "supperbillamount"),
                        new QFilter[]{new QFilter("id", "=", draftId)});
                BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");//所选票据的总金额
                BigDecimal subAmountAll = new BigDecimal(BigInteger.ZERO);//分录子票据金额之和

                //所选票据金额与分录票据金额相等
                for (DynamicObject subEntry : subentrys) {

                    subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
                }
                if (selectSubAmount.compareTo(subAmountAll) != 0) {
                    addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
                }
                
              //均等分手动子票
				boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");//勾选均等分复选框
                // An equal split needs exactly two sub entries. The second sub-bill amount must
                // equal billamt on the first selected entry; for example, billamt 500 with sub
                // amounts 500 and 500 passes.
                if(isEqualSplit){
                	//(2)校验分录信息中有且只有两条子票据信息
                	if(EmptyUtil.isEmpty(subentrys) || subentrys.size() != 2){
                		addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
                	} else {
                	//(1)金额红框与第二条子票据相等
                	DynamicObject selectEntry = selectEntrys.get(0);
                	BigDecimal splitAmount = subentrys.get(1).getBigDecimal("e_subbillamount");
                	BigDecimal billAmount = selectEntry.getBigDecimal("billamt");
                	if(billAmount.compareTo(splitAmount) != 0){
                		addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
                	}
                	}
                	
                }

            }
            // 表体票据币种不等
            Set<Object> currencyIds = new HashSet();
            entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"))).forEach(v -> currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue()));
            if (currencyIds.size() > 1) {
                addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
            }
            
            //实付贴息的金额只能大于0（校验）
            if(tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())){
                BigDecimal discountInterest = tradeBill.getBigDecimal("discount_interest");
                if(discountInterest.compareTo(new BigDecimal(BigInteger.ZERO))<= 0){
                    addErrorMessage(data,ResManager.loadKDString("实付贴现利息金额只能大于零。","CdmBizResource_168","tmc-cdm-common", new Object[0]));
                }
            }
            //票据质押校验，到期日期与质权人填写
            if(tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue())){
            	
            	// The pledge fields are read through data.getValue rather than the bill object. A
            	// non-empty end date is cast straight to Date.
            	Object pledgeenddate = data.getValue("pledgeenddate");
				//质押到期日期
            	if(EmptyUtil.isEmpty(pledgeenddate)){
            		addErrorMessage(data,ResManager.loadKDString("请选择质押到期日期。","BankAgentErrorCode_3_1","tmc-cdm-common", new Object[0]));
            	}else{
            		//到期日期与出票日期比较，出票日期不能晚于到期日期
            		Date pledgeend = (Date)pledgeenddate;
            		// Each draft whose issue date falls after the pledge end date adds its own
            		// message naming the draft number. An issue date equal to the end date passes,
            		// since only a result above zero fails.
            		for (DynamicObject entry : entrys) {
						String entryBillName = entry.getDynamicObject("draftbill").getString("draftbillno");//票据编号
						if(entry.getDynamicObject("draftbill").getDate("issuedate").compareTo(pledgeend)>0) {
							addErrorMessage(data,String.format(ResManager.loadKDString("%s票据出票日期不能晚于质押到期日期，请重新选择票据质押到期日期。","CdmBizResource_102","tmc-cdm-common", new Object[0]),entryBillName));
            			}
            		}
            	}
            	  // The pledgee is checked only when a pledgee type is set. Type "other" needs the
            	  // text pledgee and any other type needs the base reference. Both cases share one
            	  // message.
            	  Object pledgeType = data.getValue("pledgeetype");
                  if(EmptyUtil.isNoEmpty(pledgeType)){
                	  if("other".equals(pledgeType)){
                		  Object pledgeTypeText = data.getValue("pledgeetext");
                		  if(EmptyUtil.isEmpty(pledgeTypeText)){
                			  addErrorMessage(data,ResManager.loadKDString("请选择质权人。","CdmBizResource_106","tmc-cdm-common", new Object[0])); 
                		  }
                	  }else{
                		  Object pledgeTypeBase = data.getValue("pledgeebase");
                		  if(EmptyUtil.isEmpty(pledgeTypeBase)){
                			  addErrorMessage(data,ResManager.loadKDString("请选择质权人。","CdmBizResource_106","tmc-cdm-common", new Object[0])); 
                		  }
                		  
                	  }
                  }

            }
            //手续费不能超出合计金额
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())
                    || tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())
                    || tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                BigDecimal poundage = tradeBill.getBigDecimal("poundage");
                BigDecimal amount = tradeBill.getBigDecimal("amount");
                if (poundage != null && amount != null && (poundage.floatValue() > amount.floatValue())) {
                    addErrorMessage(data, ResManager.loadKDString("手续费金额不能超过合计金额。","CdmBizResource_76","tmc-cdm-common", new Object[0]));
                }
            }
            // 账户、受理机构必须填写
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()) || tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())) {
                DynamicObject bankAccount = tradeBill.getDynamicObject("bankaccount");
                DynamicObject recbody = tradeBill.getDynamicObject("recbody");
                if(EmptyUtil.isEmpty(bankAccount)){
                    addErrorMessage(data,ResManager.loadKDString("请填写银行账号！","CdmBizResource_123","tmc-cdm-common", new Object[0]));
                }
                if(EmptyUtil.isEmpty(recbody)){
                    addErrorMessage(data,ResManager.loadKDString("请填写受理机构！","CdmBizResource_124","tmc-cdm-common", new Object[0]));
                }
                //两个联行号都不能为空
                if(EmptyUtil.isNoEmpty(bankAccount)&&EmptyUtil.isNoEmpty(recbody)){
                	String recBodyUionNum = "";
                	String bankAccUionNum = "";
                     //查询银行账户的开户银行联行号
                    DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");//开户银行
                    // Both ids go into one set. If the institution and the account's bank share an
                    // id, the query returns one row and both lookups below read it.
                    Set<Long> pkIds = new HashSet<>();
                    pkIds.add(recbody.getLong("id"));
                    pkIds.add(bankAccBebank.getLong("id"));
                    DynamicObject[] dyArr = BusinessDataServiceHelper.load("bd_finorginfo","id,union_number",new QFilter[]{new QFilter("id","in",pkIds)});
                    // Rows are grouped by id so each side can be found. A side with no row keeps
                    // its empty string and so triggers the message below.
                    Map<Long, List<DynamicObject>> map = Arrays.stream(dyArr).collect(Collectors.groupingBy(e -> e.getLong("id")));
                   List<DynamicObject> recbodyList = map.get(recbody.getLong("id"));
                   List<DynamicObject> bankAccList = map.get(bankAccBebank.getLong("id"));
                    if(EmptyUtil.isNoEmpty(recbodyList)){
                    	recBodyUionNum = recbodyList.get(0).getString("union_number");
                    }
                    
                    if(EmptyUtil.isNoEmpty(bankAccList)){
                    	bankAccUionNum = bankAccList.get(0).getString("union_number");
                    }

                    if(EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum) ){
                    	addErrorMessage(data,ResManager.loadKDString("受理机构或者银行账户开户行的联行号为空。","CdmBizResource_105","tmc-cdm-common", new Object[0]));
                    }
                }
            }

            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                // The discount receive amount must be above zero; null also fails.
                BigDecimal discamt = tradeBill.getBigDecimal("discamt");
                if (discamt == null || discamt.floatValue() <= 0) {
                    addErrorMessage(data,ResManager.loadKDString("贴现收款金额必须大于0。","CdmBizResource_78","tmc-cdm-common", new Object[0]));
                }
                /**
                 * 企业付息承担利息校验
                 * 协议付息为true时，付息人承担利息不能为空或0
                 */
				boolean ispayByAgree = tradeBill.getBoolean("ispaybyagree");
                if (ispayByAgree) {
					BigDecimal payInterestAmount = tradeBill.getBigDecimal("payinterestamount");
					if (EmptyUtil.isEmpty(payInterestAmount) || BigDecimal.ZERO.compareTo(payInterestAmount) == 0) {
						addErrorMessage(data, ResManager.loadKDString("协议付息打开时，请填写付息人承担贴现利息","CdmBizResource_78_2", "tmc-cdm-common", new Object[0]));
					}
                }
                // Invoice details on the discount entries are checked only for discount bills.
                checkDiscountEntryField(data);
            }

            // 被其他票据交易单引用，不能提交
            Set<Object> draftIds = new HashSet();
            // The primary keys of this bill's drafts are used below to find other trade bills
            // holding them.
            entrys.stream().filter(p -> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill"))).forEach(v -> draftIds.add(v.getDynamicObject("draftbill").getPkValue()));
            String source = tradeBill.getString("source");
            // 来源手工
            if (EmptyUtil.isNotBlank(source) && source.equals("hand")) {
                DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                        "billno,entrys.draftbill", new QFilter[]{new QFilter("entrys.draftbill", "in", draftIds.toArray(new Object[0])),
                                new QFilter("id", "not in", tradeBill.getPkValue()),
                                new QFilter("billstatus", "not in", new String[]{"C", "S"})});
                if (!EmptyUtil.isEmpty(occDraftsBills)) {
                    // Each conflicting bill yields one text listing the shared draft numbers
                    // joined by "、" together with its bill number. All texts are joined by ","
                    // into a single message.
                    List<String> errorMsgs = new ArrayList<>(occDraftsBills.length);
                    for (DynamicObject draft : occDraftsBills) {
                        DynamicObjectCollection draftBills = draft.getDynamicObjectCollection("entrys");
                        List<String> list = new ArrayList<>();
                        // Only the entries of the other bill whose draft also appears in this bill
                        // are named.
                        draftBills.stream().filter(o -> draftIds.contains(o.getDynamicObject("draftbill").getPkValue())).forEach(v -> list.add(v.getDynamicObject("draftbill").getString("draftbillno")));
                        errorMsgs.add(String.format(cdmBizResource.getTipOccupyDraft(), StringUtils.join(list.toArray(), "、"), draft.getString("billno")));
                    }
                    addErrorMessage(data, StringUtils.join(errorMsgs.toArray(), ","));
                }
            }
            
      //票据背书业务
            if("endorse".equals(tradeType)){
            	//受票人
            	Object companyId = PayableBillHelp.getCompanyIdByBeen(tradeBill);
            	if(EmptyUtil.isNoEmpty(companyId)){
                	boolean isReceiveOppNote = DraftHelper.getCdmParameterBoolean(
                			(Long)companyId, "isreceiveoppnote");
                	if(isReceiveOppNote){
                		String bankAcct = tradeBill.getString("bankacct");
            			// The bill type is loaded again from cdm_billtype by the drafttype id to
            			// read its billmedium.
            			DynamicObject drafttypedata = BusinessDataServiceHelper.loadSingle(
            					Long.valueOf(draftType.getLong("id")), "cdm_billtype");
            			String billMedium = drafttypedata.getString("billmedium");//票据介质
            			if(EmptyUtil.isEmpty(bankAcct) && "1".equals(billMedium)){
            			}
                	}
            	}
            }

        }

    }

    /**
     * 检查贴现明细填写
     * 如果票据为“电子”介质，受理机构为“102”类别的银行，电票在受理机构贴现时，要求完整填写发票信息（专票或普票时，校验码必填），请补充贴现明细内的发票信息。
     */
    private void checkDiscountEntryField(ExtendedDataEntity data) {
        DynamicObject tradeBill = data.getDataEntity();
        DynamicObject recBody = tradeBill.getDynamicObject("recbody");
        DynamicObject draftType = tradeBill.getDynamicObject("drafttype");
        //1、受理机构的银行类别编码是否为102
        boolean isICBCBankFlag = false;
        if (!EmptyUtil.isEmpty(recBody)) {
            DynamicObject bankCate = recBody.getDynamicObject("bank_cate");
            if (!EmptyUtil.isEmpty(bankCate)) {
                // The bank category setting is queried by the category's primary key, and only the
                // first row's type_code is used.
                DynamicObject[] bankCgSettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "type_code",
                        new QFilter[]{new QFilter("id", "=", bankCate.getPkValue())});
                if (!EmptyUtil.isEmpty(bankCgSettings)) {
                    String typeCode = bankCgSettings[0].getString("type_code");
                    isICBCBankFlag = StringUtils.equals(typeCode, "102");
                }
            }
        }

        //2、是否是电子票据
        String billMedium = draftType.getString("billmedium");
        boolean isEleMedium = StringUtils.equals(billMedium, "2");

        //只有当受理机构银行类别为102，并且票据介质为电票时才校验
        if (isICBCBankFlag && isEleMedium){
        //获取明细信息
        DynamicObjectCollection discountEntrys = tradeBill.getDynamicObjectCollection("discountentry");
	        //遍历需校验的字段
	        for (DynamicObject discountEntry : discountEntrys) {
	            String invoiceType = discountEntry.getString("invctype");
	            String invoiceNumber = discountEntry.getString("invcno");
	            String invoiceCode = discountEntry.getString("invccode");
	            String checkCode = discountEntry.getString("invcchkno");
	            Date invoiceDate = discountEntry.getDate("invcdate");
	            BigDecimal invoiceAmount = discountEntry.getBigDecimal("invcamt");
	
	            // Invoice type, number, code, date and amount are required on each discount entry.
	            boolean isInvoiceFieldEmpty = EmptyUtil.isEmpty(invoiceType)
						|| EmptyUtil.isEmpty(invoiceNumber)
	                    || EmptyUtil.isEmpty(invoiceCode)
	                    || EmptyUtil.isEmpty(invoiceDate)
                        || EmptyUtil.isEmpty(invoiceAmount);
	
	            // The check code is needed only for invoice types "004" and "007". A missing check
	            // code passes for any other type as long as the other fields are filled.
	            boolean isFourOrSeven = StringUtils.equals(invoiceType, "004") || StringUtils.equals(invoiceType, "007");
	            boolean isCheckCodeEmpty = isFourOrSeven ? EmptyUtil.isEmpty(checkCode) : false;
	
	            if (isInvoiceFieldEmpty || isCheckCodeEmpty) {
                    addErrorMessage(data, ResManager.loadKDString("电票在受理机构贴现时，要求完整填写发票信息（专票或普票时，校验码必填），请补充贴现明细内的发票信息。","CdmBizResource_178","tmc-cdm-common", new Object[0]));
	                // The loop stops at the first incomplete entry, so the bill gets at most one
	                // such message however many rows are incomplete.
	                break;
	            }
	        }
        }
    }

    
    /**
     * 判断退票的票据是否存在对应的应收票据
     */
	private boolean validateOtherBill(DynamicObject tradeBill) {
		if(EmptyUtil.isEmpty(tradeBill)){
			return false;
		}
		// Both maps are keyed by plain string concatenation with no separator. Only their key sets
		// are used for the match.
		Map<String,DynamicObject> orgPaybill = new HashMap<>();//用于存放组织关系
		Map<String,DynamicObject> orgRecbill = new HashMap<>();
		String rptype = tradeBill.getString("rptype");
		DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
		if(EmptyUtil.isEmpty(entrys) || entrys.size() == 0){
			return false;
		}
		Set<Long> draftIds = entrys.stream().map(e -> e.getDynamicObject(
					   "draftbill").getLong("id")).collect(Collectors.toSet());
		// 查询相对应的应付或应收票据
		QFilter qFilter = new QFilter("id", "in", draftIds.toArray(new Long[0]));
		DynamicObject[] paybills;
		if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
			paybills = TmcDataServiceHelper.load(
					"cdm_payablebill",
					"id,payeetype,draftbillno,subbillrange,receiver,receivername,company",
					qFilter.toArray());
		} else {
			paybills = TmcDataServiceHelper.load(
					"cdm_receivablebill",
					"id,payeetype,draftbillno,subbillrange,receiver,receivername,company",
					qFilter.toArray());
		}
		if (paybills == null || paybills.length < 1) {
			return false;
		}
		
		// Candidates on the other side are receivable bills that share a draft number, have rptype
		// receivebill, and are not among the refunded drafts.
		Set<String> draftbillnos = Arrays.stream(paybills).map(o1 -> o1.getString("draftbillno")).collect(
				Collectors.toSet());
		//查询对应的应收单
		QFilter otherqFilter = new QFilter("draftbillno", "in", draftbillnos.toArray(new String[0]));
		otherqFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
		otherqFilter.and("id", "not in", draftIds.toArray(new Long[0]));
		DynamicObject[] otherPaybills = TmcDataServiceHelper.load(
				"cdm_receivablebill",
				"id,payeetype,draftbillno,subbillrange,receiver,company,delivername",
				otherqFilter.toArray());

		// Paybill case: each payable row gets a key of draft number, sub-bill range, a receiver
		// name and company name. With payee type bos_org the receiver name is receivername. For a
		// customer or supplier it is the name of the linked internal company. Any other payee type
		// adds no key.
		if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {// 收付类型为应付
			if(EmptyUtil.isEmpty(paybills) || paybills.length < 1) {
				return false;
			}
				for (DynamicObject paybill : paybills) {
					String payeetype = paybill.getString("payeetype");
					String draftbillno = paybill.getString("draftbillno");
					String subbillrange = paybill.getString("subbillrange");
					String receivername = paybill.getString("receivername");
					String companyname =  paybill.getDynamicObject("company").getString("name");
					DynamicObject receiver = paybill.getDynamicObject("receiver");
					if("bos_org".equals(payeetype)){
						String orgkey = draftbillno + subbillrange+ receivername + companyname;
						orgPaybill.put(orgkey, paybill);
					}else if("bd_customer".equals(payeetype) || "bd_supplier".equals(payeetype)){
						if(!EmptyUtil.isEmpty(receiver)){
							long receiverid = receiver.getLong("id");//内部客户或内部供应商的id值
							DynamicObject innerOrg;
							if("bd_customer".equals(payeetype)){
								 // The customer or supplier record is loaded once per payable row.
								 // Only its internal_company link is used, and rows without one
								 // add no key.
								 DynamicObject customer = BusinessDataServiceHelper.loadSingle(Long.valueOf(receiverid), "bd_customer");
								 innerOrg = customer.getDynamicObject("internal_company");
							}else{
								 DynamicObject supplier = BusinessDataServiceHelper.loadSingle(Long.valueOf(receiverid), "bd_supplier");
								 innerOrg = supplier.getDynamicObject("internal_company");

							}
							if(!EmptyUtil.isEmpty(innerOrg)){
								String innerOrgname = innerOrg.getString("name");
								String supplierKey = draftbillno + subbillrange + innerOrgname + companyname;
								orgPaybill.put(supplierKey, paybill);
							}
						}
					}
				}
				// Each candidate's key is built from draft number, sub-bill range, company name
				// and delivername. The first key found in the map returns true, so at most one
				// candidate is enough.
				if(otherPaybills != null && otherPaybills.length > 0){
						for (int k = 0; k < otherPaybills.length; k++) {
							String otherDraftbillno = otherPaybills[k].getString("draftbillno");
							String otherSubbillrange = otherPaybills[k].getString("subbillrange");
							String otherDelivername = otherPaybills[k].getString("delivername");
							String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name");
							String orgKey = otherDraftbillno + otherSubbillrange + otherCompanyname + otherDelivername;
							if(orgPaybill.containsKey(orgKey)){
								return true;
							}
						}
				}
		}else if(ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rptype)){// 收付类型为应收
			Map<DynamicObject,List<DynamicObject>> allDraftBills = new HashMap<>();
			Set<Long> allTradBills = new HashSet<>();
			Set<Long> sonIds = new HashSet<>();
			if(EmptyUtil.isEmpty(paybills) || paybills.length < 1) {
				return false;
			}
			
			// Loads endorse-type trade bills that hold any of the refunded drafts in their
			// entries.
			QFilter tradFilter =  new QFilter("entrys.draftbill","in",draftIds.toArray(new Long[0]));
			tradFilter.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
			DynamicObject[] draftBills = TmcDataServiceHelper.load(
					"cdm_drafttradebill",
					"id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill",
					tradFilter.toArray());
			// Every entry of each loaded endorse bill is grouped by its draft object. The result
			// is a list of endorse bills per draft.
			if(draftBills != null && draftBills.length >= 1){
				for (DynamicObject draftBill : draftBills) {
					DynamicObjectCollection dynamicObjectCollection = draftBill.getDynamicObjectCollection("entrys");
					if(!EmptyUtil.isEmpty(dynamicObjectCollection)){
						for (DynamicObject dynamicObject : dynamicObjectCollection) {
							DynamicObject receBill = dynamicObject.getDynamicObject("draftbill");
							if(allDraftBills.containsKey(receBill)){
								List<DynamicObject> list = allDraftBills.get(receBill);
								list.add(draftBill);
								allDraftBills.put(receBill,list);
							}else{
								List<DynamicObject> list = new ArrayList<>();
								list.add(draftBill);
								allDraftBills.put(receBill,list);
							}
						}
					}
				}
			}else{
				// When no endorse bill is found, each draft's equaltradebillid is used instead. A
				// zero id is skipped.
				for (DynamicObject entry : entrys) {
					Long dratId = entry.getDynamicObject("draftbill").getLong("equaltradebillid");
					if(dratId != 0){
						allTradBills.add(dratId);
					}
				}	
			}
			for (Map.Entry<DynamicObject, List<DynamicObject>> entry : allDraftBills.entrySet()) {
				List<DynamicObject> list = entry.getValue();
				//对应的票据没有背书,则平均背书
				if(list.size() == 0){
					long equaltradebillid = entry.getKey().getLong("equaltradebillid");
					allTradBills.add(equaltradebillid);
				}
				//对应的票据只有一个背书，则该背书为单次背书
				if(list.size() == 1){
					Long id = list.get(0).getLong("id");
					allTradBills.add(id);
				}
				//对应的票据有多次背书，则找出最后一次背书单
				if(list.size() > 1){
					Long recid = entry.getKey().getLong("id");
					sonIds.add(recid);
					for (DynamicObject bill : list) {
						allTradBills.add(bill.getLong("id"));
					}
				}
			}
			
			if(EmptyUtil.isNoEmpty(sonIds)){
				// Receivable bills whose supperbillid is one of those drafts and whose
				// equaltradebillid is nonzero are loaded. Their equaltradebillid values are then
				// removed from the candidate trade bill ids.
				QFilter recFilter = new QFilter("supperbillid", "in", sonIds.toArray(new Long[0]));
				recFilter.and("equaltradebillid", "!=", Long.valueOf(0L));
				DynamicObject[] receivableBills = TmcDataServiceHelper.load(
						"cdm_receivablebill",
						"id,equaltradebillid",
						recFilter.toArray());
				if(EmptyUtil.isNoEmpty(receivableBills)){
					Set<Long> receivableIds = Arrays.stream(receivableBills).parallel().
							map(o1 -> o1.getLong("equaltradebillid")).collect(Collectors.toSet());
					if(EmptyUtil.isNoEmpty(receivableIds)){
						for (Long receivableId : receivableIds) {
							allTradBills.remove(receivableId);
						}	
					}
				}
			}
		
		
			// The remaining candidate trade bills are loaded by id. Finding none, or any one
			// without entries, ends the search with false.
			QFilter filter3 = new QFilter("id", "in", allTradBills.toArray(new Long[0]));
			tradFilter.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
			draftBills = TmcDataServiceHelper.load(
					"cdm_drafttradebill",
					"id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill",
					filter3.toArray());
			if(EmptyUtil.isEmpty(draftBills)){
				return false;
			}else{
				for (DynamicObject draftBill : draftBills) {
					DynamicObjectCollection draftsentrys = draftBill.getDynamicObjectCollection("entrys");
					if(draftsentrys == null || draftsentrys.size() < 1){
						return false;
					}
				}
			}
			// Every receivable row is paired with every loaded endorse bill. The key is draft
			// number, sub-bill range, the endorsee and company name. The endorsee is
			// beendorsortext for bos_org, or the internal company's name for a customer or
			// supplier. Two rows and three bills give six keys at most.
			for (DynamicObject paybill : paybills) {
				for (DynamicObject endroseTradBill : draftBills) {
					String payeetypetext = endroseTradBill.getString("payeetypetext");
					String beendorsortext = endroseTradBill.getString("beendorsortext");
					DynamicObject beendorsor = endroseTradBill.getDynamicObject("beendorsor");
					String draftbillno = paybill.getString("draftbillno");
					String subbillrange = paybill.getString("subbillrange");
					String companyname =  paybill.getDynamicObject("company").getString("name");
					if("bos_org".equals(payeetypetext)){
						String orgkey = draftbillno + subbillrange+ beendorsortext + companyname;
						orgRecbill.put(orgkey, paybill);
					}else if("bd_customer".equals(payeetypetext) || "bd_supplier".equals(payeetypetext)){
						if(!EmptyUtil.isEmpty(beendorsor)){
							long receiverid = beendorsor.getLong("id");//内部客户或内部供应商的id值
							DynamicObject innerOrg;
							if("bd_customer".equals(payeetypetext)){
								 DynamicObject customer = BusinessDataServiceHelper.loadSingle(Long.valueOf(receiverid), "bd_customer");
								 innerOrg = customer.getDynamicObject("internal_company");
							}else{
								 DynamicObject supplier = BusinessDataServiceHelper.loadSingle(Long.valueOf(receiverid), "bd_supplier");
								 innerOrg = supplier.getDynamicObject("internal_company");

							}
							if(!EmptyUtil.isEmpty(innerOrg)){
								String innerOrgname = innerOrg.getString("name");
								String supplierKey = draftbillno + subbillrange + innerOrgname + companyname;
								orgRecbill.put(supplierKey, paybill);
							}
						}
					}
				}
			}
			
			
			
				// Candidates are matched the same way as in the paybill case. The first candidate
				// key present in orgRecbill returns true.
				if(otherPaybills != null && otherPaybills.length > 0){
					for (int k = 0; k < otherPaybills.length; k++) {
						String otherDraftbillno = otherPaybills[k].getString("draftbillno");
						String otherSubbillrange = otherPaybills[k].getString("subbillrange");
						String otherDelivername = otherPaybills[k].getString("delivername");
						String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name");
						String orgKey = otherDraftbillno + otherSubbillrange + otherCompanyname + otherDelivername;
						if(orgRecbill.containsKey(orgKey)){
							return true;
						}
					}
			}
	}
		// Reached when no candidate matched, or when rptype is neither paybill nor receivebill.
		return false;

	}
}
