/*
 * Checks each electronic draft picked for an offline sign-in and records error messages on the
 * drafts that may not be signed. validate first applies a per-company parameter that demands a
 * SIGN opinion. It then applies the same voided and waiting-status rules as the reject check,
 * chosen by what EleDraftHelper.isNewECDs returns, and last the back-flag and trade-type checks.
 * getSelector differs from the reject check only by adding signopinion. Messages accumulate, so
 * one draft can carry several.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子票据-签收校验
 */
public class EleDraftOfflineSignInValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selectors = new ArrayList<>();
		selectors.add("basedraftbillno");
		selectors.add("sourcebillid");
		selectors.add("ticketstatus");
		selectors.add("backflag");
		selectors.add("ebstatus");
		selectors.add("datasource");
		selectors.add("opstatus");
		selectors.add("tradetype");
		selectors.add("signopinion");
		selectors.add("notestatus");
		selectors.add("cirstatus");
		selectors.add("grdbag");
		selectors.add("subrange");
		return selectors;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // The cdm app id is looked up once for the whole batch; only the parameter lookup inside
        // the loop varies by draft.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String ticketStatus = dataEntity.getString("ticketstatus");
			String noteStatus = dataEntity.getString("notestatus");
			String cirStatus = dataEntity.getString("cirstatus");
			String subRange = dataEntity.getString("subrange");
			// The checksignnotice parameter is read for the company of each draft, so drafts of
			// different companies in one batch can be held to different rules.
			boolean checkSignNotice = (Boolean)TmcParameterHelper.getAppParameter(appId, dataEntity.getDynamicObject("company").getLong("id"),"checksignnotice");
			String signOpinion = dataEntity.getString("signopinion");
			//判断是否校验是否先签收通知单
			if(checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)){
				// This message is added without an ErrorLevel argument, unlike the others, and
				// does not stop later checks; a draft lacking a SIGN opinion and marked sent back
				// gets two messages.
				this.addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据","EleDraftBillHandleList_5", "tmc-cdm-formplugin", new Object[0]));
			}
			if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))){
				if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
					// No continue follows here, unlike the legacy branch and the reject validator,
					// so a voided new-ECDS draft still goes through the back-flag and trade-type
					// checks.
					this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			}else {
				// 必须为可处理票据状态
				if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "EleDraftOfflineSignInValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
					// In the legacy rule set a destroyed ticket status skips the remaining checks,
					// though a sign-notice message added above stays.
					continue;
				}
				// A flag other than "wait" fails, and the back-flag checks still run afterwards.
				if (!"wait".equals(EleDraftBillStatusEnum.getFlag(ticketStatus))) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("非待签收电票状态", "EleDraftOfflineRejectValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			}

			String isBack = dataEntity.getString("backflag");
			// Only the exact string "1" counts as sent back; any other value, null included, falls
			// through to the trade-type check.
			if ("1".equals(isBack)){
				this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "EleDraftOfflineSignInValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			}else {
				String tradeType = dataEntity.getString("tradetype");
				// A non-empty trade type of any value blocks sign-in.
				if (StringUtils.isNotEmpty(tradeType)){
					this.addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收", "EleDraftHandleSignInValidator_6", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			}
		}
	}
}
