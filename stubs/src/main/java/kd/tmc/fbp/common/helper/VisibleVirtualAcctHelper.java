// Replacement for the treasury base library's kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper: the filters
// that keep virtual bank accounts (bd_accountbanks) and virtual banks (bd_finorginfo) out of the lists where
// real ones are picked; both mark themselves with isvirtual.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public final class VisibleVirtualAcctHelper {
    private VisibleVirtualAcctHelper() {
    }

    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "!=", true);
    }

    public static QFilter notVirtualBankQf() {
        return new QFilter("isvirtual", "!=", true);
    }
}
