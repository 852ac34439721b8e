// Stand-in for the platform's kd.bos.kdtx.sdk.session.DTXHandle: a distributed-transaction handle with no
// real transaction. Services registered on it are recorded and logged when it closes; no such service is
// part of this build, so none is run.
package kd.bos.kdtx.sdk.session;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DTXHandle implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(DTXHandle.class);

    private final String businessKey;
    private final List<String> services = new ArrayList<>();
    private boolean rollback;

    DTXHandle(String businessKey) {
        this.businessKey = businessKey;
    }

    public void register(String cloudId, String appId, String serviceName, Object param, String info, String bizKey) {
        services.add(cloudId + "/" + appId + "/" + serviceName + " key " + bizKey);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        for (String service : services) {
            LOG.info("kdtx " + businessKey + (rollback ? ": rolled back, dropped " : ": registered ") + service);
        }
    }
}
