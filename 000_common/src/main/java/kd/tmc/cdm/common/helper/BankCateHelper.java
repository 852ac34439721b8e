/*
 * Resolves the bank category id for a bank account or an e-draft. It reads the category from the
 * account's opening bank and falls back to financial-institution data. When no category is found,
 * it returns 0 instead of null.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别：取银行账户（或电票的直连账户）开户行所属的银行类别，找不到时为 0
 */
public class BankCateHelper {

    /**
     * 按银行账户号（bd_accountbanks 的编码）取银行类别id
     */
    public static Long getBankCateId(String acctNo) {
        // Loads only id and bank, the two fields bankCateOf reads. An account number that matches
        // nothing loads null, which becomes 0.
        DynamicObject account = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank",
                new QFilter[]{new QFilter("number", "=", acctNo)});
        return bankCateOf(account);
    }

    /**
     * 按银行账户或电票取银行类别id：银行账户取其开户行，电票取其直连账户（无直连账户时按直连账号）
     */
    public static Long getBankCateId(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        if (obj.getDynamicObject("bank") != null) {
            return bankCateOf(obj);
        }
        if (obj.getDynamicObject("draftaccount") != null) {
            return bankCateOf(obj.getDynamicObject("draftaccount"));
        }
        // An object with neither a bank nor a draftaccount is treated as an e-draft. Its applicant
        // account number text is resolved through a bank account lookup.
        return getBankCateId(obj.getString("applicantacctext"));
    }

    private static Long bankCateOf(DynamicObject account) {
        if (account == null || account.getDynamicObject("bank") == null) {
            return 0L;
        }
        DynamicObject bank = account.getDynamicObject("bank");
        // When the bank record has no category, the same primary key is reloaded as bd_finorginfo,
        // where the category may be filled. If that load finds nothing, the original bank is kept,
        // and 0 results.
        if (bank.getDynamicObject("bank_cate") == null) {
            DynamicObject finOrg = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo");
            bank = finOrg == null ? bank : finOrg;
        }
        DynamicObject bankCate = bank.getDynamicObject("bank_cate");
        return bankCate == null ? 0L : bankCate.getLong("id");
    }
}
