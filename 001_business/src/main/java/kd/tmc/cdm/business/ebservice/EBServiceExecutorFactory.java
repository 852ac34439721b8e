/*
 * Creates a new bank-enterprise service executor on every call, so requests never share an
 * executor instance.
 */
package kd.tmc.cdm.business.ebservice;

import kd.tmc.fbp.service.ebservice.service.EBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;

/**
 * 银企服务执行器工厂：每次请求取一个执行器
 */
public class EBServiceExecutorFactory {

    public static IEBServiceExecutor getEBServiceExecutor() {
        return new EBServiceExecutor();
    }
}
