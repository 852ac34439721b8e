/*
 * Checks payable bills before they are submitted as electronic bills, and reports each failure by
 * adding an error message to that bill instead of throwing. validate first fills four id-keyed
 * lookup maps for the whole batch: direct-connect settings by drawer account, financial
 * institution records by the drawer account's bank, and bank category and bank name/number records
 * for the acceptor institutions. It then runs each bill through an ordered chain of checks. Most
 * failures `continue` to the next bill and skip the remaining checks. The parameter, start-time,
 * second acceptor-category and acceptance-fee checks only add a message, so one bill can collect
 * several messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 提交电票前置校验
 **/
public class PayableBillSubmitEleValidator extends AbstractTmcBizOppValidator {

    /**
     * Field keys requested for the bills passed to validate. They cover the status, drawer, bill
     * type, acceptor, issue date and acceptance-fee fields that the checks read, and they are
     * reached from each bill's data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>(16);
        sic.add("draftbilltranstatus");
        sic.add("electag");
        sic.add("isendorsepay");
        sic.add("draweraccount");
        sic.add("draftbilltype");
        sic.add("drawercompany");
        sic.add("draftbillno");
        sic.add("basedraftbillno");
        sic.add("billstatus");
        sic.add("contractno");
        sic.add("accepterfinorg");
        sic.add("company");
        sic.add("issuedate");
        sic.add("acpflg");
        sic.add("acpfer");
        sic.add("baltyp");
        sic.add("baleac");
        sic.add("elemustcontrol");
        return sic;
    }

    public void validate(final ExtendedDataEntity[] dataEntities) throws KDBizException {
        // An empty batch returns before any of the lookup queries run.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return;
        }
        // Each map is built once for the whole batch, so each lookup costs one query instead of
        // one per bill. A key missing from a map means no matching record was loaded for that id.
        Map<Long, DynamicObject> eleConSets = getIshaveConset(dataEntities); //电票直连设置
        Map<Long, DynamicObject> finorginfos = getFinOrginfo(dataEntities);  //出票人账户的金融机构信息

        Map<Long, DynamicObject> bankcgSettings = getBankcgsetting(dataEntities);  //承兑行的银行类别

        Map<Long, DynamicObject> beBanks = getBeBanks(dataEntities);  //行名行号


        // The checks run in a fixed order. For example, a bill that is both dated in the past and
        // already flagged as submitted gets only the date message, because the date check
        // `continue`s first.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payableBill = dataEntity.getDataEntity(); //提交电票的应付票据
            DynamicObject drawerCompany = payableBill.getDynamicObject("drawercompany"); //出票公司
            payableBill.getDynamicObject("company");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // 获取电子商票参数
            boolean isElectronicBill = (boolean) TmcParameterHelper.getAppParameter(appId, drawerCompany.getLong("id"), "iselectronicbill");
            //获取出票公司电子商业汇票参数，校验是否启用参数 true：启用，false：没启用
            if (!isElectronicBill) {
                // This check has no `continue`, so a bill without the parameter still goes through
                // the later checks and may receive further messages.
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u672a\u542f\u7528\u63d0\u4ea4\u7535\u7968\u53c2\u6570\uff0c\u4e0d\u80fd\u64cd\u4f5c\u3002", "PayableBillSubmitEleValidator_5",
                                "tmc-cdm-business", new Object[0]));
            }

            // A null issue date skips this check. A date that falls before the value DateUtils
            // gives as the current date fails, and the bill's remaining checks are skipped.
            Date issuedate=payableBill.getDate("issuedate");
            Date currentDate= DateUtils.getCurrentDate();

            if (issuedate!=null&&issuedate.before(currentDate)){
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u7535\u7968\u7684\u51fa\u7968\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u5f53\u524d\u65e5\u671f\u3002", "PayableBillSubmitEleValidator_10",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }
            DynamicObject draftBillType = payableBill.getDynamicObject("draftbilltype"); //票据类型
            String billMedium = (String) draftBillType.getString("billmedium"); //票据介质
            boolean elecTag = (boolean) payableBill.getBoolean("electag"); //电票标识
            // A bill already flagged as submitted is rejected before its medium and status are
            // looked at.
            if (elecTag) {
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u5df2\u7ecf\u63d0\u4ea4\u7535\u7968\uff0c\u4e0d\u5141\u8bb8\u518d\u6b21\u63d0\u4ea4\u3002", "PayableBillSubmitEleValidator_4",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }
            // Only bill types whose medium code is exactly "2" go further. The same billMedium is
            // compared again with BillMediumEnum.ELECTRIC in the acceptance-fee block.
            if (!billMedium.equals("2")) {
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u63d0\u4ea4\u7535\u7968\uff0c\u7968\u636e\u7c7b\u578b\u7684\u7968\u636e\u4ecb\u8d28\u5fc5\u987b\u4e3a\u7535\u7968\u3002", "PayableBillSubmitEleValidator_0",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }
            // 校验应付票据状态。已审核时允许提交电票
            if (!"C".equals(payableBill.getString("billstatus"))) {
                // Only a bill whose billstatus is "C" may continue. The transaction-status and
                // direct-connect checks follow only after this passes.
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u63d0\u4ea4\u7535\u7968\uff0c\u5355\u636e\u72b6\u6001\u5fc5\u987b\u4e3a\u5df2\u5ba1\u6838\u3002", "PayableBillSubmitEleValidator_1",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }

            DynamicObject data = dataEntity.getDataEntity();
            // The drawer account's primary key is the lookup key into eleConSets, which
            // getIshaveConset keyed by each setting's default account id.
            Long drawerAccountId = (Long) data.getDynamicObject("draweraccount").getPkValue();
            String draftTranStatus = (String) data.get("draftbilltranstatus");

            // 票据交易状态必须为空或交易失败，否则不允许点击提交电票按钮
            if (!EmptyUtil.isEmpty(draftTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u53ea\u6709\u7968\u636e\u4ea4\u6613\u72b6\u6001\u4e3a\u7a7a\u6216\u4ea4\u6613\u5931\u8d25\u65f6\u7684\u672a\u51fa\u7968\u7684\u7535\u7968\u53ef\u4ee5\u70b9\u51fb\u63d0\u4ea4\u7535\u7968\u3002", "PayableBillSubmitEleValidator_2",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }
            // 出票人账号必须在电票直连设置内维护
            if (!(eleConSets.containsKey(drawerAccountId))) {
                // A missing key means no cdm_electicdirconset record loaded by getIshaveConset has
                // this account as its default account.
                this.addErrorMessage(dataEntity, ResManager.
                        loadKDString("\u63d0\u4ea4\u7535\u7968\u7684\u7968\u636e\u5fc5\u987b\u5728\u7535\u7968\u76f4\u8fde\u8bbe\u7f6e\u5185\u7ef4\u62a4\u51fa\u7968\u4eba\u8d26\u53f7\u3002", "PayableBillSubmitEleValidator_3",
                                "tmc-cdm-business", new Object[0]));
                continue;
            }
            //资金账户的所属机构
            DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
            // The account's bank id selects a record from finorginfos. If that record is absent or
            // has no bank category, the contract-number check is skipped entirely.
            if(!ObjectUtils.isEmpty(drawerAccount))
            {
                Long bankId= drawerAccount.getDynamicObject("bank").getLong("id");
                DynamicObject bank= finorginfos.get(bankId);
                if(EmptyUtil.isNoEmpty(bank) && bank.getDynamicObject("bank_cate") != null) {
                Long bankCatId= bank.getDynamicObject("bank_cate").getLong("id");
                // The drawer bank's category is loaded on its own here. bankcgSettings holds only
                // the categories of acceptor institutions on bank-settled bills, so it may not
                // contain this id.
                DynamicObject bankCat=BusinessDataServiceHelper.loadSingle(bankCatId, "bd_bankcgsetting");//银行类别
                String number = bankCat.getString("number");
                //光大银行电票交易合同号必填
                String contractNo= data.getString("contractno");
                // When the category number is "BC-0030" and the contract number is blank, the bill
                // is rejected and its later checks are skipped.
                if("BC-0030".equals(number) && StringUtil.isEmpty(contractNo))
                {
                    this.addErrorMessage(dataEntity, ResManager.
                            loadKDString("\u5149\u5927\u94f6\u884c\u7535\u7968\u4ea4\u6613\u5408\u540c\u53f7\u5fc5\u586b", "PayableBillSubmitEleValidator_8",
                                    "tmc-cdm-business", new Object[0]));
                    continue;
                }
                }

            }
            //银行承兑汇票校验
            DynamicObject accepterFinOrg = data.getDynamicObject("accepterfinorg");
            String settlementType = draftBillType.getString("settlementtype");
            // The acceptor checks run only for bank-settled bills whose acceptor is set with a
            // positive id. Inside, they also need both a bank category and a bank name/number
            // record on the acceptor.
            if(!ObjectUtils.isEmpty(accepterFinOrg) && accepterFinOrg.getLong("id") > 0
                    && SettleMentTypeEnum.BANK.getValue().equals(settlementType))
            {
                if (accepterFinOrg.getDynamicObject("bank_cate") != null
                        && accepterFinOrg.getDynamicObject("bebank") != null) {
                Long bankCatId = accepterFinOrg.getDynamicObject("bank_cate").getLong("id");
                // getBankcgsetting and getBeBanks collected their ids under the same conditions
                // (acceptor present, BANK settlement, category or bebank present). These two ids
                // are therefore among the ids those helpers queried.
                DynamicObject bankCat=bankcgSettings.get(bankCatId);
                String number = bankCat.getString("number");
                Long beBankId=accepterFinOrg.getDynamicObject("bebank").getLong("id");
                DynamicObject beBank=beBanks.get(beBankId);
                // other_code is the only field loaded from bd_bebank besides id, and it is read
                // solely for the "BC-0030" check below.
                String otherCode= beBank.getString("other_code"); //其他代码

                //光大银行银票要求维护承兑机构号
                if("BC-0030".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType)
                        && StringUtil.isEmpty(otherCode) )
                {
                    this.addErrorMessage(dataEntity, ResManager.
                            loadKDString("\u5149\u5927\u94f6\u884c\u94f6\u7968\u8981\u6c42\u7ef4\u62a4\u627f\u5151\u673a\u6784\u53f7\uff0c\u8bf7\u5728\u884c\u540d\u884c\u53f7\u57fa\u7840\u8d44\u6599\u5185\u5c06\u627f\u5151\u884c\u7684\u673a\u6784\u53f7\u4ee3\u7801\u7ef4\u62a4\u81f3\u5176\u4ed6\u4ee3\u7801\u5b57\u6bb5\u5185\uff0c\u5177\u4f53\u7684\u673a\u6784\u53f7\u8bf7\u54a8\u8be2\u627f\u5151\u884c", "PayableBillSubmitEleValidator_9",
                                    "tmc-cdm-business", new Object[0]));
                    continue;
                }

                //建行校验
                if("BC-0026".equals(number) && SettleMentTypeEnum.BANK.getValue().equals(settlementType))
                {
                    this.addErrorMessage(dataEntity, ResManager.
                            loadKDString("\u5efa\u884c\u7535\u5b50\u94f6\u884c\u6c47\u7968\u4e0d\u80fd\u76f4\u63a5\u63d0\u4ea4\u7535\u7968\uff0c\u9700\u8981\u5148\u81f3\u7f51\u94f6\u9884\u51fa\u7968\u540e\u518d\u901a\u8fc7\u5173\u8054\u9884\u51fa\u7968\u7968\u636e\u64cd\u4f5c\u4e0e\u5e94\u4ed8\u7968\u636e\u5173\u8054!",
                                    "PayableBillSubmitEleValidator_7",
                                    "tmc-cdm-business", new Object[0]));
                }
                }

            }

            // 提交电票前，需要先校验是否符合起始时间
            NoteResult noteResult = new NoteResult();
            // The NoteResult carries the bill id into isCorrectTimeToEB together with the bill's
            // company id. When the helper returns false, the message it left on
            // noteResult.getErrMsg() is added to the bill.
            noteResult.setBillId(payableBill.getLong("id"));
            List<NoteResult> result = new ArrayList<>(1);
            result.add(noteResult);
            boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(result, payableBill.getDynamicObject("company").getLong("id"));
            if (!isCorrectTime) {
                this.addErrorMessage(dataEntity, noteResult.getErrMsg());
            }
            // The acceptance-fee fields are checked only when elemustcontrol is set and the bill
            // has an acceptor institution.
            boolean eleMustControl = payableBill.getBoolean("elemustcontrol");
            if (eleMustControl) {
                // typeCode stays empty when the acceptor has no bank category or no
                // bd_bankcgsetting record is loaded for it. An empty typeCode fails the "308"
                // comparison and skips the field checks.
                String typeCode = "";
                if (EmptyUtil.isNoEmpty(accepterFinOrg)) {
                    DynamicObject bankCate = accepterFinOrg.getDynamicObject("bank_cate");
                    if (EmptyUtil.isNoEmpty(bankCate)) {
                        DynamicObject[] bankCgSettings = TmcDataServiceHelper.load(new Object[]{bankCate.getLong("id")}, EntityMetadataCache.getDataEntityType("bd_bankcgsetting"));
                        if (EmptyUtil.isNoEmpty(bankCgSettings)) {
                            typeCode = bankCgSettings[0].getString("type_code");
                        }
                    }
                    // All three must hold: BANK settlement, the ELECTRIC medium value, and
                    // acceptor category type_code "308". Any other combination leaves acpflg,
                    // acpfer, baltyp and baleac unchecked.
                    if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue()) && StringUtils.equals(billMedium, BillMediumEnum.ELECTRIC.getValue()) && StringUtils.equals(typeCode, "308")) {
                        String acpFlg = payableBill.getString("acpflg");
                        BigDecimal acpFer = payableBill.getBigDecimal("acpfer");
                        String balTyp = payableBill.getString("baltyp");
                        String balEac = payableBill.getString("baleac");
                        // None of these four checks `continue`s, so one bill can receive up to
                        // four messages. For example, a blank acpflg and a blank acpfer give two
                        // messages.
                        if (EmptyUtil.isEmpty(acpFlg)) {
                            this.addErrorMessage(dataEntity, ResManager.
                                    loadKDString("\u62db\u5546\u94f6\u884c\u7535\u5b50\u94f6\u627f\u65f6\u9700\u8981\u586b\u5199\u627f\u5151\u7c7b\u578b",
                                            "PayableBillSubmitEleValidator_11",
                                            "tmc-cdm-business", new Object[0]));
                        }

                        if (EmptyUtil.isEmpty(acpFer)) {
                            this.addErrorMessage(dataEntity, ResManager.
                                    loadKDString("\u62db\u5546\u94f6\u884c\u7535\u5b50\u94f6\u627f\u65f6\u9700\u8981\u586b\u5199\u627f\u5151\u624b\u7eed\u8d39\u7387",
                                            "PayableBillSubmitEleValidator_12",
                                            "tmc-cdm-business", new Object[0]));
                        }

                        // The margin type and margin account are required only when acpflg is
                        // exactly "0". Any other value, or a blank one, skips both checks.
                        if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balTyp)) {
                            this.addErrorMessage(dataEntity, ResManager.
                                    loadKDString("\u62db\u5546\u94f6\u884c\u7535\u5b50\u94f6\u627f\u65f6\u9700\u8981\u586b\u5199\u4fdd\u8bc1\u91d1\u7c7b\u578b",
                                            "PayableBillSubmitEleValidator_13",
                                            "tmc-cdm-business", new Object[0]));
                        }

                        if (StringUtils.equals(acpFlg, "0") && EmptyUtil.isEmpty(balEac)) {
                            this.addErrorMessage(dataEntity, ResManager.
                                    loadKDString("\u62db\u5546\u94f6\u884c\u7535\u5b50\u94f6\u627f\u65f6\u9700\u8981\u586b\u5199\u4fdd\u8bc1\u91d1\u8d26\u53f7",
                                            "PayableBillSubmitEleValidator_14",
                                            "tmc-cdm-business", new Object[0]));
                        }
                    }
                }
            }

        }

    }

    /**
     * Collects the distinct bank name/number ids of acceptors on bank-settled bills and loads
     * their id and other_code from bd_bebank in one query. If no bill qualifies or nothing loads,
     * the empty map is returned. The result is keyed by record id, so validate can look up the
     * acceptor's bebank id directly.
     */
    private Map<Long, DynamicObject> getBeBanks(final ExtendedDataEntity[] dataEntities) {

        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> beBankIds = Arrays.stream(dataEntities)
                .filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(beBankIds)) {
            QFilter qFilter = new QFilter("id", "in", beBankIds.toArray(new Long[0]));
            DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,other_code" ,new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bebanks)) {
                map = Arrays.stream(bebanks)
                        .collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }


    /**
     * Collects the distinct acceptor bank-category ids on bank-settled bills and loads their id
     * and number from bd_bankcgsetting in one query. The filter mirrors getBeBanks, except that it
     * requires bank_cate instead of bebank. An empty map is returned when nothing qualifies or
     * loads.
     */
    private Map<Long, DynamicObject> getBankcgsetting(final ExtendedDataEntity[] dataEntities) {

        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankCatIds = Arrays.stream(dataEntities)
                .filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg"))
                        && SettleMentTypeEnum.BANK.getValue().equals(k.getDataEntity().getDynamicObject("draftbilltype").getString("settlementtype"))
                        && EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate")))
                .map(o -> o.getDataEntity().getDynamicObject("accepterfinorg").getDynamicObject("bank_cate").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankCatIds)) {
            QFilter qFilter = new QFilter("id", "in", bankCatIds.toArray(new Long[0]));
            DynamicObject[] bankcgsettings = BusinessDataServiceHelper.load("bd_bankcgsetting", "id,number" ,new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(bankcgsettings)) {
                map = Arrays.stream(bankcgsettings)
                        .collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }







    /**
     * For every bill that has a drawer account, takes the account's bank id and loads the matching
     * bd_finorginfo records, including bank_cate. The Set merges bills that share a bank into one
     * id. The result is keyed by record id.
     */
    private Map<Long, DynamicObject> getFinOrginfo(final ExtendedDataEntity[] dataEntities) {

        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> bankIds = Arrays.stream(dataEntities)
                .filter(k -> EmptyUtil.isNoEmpty(k.getDataEntity().getDynamicObject("draweraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("draweraccount").getDynamicObject("bank").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(bankIds)) {
            QFilter qFilter = new QFilter("id", "in", bankIds.toArray(new Long[0]));
            DynamicObject[] finorginfos = BusinessDataServiceHelper.load("bd_finorginfo", "id,number,bank_cate," ,new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(finorginfos)) {
                map = Arrays.stream(finorginfos)
                        .collect(Collectors.toMap(k -> k.getLong("id"), o -> o));
            }
        }
        return map;
    }

    /**
     * 按出票人账号查询电票直连设置，用于判断出票人账号是否已维护
     */
    private Map<Long, DynamicObject> getIshaveConset(final ExtendedDataEntity[] dataEntities) {
        // Every bill's drawer account id goes into the filter on defaultaccount.id. The map is
        // then keyed by each setting's default account id rather than the setting's own id. If two
        // settings share a default account, the later one returned by the load replaces the
        // earlier one in map.put.
        Map<Long, DynamicObject> map = new HashMap<>();
        Set<Long> drawerAccountIds = Arrays.stream(dataEntities)
                .map(o1 -> o1.getDataEntity().getDynamicObject("draweraccount").getLong("ID"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(drawerAccountIds)) {
            QFilter qFilter = new QFilter("defaultaccount.id", "in", drawerAccountIds.toArray(new Long[0]));
            DynamicObject[] eleConSets = BusinessDataServiceHelper.load("cdm_electicdirconset", "id,defaultaccount" ,new QFilter[]{qFilter});
            if (EmptyUtil.isNoEmpty(eleConSets)) {
                for (DynamicObject eleConSet : eleConSets) {
                    Long defaultaccountid=eleConSet.getDynamicObject("defaultaccount").getLong("id");
                    map.put(defaultaccountid,eleConSet);
                }
            }
        }
        return map;
    }

}
