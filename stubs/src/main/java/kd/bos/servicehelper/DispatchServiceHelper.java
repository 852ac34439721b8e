// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: calls a service another product
// publishes. Here each such service is a small replacement class found by the call's own names: service S of
// application A in cloud C is the class kd.C.A.service.S (first letter upper case), e.g. tmc/cfm/guaranteeService
// is kd.tmc.cfm.service.GuaranteeService. Its public method of the called name takes the arguments one by one,
// or all of them as one Object... parameter.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = "kd." + cloudId + "." + appId + ".service."
                + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        Object service;
        try {
            service = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName + " here (" + className + ")", e);
        }
        for (Method method : service.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] callArgs = null;
            if (method.isVarArgs() && types.length == 1) {
                Object[] packed = (Object[]) java.lang.reflect.Array.newInstance(types[0].getComponentType(), args.length);
                System.arraycopy(args, 0, packed, 0, args.length);
                callArgs = new Object[]{packed};
            } else if (types.length == args.length) {
                callArgs = args;
            }
            if (callArgs == null) {
                continue;
            }
            try {
                return method.invoke(service, callArgs);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new IllegalStateException("cannot call " + className + "#" + methodName, e);
            }
        }
        throw new IllegalStateException("no method " + methodName + " with " + args.length + " arguments in " + className);
    }
}
