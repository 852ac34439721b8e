package kd.tmc.cdm.formplugin.surety;

import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 *
 * 保证业务单列表
 */
public class SuretyBizListPlugin  extends AbstractTmcBillBaseList {

}
