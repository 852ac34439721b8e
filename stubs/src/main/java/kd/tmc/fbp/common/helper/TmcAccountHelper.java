// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcAccountHelper: which bank accounts
// (bd_accountbanks) an organization may use: those of the company, or assigned to it in their use entry
// (useorgs rows, useorg = the organization).
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public final class TmcAccountHelper {
    private TmcAccountHelper() {
    }

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId).or(new QFilter("useorgs.useorg", "=", orgId));
    }
}
