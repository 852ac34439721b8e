package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.PayerHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    /* 拆分金额下限 */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    /* 为 true 时本次跳过按账号带出开户行 */
    private static boolean isSetbank = false;
    /* 跳过属性监听 */
    private boolean skipPropChange;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        logger.info("start to propertyChanged:");
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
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
        boolean iseditdiscountentry = (Boolean) this.getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean ispaybyagree = (Boolean) this.getModel().getDataEntity().getBoolean("ispaybyagree");
        /*
         * 标记本次变更是否来自出票金额字段
         */
        if (propName.equals("billamt")) {
            this.getPageCache().put("billamtChange", "true");
        } else {
            this.getPageCache().remove("billamtChange");
        }
        switch (propName) {
            case "payeetypetext":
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
                setPledgeeor();
                model.setValue("pledgeetext", null);
                model.setValue("pledgeebase", null);
                model.setValue("pledgeeopenbank", null);
                model.setValue("pledgeeopenbanknumber", null);
                break;
            case "tradetype":
                this.getPageCache().put("tradetypeCache", tradeType);
                this.getView().setEnable(Boolean.TRUE, "company");
                sePayOffMustInput();
                BasedataEdit recbodyControl = (BasedataEdit) this.getControl("recbody");
                String tip = "";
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
                if (!EmptyUtil.isEmpty(propValue)) {
                    logger.info("propValue:" + propValue);
                    logger.info("tradeYpe:" + draftTradeBill.getString("tradetype"));
                    String type = DraftTradeTypeEnum.getType(propValue.toString());
                    if (EmptyUtil.isNoEmpty(type)) {
                        model.setValue("billtype", type);
                    }
                }
                initRefund(propValue.toString());
                setPledgeMustInput();
                setrpty();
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
                updateBankInterest(propName);
                break;
            case "billtype":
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
                updateBankInterest(propName);
                break;
            case "draftbill":
                //汇票清空时清空金额
                if (EmptyUtil.isEmpty(propValue)) {
                    this.getModel().setValue("billamt", null);
                }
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
                initFeilds();
                initRefund(getModel().getDataEntity(true).getString("tradetype"));
                fillDepositDataEntry();
                updateBankInterest(propName);
                break;
            case "bizdate":
                DynamicObjectCollection entrys = model.getEntryEntity("entrys");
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
                getModel().setValue("bizfinishdate", getModel().getValue("bizdate"));
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && !EmptyUtil.isEmpty(entrys) && !EmptyUtil.isEmpty(propValue)) {
                    calcDeInterestAmountAllEntry();
                    calcDepositData();
                    return;
                } else {
                    updateBankInterest(propName);
                }
            case "poundage":
                verifyPoundage();
                calcCollection();
            case "rate":
            case "interestday":
            case "discount_days":
            case "agreerate":
                if (propName.equalsIgnoreCase("agreerate")) {
                    BigDecimal agreerate = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("agreerate");
                    if (BigDecimal.ZERO.compareTo(agreerate) >= 0 || (BigDecimal.valueOf(100)).compareTo(agreerate) < 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("协议付息比例范围为大于0小于等于100", "CdmBizResource_77_1", "tmc-cdm-formplugin", new Object[0]), 2000);
                        skipPropChange = true;
                        model.setValue("agreerate", oldValue);
                        return;
                    }
                }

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
                if (!(DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) || !EmptyUtil.isNoEmpty(bankAcct)) {
                    break;
                }
                model.setValue("recbody", ((DynamicObject) bankAcct).getDynamicObject("bank").getPkValue());
                break;
            case "beendorsor":
                if (!EmptyUtil.isEmpty(propValue)) {
                    switch (payeeTypeText) {
                        case "bd_supplier":
                        case "bd_customer":
                            DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(),
                                    ((DynamicObject) propValue).getDataEntityType().getName());
                            DynamicObjectCollection banks = (DynamicObjectCollection) beendorsor.getDynamicObjectCollection("entry_bank");
                            if (!EmptyUtil.isEmpty(banks)) {
                                for (DynamicObject bank : banks) {
                                    if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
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
                    model.setValue("beendorsortext", ((DynamicObject) propValue).getString("name"));
                } else {
                    model.setValue("bankacct", null);
                }
                break;
            case "pledgeebase":
                if (!EmptyUtil.isEmpty(propValue)) {
                    Object pledgeeType = this.getModel().getValue("pledgeetype");
                    if (null == pledgeeType) {
                        throw new KDBizException(ResManager.loadKDString("请先选择质权人类型", "TradeBillTplEdit_22", "tmc-cdm-formplugin", new Object[0]));
                    }

                    String pledgeName = ((DynamicObject) propValue).getString("name");
                    if (EmptyUtil.isNoEmpty(pledgeName)) {
                        model.setValue("pledgeetext", pledgeName);
                    }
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
                model.setValue("bankacct", null);
                model.setValue("beendorsortext", null);
                break;
            case "bankacct":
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
                            if (!isSetbank) {
                                banks.stream().filter(v -> v != null && v.getString("bankaccount").equals(propValue.toString()))
                                        .forEach(o -> model.setValue("bank",
                                                o.getDynamicObject("bank") == null ? null : o.getDynamicObject("bank").getPkValue()));
                            }
                            isSetbank = false;
                        }
                    }
                    setOppAccName(tradeType);
                } else {
                    model.setValue("bank", null);
                    model.setValue("bankcode", null);
                }
                break;
            case "pledgeeaccount":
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
                model.setValue("bankaccount", (Object) null);
                model.setValue("recbody", (Object) null);
                break;
            case "company":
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
                depositAccount.setMustInput((Boolean) propValue);
                AmountEdit amountEdit = (AmountEdit) this.getControl("depositamount");
                amountEdit.setMustInput((Boolean) propValue);
                break;
            case "discount_interest":
                calcDiscAmt();
                if (ispaybyagree) {
                    calcAllInterestMount();
                }
                break;
            case "pledgeeopenbank":
                if (!EmptyUtil.isEmpty(propValue)) {
                    String number = ((DynamicObject) propValue).getString("union_number");
                    this.getModel().setValue("pledgeeopenbanknumber", number);

                }
                break;
            case "e_subbillamount":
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
                    int size = subEntrys.size();
                    int endLineSize = size - 1;
                    long e_subbillendflag_N = ((DynamicObject) subEntrys.get(endLineSize)).getLong("e_subbillendflag") + changeNum;
                    long e_subbillStartflag_N = ((DynamicObject) subEntrys.get(endLineSize)).getLong("e_subbillstartflag");
                    skipPropChange = true;
                    if (newPropValue.compareTo(subbillStandarAmount_N) < 0 || newPropValue.compareTo(rangeAmount) > 0) {
                        getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), rangeAmount));
                        break;
                    }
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
                        BigDecimal newE_SubBillAmount = (new BigDecimal(newBillNum)).multiply(subbillStandarAmount_N);
                        this.getModel().setValue("e_subbillamount", newE_SubBillAmount, endLineSize);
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
                    int size = subEntrys.size();
                    int endLineSize = size - 1;
                    skipPropChange = true;
                    this.getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("该行子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[0]), rangeAmount));
                }
                break;
            case "dis_days":
            case "dis_subamount":
                if (iseditdiscountentry) {
                    calcEntryInterestBySelf(rowIndex);
                    updateBankInterest(propName);
                }
                break;
            case "dis_interest":
                if (null != propValue) {
                    calcBillInterest();
                    calcDiscAmt();
                }
                break;
            case "iseditdiscountentry":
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
                if (propValue == null) {
                    this.getModel().setValue("creditcurrency", null);
                    this.getModel().setValue("amountofcredit", null);
                }
                break;
            case "deducttype":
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
                skipPropChange = true;
                if (!ispaybyagree) {
                    BigDecimal discount_interest = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("discount_interest");
                    this.getModel().setValue("alldiscountinterest", discount_interest);
                } else {
                    calcAllInterestMount();
                }
                break;
            case "ispaybyagree":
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
                DynamicObjectCollection discountEntrys = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                BigDecimal payinterestamount = (BigDecimal) discountEntrys.stream().map(o -> o.getBigDecimal("dis_payinterestamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                this.getModel().setValue("payinterestamount", payinterestamount);
                break;
            case "billamt":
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
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    clearBankAmt();
                }
                break;
            case "isequalsplit":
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
                calcDepositData();
                break;
            default:
        }
    }

}
