/*
 * Checks each selected electronic draft before the return (打回) operation and adds an error message
 * to any draft that may not be returned. getSelector names the fields to load onto each data
 * entity, and validate then reads them. The order of checks matters: the return flag comes first,
 * then the remit-accept trade type, and only then the status rules. The status rules split on
 * EleDraftHelper.isNewECDs, and a separate cancellation check follows whichever branch ran.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电子票据-打回操作校验
 */
public class EleDraftHandleBackValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// These are the fields loaded for each data entity; validate reads them by the same names.
		List<String> selectors = new ArrayList<>();
		selectors.add("basedraftbillno");
		selectors.add("sourcebillid");
		selectors.add("ticketstatus");
		selectors.add("ebstatus");
		selectors.add("backflag");
		selectors.add("tradetype");
		selectors.add("notestatus");
		selectors.add("cirstatus");
		selectors.add("grdbag");
		selectors.add("subrange");
		return selectors;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Each draft is checked on its own, and addMessage collects the errors instead of
		// throwing, so one failing draft does not stop the others from being checked.
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String ticketStatus = dataEntity.getString("ticketstatus");
			String noteStatus = dataEntity.getString("notestatus");
			String cirStatus = dataEntity.getString("cirstatus");
			String subRange = dataEntity.getString("subrange");
			String ebStatus = dataEntity.getString("ebstatus");
			String tradeType = dataEntity.getString("tradetype");
			boolean backFlag = dataEntity.getBoolean("backflag");
			// Because this is an if/else chain, a draft that was already returned, or that has a
			// remit-accept trade type, gets only that one message and skips the status checks.
			if (backFlag) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("不允许重复打回", "EleDraftHandleBackValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			} else if (ElcDraftBillOpEnum.REMITACCEPT.getValue().equals(tradeType)) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("提示承兑的票据不允许打回", "EleDraftHandleBackValidator_3", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			} else {
				// 可处理的票据状态：交易失败、已作废或撤销操作；
				if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))){
					// The draft passes if any one of four holds: bank failure, note status CS05,
					// circulation status TF0501, or a cancellation trade type. For example, a
					// cancellation whose ebStatus is BANK_SUCCESS passes here.
					if (!"BANK_FAIL".equals(ebStatus) && !EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
							&& !EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)
					){
						this.addMessage(extendedDataEntity, ResManager.loadKDString("非交易失败且非已作废且非撤销操作的票据不允许打回。", "EleDraftHandleBackValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
					}
				}else {
					// 必须为可处理票据状态
					EleDraftBillStatusEnum ticStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
					// Same rule, except that ticket status DESTROY takes the place of the note and
					// circulation codes.
					if (!"BANK_FAIL".equals(ebStatus) && ticStatusEnum != EleDraftBillStatusEnum.DESTROY && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
						this.addMessage(extendedDataEntity, ResManager.loadKDString("非交易失败且非已作废且非撤销操作的票据不允许打回。", "EleDraftHandleBackValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
					}
				}
				//撤销只允许交易成功和交易失败的执行
				if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus) && !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("非交易成功和交易失败撤销操作的票据不允许打回。", "EleDraftHandleBackValidator_4", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			}
		}
	}
}
