// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: the base of a scheduled task. The scheduler
// makes the task class named in the schedule's metadata with its no-argument constructor and runs execute with the
// request context it runs as and the job's parameters (kd.bos.host.TaskStep does this for the launcher).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
