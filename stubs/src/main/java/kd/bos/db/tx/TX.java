// Stand-in for the platform's kd.bos.db.tx.TX: opens transaction handles on the in-memory store (see TXHandle):
// required joins the open transaction or begins one, requiresNew begins its own, notSupported runs outside any.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(true, true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(false, true);
    }

    public static TXHandle notSupported() {
        return new TXHandle(false, false);
    }
}
