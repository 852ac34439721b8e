/*
 * Fills the drawer bank name and bank number on every entry of each document in a batch save or
 * submit. getSelector names the drawer account and both target fields so they come loaded with the
 * documents, and process hands each document to setDrawerBankNameAndNo. For each entry, an account
 * maintenance record matching the drawer account's bank account number is used first; failing
 * that, the account's own bank and its financial org data supply the values. afterProcess does
 * nothing.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银票申请单批量暂存和提交时，填充出票人开户行名称及行号
 */
public class PayableBillApBatchSaveOrSubmitService  extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(PayableBillApBatchSaveOrSubmitService.class);

    /**
     * Lists the entry fields read and written below so they are available on the documents passed
     * to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("draweraccount");
        sic.add("drawerbankname");
        sic.add("drawerbankno");
        return sic;
    }

    /**
     * 为每张单据的分录设置出票人开户行名称及行号
     */
    public  void process(DynamicObject[] dataEntities) throws KDException {


        for(DynamicObject data : dataEntities){
            setDrawerBankNameAndNo(data);
        }


    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * Changes entries in place; an entry without a drawer account is skipped and keeps its current
     * name and number.
     */
    private void setDrawerBankNameAndNo(DynamicObject data) {
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity:entryentity) {
            DynamicObject drawerAccount = entity.getDynamicObject("draweraccount");
            if(EmptyUtil.isEmpty(drawerAccount)){
                continue;
            }
            // Matches maintenance records by the account number string, not by the account's id.
            QFilter accountNumberFilter = new QFilter(
                    "account.bankaccountnumber", "=",
                    drawerAccount.getString("bankaccountnumber"));
            // When several maintenance records match, only the first one returned is used.
            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load(
                    "am_accountmaintenance",
                    "id,bank,billbank,billbankname",
                    new QFilter[] { accountNumberFilter });
            // 若找到开户维护，则赋值，否则从账号本身拿
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                accountmaintenances[0].getDynamicObject("billbank");
                // The name is only overwritten when the record has a bill bank, but the number is
                // always taken from billbankname, even when that value is empty.
                if(!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                    entity.set("drawerbankname",
                            accountmaintenances[0].getDynamicObject("billbank")
                                    .getString("name"));
                }
                entity.set("drawerbankno",accountmaintenances[0].getString("billbankname"));
                logger.info("PayableBillApBatchSaveOrSubmitService accountmaintenances not empty," +
                        "billbank is ："+accountmaintenances[0].getDynamicObject("billbank")
                        + ",billbankname is :"+accountmaintenances[0].getString("billbankname"));

            } else {
                // With no bank on the account, nothing can be derived, so the entry is left
                // unchanged.
                if(EmptyUtil.isEmpty(drawerAccount.getDynamicObject("bank"))){
                    continue;
                }
                DynamicObject finOrgInfoDO = TmcDataServiceHelper.loadSingle(drawerAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo");
                entity.set("drawerbankname", drawerAccount.getDynamicObject("bank").getString("name"));
                // If the financial org has no bebank, its own union_number is used; otherwise the
                // bebank's union_number is used, falling back to the bebank number when that is
                // empty, e.g. union "" and number "B1" give "B1".
                if(finOrgInfoDO.getDynamicObject("bebank")==null){
                    entity.set("drawerbankno",finOrgInfoDO.getString("union_number"));
                }else{
                    DynamicObject beBank = TmcDataServiceHelper.loadSingle(finOrgInfoDO.getDynamicObject("bebank").getPkValue(), "bd_bebank");
                    String union_number = beBank.getString("union_number");
                    if(StringUtils.isEmpty(union_number)){
                        entity.set("drawerbankno",beBank.getString("number"));
                    }else{
                        entity.set("drawerbankno",union_number);
                    }
                }
                logger.info("PayableBillApBatchSaveOrSubmitService accountmaintenances is empty");

            }

        }

    }
}
