// Stand-in for the platform's kd.bos.kdtx.sdk.session.DTX: opens plain distributed-transaction handles.
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public class DTX {

    public static DTXHandle requiresNew(String businessKey, DBRoute route) {
        return new DTXHandle(businessKey);
    }
}
