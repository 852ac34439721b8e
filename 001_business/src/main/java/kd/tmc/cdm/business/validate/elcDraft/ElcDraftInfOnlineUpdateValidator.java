/*
 * Checks entities before an online update: any entity whose query draft type is neither HOLD nor
 * HISTORYHOLD gets an error message, and the others pass silently. Only the querydrafttype
 * property is loaded for the check.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * description: 电票信息在线更新操作校验类
 *
 */
public class ElcDraftInfOnlineUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("querydrafttype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 票据分类
            String queryDraftType = dataEntity.getString("querydrafttype");
            // The comparison calls equals on the enum constants, so a null or empty draft type
            // also fails and gets the message.
            if (!EleDraftExistCatEnum.HOLD.getValue().equals(queryDraftType) && !EleDraftExistCatEnum.HISTORYHOLD.getValue().equals(queryDraftType)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("只能在线更新查询票据分类为在手票据和历史在手票据的数据",
                        "ElcDraftInfOnlineUpdateValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
            }
        }
    }

}
