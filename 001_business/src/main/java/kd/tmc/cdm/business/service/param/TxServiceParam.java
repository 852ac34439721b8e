/*
 * Serializable carrier of the positional arguments for a follow-up transaction service; the array
 * reference is stored and returned unchanged.
 */
package kd.tmc.cdm.business.service.param;

import java.io.Serializable;

/**
 * 分布式事务中注册的后续服务的参数：按服务约定顺序传递的参数值
 */
public class TxServiceParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object[] params;

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
