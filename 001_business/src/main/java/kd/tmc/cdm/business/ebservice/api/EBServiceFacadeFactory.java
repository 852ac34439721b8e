/*
 * Hands out a new facade instance on each call.
 */
package kd.tmc.cdm.business.ebservice.api;

/**
 * 银企电票服务门面工厂
 */
public class EBServiceFacadeFactory {

    public static IEBServiceFacade getBankService() {
        return new EBServiceFacadeImpl();
    }
}
