/*
 * Checks payable draft records before they are saved, looking only at records whose draft bill
 * type has bill medium "2". Each such record must have a draft bill number. If the "ischekrepeat"
 * option is on, the record is also checked against other saved records with the same number,
 * unless the company's system parameter "ignorejudgere" contains "pay". When the drawer account's
 * bank has a bank category, the duplicate query is limited to that category. Otherwise isExist
 * compares banks by the first three characters of the bank number. For the two settlement types
 * that allow splitting, records with the same number clash only when they are unsplit or their
 * sub-bill ranges overlap.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 应付票据开具登记保存校验
 */
public class PayableBillDrawValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the field names that validate, isExist and getBankProperty read from each data entity,
     * including the sub-bill range and split fields used in the overlap checks.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(42);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay");
        sic.add("draweraccount");
        sic.add("billstatus");
        sic.add("draftbillstatus");
        sic.add("draftbilltype");
        sic.add("source");
        sic.add("draftbillno");
        sic.add("basedraftbillno");
        sic.add("sourcebillid");
        sic.add("receiver");
        sic.add("draftbillno");
        sic.add("draweraccount");
        sic.add("amount");
        sic.add("drawercompany");
        sic.add("subbillrange");
        sic.add("issplit");
        sic.add("subbillendflag");
        sic.add("subbillstartflag");
        sic.add("amount");
        sic.add("supperbillamount");
        sic.add("drawerbankno");
        sic.add("draftbillno");
        sic.add("casamount");
        sic.add("receiverbankno");
        sic.add("accepterbankno");
        sic.add("accepteraccount");
        sic.add("receivername");
        sic.add("payeetype");
        sic.add("receiveraccount");
        sic.add("billno");
        sic.add("paybilltype");
        sic.add("creditlimit");
        sic.add("guaranteeinfoentry");
        sic.add("entry_surety");
        sic.add("billpoolinfoentry");
        sic.add("subbillendflag");
        sic.add("subbillstartflag");
        sic.add("subbillquantity");
        return sic;
    }

    /**
     * Adds error messages to each failing entity and never throws on failed checks. The option
     * value defaults to "false", so the duplicate check is off unless the caller sets it.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {



        //判断是否需重复检查出票
        boolean ischekrepeat =
                Boolean.parseBoolean(getOption().getVariableValue("ischekrepeat", "false"));
        // Supplies the shared "draft bill number already exists" message used by every duplicate
        // branch below.
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
            String billMedium = draftBillType.getString("billmedium");
            // Records of any other bill medium get no checks at all and always pass.
            if ("2".equals(billMedium)){
                String draftbillno = data.getString("draftbillno");
                //票据编号不能为空
                if (EmptyUtil.isEmpty(draftbillno)){
                    this.addMessage(dataEntity,ResManager.loadKDString("请填写票据号码!","PayableBillEdit_7",
                            "tmc-cdm-business",new Object[0]), ErrorLevel.Error);
                    // Skips the duplicate check, because a query by an empty number would be
                    // meaningless.
                    continue;
                }
                if(ischekrepeat){
                    // 判断系统参数是否忽略付票的重复校验
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    String ignorejudgereArr  = (String) SystemParamServiceHelper.getAppParameter(appId,"08",data.getLong("company.id"),"ignorejudgere");
                    // Duplicates are judged when the parameter is empty or lacks "pay". For
                    // example, a value of "pay,receive" turns judging off. The queries below still
                    // run in that case, but every error branch is guarded by this flag.
                    boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr)||!ignorejudgereArr.contains("pay");

                    DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
                    DynamicObject bankCate = this.getBankProperty (drawerAccount,"bank_cate");
                    String subBillRange = data.getString("subbillrange");
                    boolean issplit = data.getBoolean("issplit");
                    DynamicObject draftBillTypeDy = data.getDynamicObject("draftbilltype");
                    String settlementType = draftBillTypeDy.getString("settlementtype");
                    // The BUSINESS and BANK settlement types are the only ones treated as
                    // splittable. For matching they count as one group, so the filter below uses
                    // "in" over both values.
                    boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())||settlementType.equals(SettleMentTypeEnum.BANK.getValue());

                    // 查询是否重复,出票登记开票银行账号有类型的，按照类型检验依据开票银行账号类型
                    if (!Objects.isNull(bankCate)) {
                        QFilter settlementTypeFilter = null;
                        if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())||settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype","in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
                        }else{
                            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
                        }
                        QFilter bankFilter = new QFilter("draweraccount.bank.bank_cate.id", "=",bankCate.getPkValue());
                        QFilter draftBillNoFilter = new QFilter("draftbillno", "=", data.getString("draftbillno"));
                        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
                        QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");
                        QFilter exceptFilter = new QFilter("id", "!=", data.getPkValue());
                        QFilter payBillFilter = new QFilter("rptype","=", ReceivePayTypeEnum.PAYBILL.getValue());
                        // Only the first group of filters ties the matches to this record. The
                        // query excludes this record by id so that re-saving it never matches
                        // itself. It keeps only registered pay-type records whose billstatus is
                        // not "H".
                        DynamicObjectCollection payableBills = QueryServiceHelper.query(data.getDataEntityType().getName(), "id,issplit,subbillrange",
                                new QFilter[] {settlementTypeFilter,bankFilter, draftBillNoFilter, exceptFilter, draftBillStatusFilter,payBillFilter,draftStatusFilter});

                        // 不支持拆分的票据类型存在同号记录即重复
                        if(needJudgeRep&&!isSupportSplit&&payableBills.size()>0){
                            // For non-splittable types, any other record with the same number in
                            // the same bank category is a duplicate.
                            this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                        if(needJudgeRep&&isSupportSplit&&!issplit&&payableBills.size()>0){
                            // An unsplit record of a splittable type clashes with any
                            // same-numbered record, whether or not that record is split.
                            this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                        boolean isExistNoSplit = false;
                        for (DynamicObject dynamicObject : payableBills) {
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if(!isSplitDb){
                                isExistNoSplit=true;
                                break;
                            }
                        }
                        // A split record clashes with any unsplit record that has the same number,
                        // because the unsplit one covers the whole draft.
                        if(needJudgeRep&&isSupportSplit&&issplit&&isExistNoSplit){
                            this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                        // The range is expected as "start-end", and both parts are parsed with
                        // Long.valueOf, so a non-numeric part throws NumberFormatException. One
                        // error is added for each overlapping record, so one entity can get
                        // several identical messages.
                        if(needJudgeRep&&isSupportSplit&&issplit&&StringUtils.isNotEmpty(subBillRange)&&subBillRange.contains("-")){
                            //判断重复采用重叠法：对于同一票据编号的记录，判断子票区间是否与查询结果的子票区间重叠，一旦重叠提示重复记录
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject payableBill : payableBills) {
                                String subBillRangeDb = payableBill.getString("subbillrange");
                                if(isRepeatDraftBillNo(subBillRangeDb,startFlag,endFlag)){
                                    this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                                }
                            }
                        }

                    }else {
                        // 拼接条件查询
                        if (needJudgeRep&&isExist(drawerAccount,data)) {
                            this.addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the account is null or has no bank. It also returns null when the loaded
     * bank lacks the property.
     */
    private DynamicObject getBankProperty(DynamicObject drawerAccount,String propName){
        // 取出票人账户所属银行的指定属性
        DynamicObject prop = null;
        if (Objects.isNull(drawerAccount)) {
            return null;
        }
        DynamicObject bank = drawerAccount.getDynamicObject("bank");
        if (Objects.nonNull(bank)){
            // Reloads the bank by its primary key and entity name, then reads the property from
            // the loaded record.
            bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(),bank.getDynamicObjectType().getName());
            prop = bank.getDynamicObject(propName);
        }
        return prop;
    }
    /**
     * Returns true when this record should be reported as a duplicate. It uses the same clash
     * rules as validate, but matches the bank by number prefix instead of bank category.
     */
    private boolean isExist(DynamicObject drawerAccount,DynamicObject data){
        // 判断票据号码是否重复,以开户行行号前三位区分银行,开户行为空时取填写的出票人开户行联行号
        DynamicObject bebank = getBankProperty(drawerAccount,"bebank");
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        boolean issplit = data.getBoolean("issplit");
        DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
        String settlementType = draftBillType.getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())||settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number = "";
        if (Objects.isNull(bebank)){
            if (Objects.isNull(drawerBankno)){
                // If there is neither a bank with a "bebank" nor a typed drawer bank number, the
                // record is reported as a duplicate outright.
                return true;
            }else {
                number = drawerBankno;
            }
        }else{
            number = bebank.getString("number");
        }
        // Keeps at most three leading characters. For example, a bank number starting "102" gives
        // "102", and a two-character number is used whole.
        String substring = number.substring(0, Math.min(3, number.length()));
        // 拼接条件查询
        QFilter settlementTypeFilter = null;
        if(settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())||settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype","in", new String[]{SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()});
        }else{
            settlementTypeFilter = new QFilter("draftbilltype.settlementtype", "=", settlementType);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", "=",data.getString("draftbillno"));
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=",DraftBillStatusEnum.REGISTERED.getValue());
        QFilter draftStatusFilter = new QFilter("billstatus", "!=","H");
        QFilter exceptFilter = new QFilter("id", "!=", data.getPkValue());
        QFilter payBillFilter = new QFilter("rptype","=",ReceivePayTypeEnum.PAYBILL.getValue());
        // This query has no bank filter. So the non-split rules just below fire on any
        // same-numbered record, whatever its bank, and the bank prefix is compared only in the
        // range loop.
        DynamicObject[] payableBills = TmcDataServiceHelper.load(data.getDataEntityType().getName(), "id,issplit,subbillrange,draweraccount",
                new QFilter[] {settlementTypeFilter,draftBillNoFilter, exceptFilter, draftBillStatusFilter,payBillFilter,draftStatusFilter});
        // 不支持拆分的票据类型存在同号记录即重复
        if(!isSupportSplit&&payableBills.length>0){
            return true;
        }
        if(isSupportSplit&&!issplit&&payableBills.length>0){
            return true;
        }
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if(!isSplitDb){
                isExistNoSplit=true;
                break;
            }
        }
        if(isSupportSplit&&issplit&&isExistNoSplit){
            return true;
        }
        if(isSupportSplit&&issplit&&StringUtils.isNotEmpty(subBillRange)&&subBillRange.contains("-")){
            //判断重复采用重叠法：对于同一银行和同一票据编号的记录，判断子票区间是否与查询结果的子票区间重叠，一旦重叠提示重复记录
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            // If the range has no "-" or is empty, no overlap test runs and the method falls
            // through to false.
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            // 同一银行
            for (DynamicObject dynamicObject : payableBills) {
                DynamicObject drawerAccountFromDB = dynamicObject.getDynamicObject("draweraccount");
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                DynamicObject bebankFromDB = getBankProperty(drawerAccountFromDB,"bebank");
                boolean isSameSubBillRange = isRepeatDraftBillNo(subBillRangeFrombase,startFlag,endFlag);
                // An existing record whose account has no bank or no "bebank" never matches.
                // Matching needs the same prefix and an overlapping range. For example, "102…"
                // against "1025…" with ranges 1-100 and 100-150 returns true.
                if(Objects.nonNull(bebankFromDB)&&bebankFromDB.getString("number").startsWith(substring)&&isSameSubBillRange){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Treats both ranges as inclusive. They overlap when the new start or the new end lies inside
     * the stored range, or when the new range covers it. For example, new 1-100 against stored
     * 100-150 overlaps because 100 is in [100,150]. New 1-99 does not. A stored value that is
     * null, empty or has no "-" never overlaps.
     */
    private boolean isRepeatDraftBillNo(String subBillRangeDb, long startFlag, long endFlag){
        // 判断子票区间是否重叠
        if(!StringUtils.isEmpty(subBillRangeDb)&&subBillRangeDb.contains("-")){
            Long startFlagDb =  Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb =  Long.valueOf(subBillRangeDb.split("-")[1]);
            boolean isRepeat = (startFlag>=startFlagDb&&startFlag<=endFlagDb)||
                    (endFlag>=startFlagDb&&endFlag<=endFlagDb)||
                    (startFlag<=startFlagDb&&endFlag>=endFlagDb);
            return isRepeat;
        }
        return false;
    }
}
