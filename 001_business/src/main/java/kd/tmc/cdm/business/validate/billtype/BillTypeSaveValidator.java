/*
 * Checks each bill type record on save: both validity periods must parse as integers above zero,
 * their units must be present and equal, and the default period may not exceed the maximum.
 * Failures are added as messages on the record rather than thrown, so one call reports on every
 * record.
 */
package kd.tmc.cdm.business.validate.billtype;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillTypeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            // 基础数据
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String defaulttime = dataEntity.getString("defaulttime");
            String validitytime = dataEntity.getString("validitytime");
            String unit = dataEntity.getString("unit");
            String defaultunit = dataEntity.getString("defaultunit");

            try {
                // Integer.parseInt throws NumberFormatException on null, empty or non-integer text
                // such as "1.5", which the catch below turns into the same range message.
                int validitytimeint = Integer.parseInt(validitytime);
                int defaulttimeint = Integer.parseInt(defaulttime);

                if (defaulttimeint <= 0 || validitytimeint <= 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("默认有效期、最大有效期的范围必须是大于0且合理整数。", "BillTypeSaveValidator_2", "tmc-cdm-business", new Object[0]));
                    // Skipping the remaining checks keeps a record with a bad period to a single
                    // message.
                    continue;
                }

            } catch (Exception ex) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("默认有效期、最大有效期的范围必须是大于0且合理整数。", "BillTypeSaveValidator_2", "tmc-cdm-business", new Object[0]));
                continue;
            }

            // 当有效期时间单位和默认时间单位相同时，默认有效期的时间范围必须在0与最大有效期之间。
            if (EmptyUtil.isNoEmpty(unit) && EmptyUtil.isNoEmpty(defaultunit) && EmptyUtil.isNoEmpty(defaulttime)
                    && EmptyUtil.isNoEmpty(validitytime)) {
                // Example: a default of 30 and a maximum of 12 in the same unit gives 30 > 12 and
                // an error, while a default of 12 and a maximum of 12 passes.
                if (unit.equals(defaultunit)) {
                    BigDecimal defaulttimeDecimal = new BigDecimal(defaulttime);
                    BigDecimal validitytimeDecimal = new BigDecimal(validitytime);
                    if (defaulttimeDecimal.compareTo(validitytimeDecimal) > 0 || defaulttimeDecimal.compareTo(new BigDecimal(0)) == 0) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("默认有效期的范围必须在0与最大有效期之间。", "BillTypeSaveValidator_0", "tmc-cdm-business", new Object[0]));
                    }
                }
            }
            // Runs independently of the range check, so differing units get this message while the
            // comparison above is skipped.
            if (EmptyUtil.isEmpty(unit) || EmptyUtil.isEmpty(defaultunit) || !unit.equals(defaultunit)) {
                // 【最大有效期单位】与【默认有效期单位】必须都不为空且相同。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("最大有效期和默认有效期单位必须不为空且相同。", "BillTypeSaveValidator_1", "tmc-cdm-business", new Object[0]));
            }

        }
    }

}
