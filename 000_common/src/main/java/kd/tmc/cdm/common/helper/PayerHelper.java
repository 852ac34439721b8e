/*
 * Supplies the shared filter that limits payee records to enabled ones; ListConstructorHelper
 * applies it to employee payee lookups.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 职员收款信息（er_payeer）通用条件
 */
public class PayerHelper {

    /** 已启用的收款信息 */
    public static QFilter getEnablePayerFilter() {
        return new QFilter("enable", "=", "1");
    }
}
