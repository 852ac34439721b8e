/*
 * Validates electronic draft payment operations before they run. For each selected bill, check
 * applies shared gates: voided, pending bank result, revocation prerequisites and the sent-back
 * flag. Only when those pass does validate dispatch on the operation type to one per-operation
 * status check. The operation type comes from the constructor or, when empty, from the operation
 * option variable "opType", and is then kept in the field. Most checks branch on whether
 * EleDraftHelper.isNewECDs returns the NEW value: they test notestatus and cirstatus for those
 * bills and ticketstatus otherwise. Failures are reported through addMessage at Error level, and
 * each bill receives at most one message from this class.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
 * @description:电票付款操作校验器
 */
public class ElcDraftBusinessPayValidator extends AbstractTmcBizOppValidator {
	/**
	 * Operation code matched against ElcDraftBillOpEnum values; set by the one-argument
	 * constructor or filled lazily by validate.
	 */
	private String opType;

	public ElcDraftBusinessPayValidator(String opType) {
		super();
		this.opType = opType;
	}
	
	/**
	 * Leaves opType null, so validate reads it from the operation option on its first call.
	 */
	public ElcDraftBusinessPayValidator() {
		super();
	}

	@Override
	public List<String> getSelector() {
		List<String> selectFields = new ArrayList<>();
		selectFields.add("sourcenumber");
		selectFields.add("sourceid");
		selectFields.add("ticketstatus");
		selectFields.add("ebstatus");
		selectFields.add("backflag");
		selectFields.add("fileid");
		selectFields.add("filename");
		selectFields.add("filepath");
		selectFields.add("notestatus");  //票据状态
		selectFields.add("cirstatus"); //流通状态
		selectFields.add("subrange"); //ECDS票据类型
		selectFields.add("billno");
		selectFields.add("tradetype");
		return selectFields;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Resolved once and stored in the field, so later calls on the same instance reuse the
		// first value instead of reading the option again.
		if (StringUtils.isEmpty(opType)) {
			opType = getOption().getVariableValue("opType");
		}
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			// A failed common check has already added its message, so skipping here prevents a
			// second, operation-specific error on the same bill.
			if (!check(extendedDataEntity, opType)) {
				continue;
			}
			// The per-operation methods report through addMessage, and their boolean results are
			// not used here. Operation codes without a case, such as REMITREVOCATION, receive only
			// the common checks done in check.
			switch (ElcDraftBillOpEnum.getByValue(opType)) {
			case REMITREGISTER:
				remitRegister(extendedDataEntity);
				break;
			case REMITCONFIRM:
				remitConfirm(extendedDataEntity);
				break;
			case REMITACCEPT:
				remitAccept(extendedDataEntity);
				break;
			case REMITRECEIVE:
				remitReceive(extendedDataEntity);
				break;
			case TICKETGUARANTEE:
				ticketGuarantee(extendedDataEntity);
				break;
			case REMITCANCLE:
				remitcancle(extendedDataEntity);
				break;
			default:
				break;
			}
		}
	}

	private boolean ticketGuarantee(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// 流通状态
		String cirStatus = dataEntity.getString("cirstatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		// The helper result decides which status fields apply. For new-generation bills
		// ticketstatus is read but not tested, and for older bills notestatus and cirstatus are
		// read but not tested. Both failure branches use message key _6.
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			if (!(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)&&EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus))) {
	        	addMessage(extendedDataEntity,
		 				ResManager.loadKDString("只有出票已登记的电票才可做出票保证", "ElcDraftBusinessPayValidator_6",
		 						"tmc-cdm-business", new Object[0]),
		 				ErrorLevel.Error);
	        	return false;
	        }
		}else {
        	if (!ticketStatus.equals(EleDraftBillStatusEnum.REGISTED.getValue())) {
 				addMessage(extendedDataEntity,
 						ResManager.loadKDString("只有出票已登记的电票才可做出票保证", "ElcDraftBusinessPayValidator_6",
 								"tmc-cdm-business", new Object[0]),
 						ErrorLevel.Error);
 				return false;
 			}
        }
		return true;		
	}

	/**
	 * 付款发起提示收票
	 */
	private boolean remitReceive(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// 流通状态
		String cirStatus = dataEntity.getString("cirstatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		// New-generation bills need CS02 with TF0101. For example, CS01 with TF0101 is rejected
		// here even though it passes remitAccept. Older bills need ticketstatus ACCEPTANCESIGNED.
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			// 如果新一代的电票， 票据状态=已承兑 流通状态=待收票可以发起提示收票
			if (EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)&&EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)) {
	        }else {
	        	addMessage(extendedDataEntity,
		 				ResManager.loadKDString("新一代电票票据状态为已承兑且流通状态为待收票时才可以发起提示收票",
		 						"ElcDraftBusinessPayValidator_15",
		 						"tmc-cdm-business", new Object[0]),
		 				ErrorLevel.Error);
	        	return false;
	        }
		}else {
        	 if (!ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue())) {
 	            addMessage(extendedDataEntity, ResManager.loadKDString("只有提示承兑已签收状态的票据才能提示收票", "ElcDraftBusinessPayValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
 	            return false;
            }
        }
		return true;
	}

	private boolean remitcancle(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// 流通状态
		String cirStatus = dataEntity.getString("cirstatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		// New-generation bills can be cancelled only when notestatus is CS01 or CS02 and cirstatus
		// is TF0302; both failure paths share message key _17. Older bills must be in ACCEPTANCE
		// or INVOICE ticket status.
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			// 如果新一代的电票，流通状态待背书签收且票据状态是已承兑/出票已登记时才可以发起取消操作，其他票据状态不能发起取消操作
			if (EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)||EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus))
			{if(EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
	        }else {
	        	addMessage(extendedDataEntity,
		 				ResManager.loadKDString("当前票据状态不支持取消操作。", "ElcDraftBusinessPayValidator_17",
		 						"tmc-cdm-business", new Object[0]),
		 				ErrorLevel.Error);
	        	return false;
	        }
			}
			else{
				addMessage(extendedDataEntity,
		 				ResManager.loadKDString("当前票据状态不支持取消操作。", "ElcDraftBusinessPayValidator_17",
		 						"tmc-cdm-business", new Object[0]),
		 				ErrorLevel.Error);
				return false;
			}
		}else {
			if (!(ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue())
					|| ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue()))) {
				addMessage(extendedDataEntity,
						ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。",
								"ElcDraftBusinessPayValidator_16", "tmc-cdm-business", new Object[0]),
						ErrorLevel.Error);
				return false;
			}
        }
		return true;
	}

	private boolean remitRegister(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		
		// For new-generation bills the initial-state test runs against notestatus instead of
		// ticketstatus, so the same three literals below are compared with the note status.
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			ticketStatus = dataEntity.getString("notestatus");
		}
		// Only "innit", the empty string and "preregister" count as initial. A null status matches
		// none of them and is rejected.
		boolean isInitState = "innit".equals(ticketStatus) || "".equals(ticketStatus)
				|| "preregister".equals(ticketStatus);
		if (!isInitState) {
			addMessage(extendedDataEntity, ResManager.loadKDString("票据状态为初始状态时才可做开票登记", "ElcDraftBusinessPayValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			return false;
		}
		return true;
	}

	private boolean remitAccept(ExtendedDataEntity extendedDataEntity) {
		 DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// 流通状态
		String cirStatus = dataEntity.getString("cirstatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		String tradeType = dataEntity.getString("tradetype");
		// A bill whose tradetype equals the cancel operation code is rejected before any status
		// test, even when its statuses would otherwise allow acceptance.
		if(ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(tradeType)) {
			addMessage(extendedDataEntity,
	 				ResManager.loadKDString("撤销的单据不能再次发起提示承兑", "ElcDraftBusinessPayValidator_22",
	 						"tmc-cdm-business", new Object[0]),
	 				ErrorLevel.Error);
			return false;
		}
		// New-generation bills need CS01 with TF0101; older bills need ticketstatus REGISTED. This
		// differs from remitReceive, which needs CS02 for the same circulation status.
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			// 如果新一代的电票， 流通状态是待收票且票据状态是出票已登记时可以提示承兑
			if (!(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)&&EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus))) {
				addMessage(extendedDataEntity,
						ResManager.loadKDString("只有已出票且待收票的票据才能提示承兑", "ElcDraftBusinessPayValidator_13",
								"tmc-cdm-business", new Object[0]),
								ErrorLevel.Error);
				return false;
			}
		}else {
			 if (!ticketStatus.equals(EleDraftBillStatusEnum.REGISTED.getValue())) {
		          addMessage(extendedDataEntity, ResManager.loadKDString("只有出票已登记状态的票据才能提示承兑", "ElcDraftBusinessPayValidator_3", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
		          return false;
		    }
		}
	
		return true;
	}

	private boolean remitConfirm(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		String fileId = dataEntity.getString("fileid");
		String fileName = dataEntity.getString("filename");
		String filePath = dataEntity.getString("filepath");
		// All three file attributes must be non-empty. A single missing one blocks contract
		// confirmation, for example an empty filepath with fileid and filename set.
		if (!StringUtils.isEmpty(fileId) && !StringUtils.isEmpty(fileName) && !StringUtils.isEmpty(filePath)) {
			return true;
		}

		addMessage(extendedDataEntity,
				ResManager.loadKDString("电子合同文件信息缺失，不能进行确认合同操作", "ElcDraftBusinessPayValidator_12",
						"tmc-cdm-business", new Object[0]),
				ErrorLevel.Error);
		return false;
	}

	/**
	 * Shared gates run in a fixed order and stop at the first failure. A voided bill that is also
	 * sent back reports only the voided message, and a revocation without billno never reaches the
	 * revocation status rule.
	 */
	private boolean check(ExtendedDataEntity extendedDataEntity, String opType) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		String ebStatus = dataEntity.getString("ebstatus");
		String isBack = dataEntity.getString("backflag");
		String ticketStatus = dataEntity.getString("ticketstatus");
		// 票据状态
		String noteStatus = dataEntity.getString("notestatus");
		// 流通状态
		String cirStatus = dataEntity.getString("cirstatus");
		// ECDS票据类型（新）
		String subRange = dataEntity.getString("subrange");
		String billno = dataEntity.getString("billno");
		// 如果票据状态是已作废，不能进行业务操作
		if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
			// New-generation bills count as voided only for the pair CS05 with TF0501, so CS05
			// with any other cirstatus passes this gate. Older bills are voided when ticketstatus
			// equals DESTROY.
			if(!(EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)&&EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus))) {
			}else {
		 		addMessage(extendedDataEntity,
		 				ResManager.loadKDString("票据已作废不能进行业务操作", "ElcDraftBusinessPayValidator_10",
		 						"tmc-cdm-business", new Object[0]),
		 				ErrorLevel.Error);
		 		return false;	
			}
		}else if(EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)){
			 addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作", "ElcDraftBusinessPayValidator_10", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			 return false;
		}
		 // 撤销出票、取消操作不去判断操作结果
		if (!(ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType) || ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(opType))
                && (EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_EXCEPTION.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus))) {
            // Reached when ebstatus is BANK_PROCESSING, EB_PROCESSING, BANK_EXCEPTION or the
            // literal "BANK_UNKNOWN", for operations other than revocation and cancel. For
            // example, REMITCANCLE with ebstatus BANK_PROCESSING skips this gate and continues to
            // the later checks.
            addMessage(extendedDataEntity, ResManager.loadKDString("请先更新操作结果后再进行下次操作", "ElcDraftBusinessPayValidator_4", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            return false;
        }
		 // 如果是撤销的电票，校验撤销单下的电票必须出票成功后才能发起撤销
		 if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType)&&StringUtils.isEmpty(billno)){
			 addMessage(extendedDataEntity, ResManager.loadKDString("当前票据未完成出票，不能撤销出票。", "ElcDraftBusinessPayValidator_18", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			 return false;
		 }
		 // 如果是撤销的电票，校验票据状态
		 if (ElcDraftBillOpEnum.REMITREVOCATION.getValue().equals(opType)){
			 // Revocation status rule: new-generation bills need TF0101 with CS01 or CS02, and
			 // older bills need ticketstatus REGISTED or ACCEPTANCESIGNED. Other operations skip
			 // this block entirely.
			 if(EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus, subRange))) {
				 // 新一代电票仅在流通状态为TF0101且票据状态为CS01或CS02时才支持撤销出票，其他状态不能撤销
				 if(!(EleDraftCirStatusEnum.TF0101.getValue().equals(cirStatus)
							&&(EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus)||EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus)))) {
					 addMessage(extendedDataEntity,
								ResManager.loadKDString("当前票据状态不支持撤销出票。", "ElcDraftBusinessPayValidator_20",
										"tmc-cdm-business", new Object[0]),
								ErrorLevel.Error);
						return false;
				 }
			 }else {
				 if (!(EleDraftBillStatusEnum.REGISTED.getValue().equals(ticketStatus) || EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue().equals(ticketStatus))) {
					 addMessage(extendedDataEntity,
								ResManager.loadKDString("只有出票已登记、提示承兑已签收状态可以撤销出票。", "ElcDraftBusinessPayValidator_19",
										"tmc-cdm-business", new Object[0]),
								ErrorLevel.Error);
						return false;
				 } 
				}
			 
		 }
		
		// 如果票据已打回，则不能做业务操作
		if ("1".equals(isBack)) {
			// backflag is compared as the string "1". Any other value, including null or "0", lets
			// the bill through to the per-operation check.
			addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作", "ElcDraftBusinessPayValidator_9", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			return false;
		}
		return true;
	}
}
