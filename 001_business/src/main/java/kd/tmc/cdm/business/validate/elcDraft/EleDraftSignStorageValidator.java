/*
 * Checks a batch of electronic drafts before manual storage (入库) and rejects drafts that cannot be
 * stored. The batch is first required to belong to a single company, and this failure throws and
 * stops everything. Each draft is then checked for void status, pending-sign status and the return
 * flag, and errors are added per draft. The grdbag field decides whether void status is read from
 * the note and circulation codes or from ticketstatus.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class EleDraftSignStorageValidator extends AbstractTmcBizOppValidator {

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
		selectors.add("company");
		selectors.add("notestatus");
		selectors.add("cirstatus");
		selectors.add("grdbag");
		return selectors;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Grouping by company id gives one key per distinct company in the batch, so more than one
		// key means the batch mixes companies.
		Map<Long, List<ExtendedDataEntity>> companyMaps = Arrays.stream(extendedDataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getDynamicObject("company").getLong("id")));
		if(companyMaps.size() > 1){
			// Throwing aborts the whole operation before any per-draft message is added, unlike
			// the addMessage calls below.
			throw new KDBizException(ResManager.loadKDString("手工入库只允许同资金组织批量操作","EleDraftSignStorageValidator_0", "tmc-cdm-business", new Object[0]));
		}
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String ticketStatus = dataEntity.getString("ticketstatus");
			String noteStatus = dataEntity.getString("notestatus");
			String cirStatus = dataEntity.getString("cirstatus");
			boolean grdBag = dataEntity.getBoolean("grdbag");
			// When grdbag is true, a draft counts as void only if note status CS05 and circulation
			// status TF0501 both hold; either one alone passes.
			if (grdBag) {
				if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行入库操作", "EleDraftSignStorageValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			} else {
				// 必须为可处理票据状态
				EleDraftBillStatusEnum ticStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
				if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行入库操作", "EleDraftSignStorageValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
					// continue skips the pending-sign check and the return-flag check, so a void
					// draft gets just this one message.
					continue;
				}
				// 待签收电票状态的票据不能入库
				if (EleDraftBillStatusEnum.INVOICE == ticStatusEnum
						|| EleDraftBillStatusEnum.RECITE == ticStatusEnum
						|| EleDraftBillStatusEnum.RELEASEPLEDGE == ticStatusEnum
						|| EleDraftBillStatusEnum.ACCEPTANCE == ticStatusEnum
						|| EleDraftBillStatusEnum.ENSURE == ticStatusEnum
						|| EleDraftBillStatusEnum.NOTEDISCOUNT == ticStatusEnum
						|| EleDraftBillStatusEnum.PLEDGE == ticStatusEnum
						|| EleDraftBillStatusEnum.PAYMENT == ticStatusEnum
						|| EleDraftBillStatusEnum.SEARCHFOR == ticStatusEnum
						|| EleDraftBillStatusEnum.PROMISESEARCHFOR == ticStatusEnum) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("待签收电票状态的票据不能进行入库操作", "EleDraftSignStorageValidator_3", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
				}
			}
			// Here backflag is read as a string and matched against "1". This check applies to
			// both grdbag paths, but not to a draft already skipped as void.
			String isBack = dataEntity.getString("backflag");
			if ("1".equals(isBack)){
				this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行入库操作", "EleDraftSignStorageValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			}
		}
	}
}
