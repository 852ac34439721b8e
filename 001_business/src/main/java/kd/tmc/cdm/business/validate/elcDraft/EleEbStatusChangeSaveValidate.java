/*
 * Rejects saving an electronic-draft status change bill when an entry's "after" statuses change
 * nothing, are all blank, or set the operation status to bank success without a business finish
 * date. getSelector lists the fields the platform loads before validate runs. validate walks every
 * entry of every bill and attaches any error to the owning bill. The entry's cirstatus picks which
 * pair is compared: when empty, ticketstatus against afterticketstatus; otherwise notestatus
 * against afternotestatus.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能描述: 电票状态变更单保存校验器，校验是否允许保存状态变更单
 *
 */
public class EleEbStatusChangeSaveValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // A field read in validate must also be listed here, or it may not be loaded on the
        // entity.
        List<String> sic = new ArrayList<>();
        sic.add("sourceid");
        sic.add("sourcetype");
        sic.add("billno");
        sic.add("company");
        sic.add("entryentity.bankmsg");
        sic.add("entryentity.tradetype");//业务类型
        sic.add("entryentity.ebstatus");//电票操作状态
        sic.add("entryentity.ticketstatus");//电票状态（旧）
        sic.add("entryentity.afterebstatus");//修改后电票操作状态
        sic.add("entryentity.afterticketstatus");//修改后电票状态（旧）
        sic.add("entryentity.operatestatus");
        sic.add("entryentity.bizfinishdate");//业务完成日期
        sic.add("entryentity.notestatus");//票据状态（旧）
        sic.add("entryentity.cirstatus");//流通状态（旧）
        sic.add("entryentity.afternotestatus");//修改后票据状态(旧)
        sic.add("entryentity.aftercirstatus");//修改后流通状态（旧）
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryEntity : entries) {
                // Nulls become "" so the equals calls below cannot throw, and a null value matches
                // an empty one.
                String ebStatus = entryEntity.getString("ebstatus") == null ? "" : entryEntity.getString("ebstatus");
                String ticketStatus = entryEntity.getString("ticketstatus") == null ? "" : entryEntity.getString("ticketstatus");
                String noteStatus = entryEntity.getString("notestatus") == null ? "" : entryEntity.getString("notestatus");
                String afterEbStatus = entryEntity.getString("afterebstatus") == null ? "" : entryEntity.getString("afterebstatus");
                String afterTicketStatus = entryEntity.getString("afterticketstatus") == null ? "" : entryEntity.getString("afterticketstatus");
                // Read only by the last check, where null means the date is missing.
                Date bizFinishDate = entryEntity.getDate("bizfinishdate");
                String cirStatus = entryEntity.getString("cirstatus") == null ? "" : entryEntity.getString("cirstatus");
                String afterNoteStatus = entryEntity.getString("afternotestatus") == null ? "" : entryEntity.getString("afternotestatus");

                //修改后状态必须至少有一项与原状态不同，且不能全为空
                if (StringUtils.isEmpty(cirStatus) && (ebStatus.equals(afterEbStatus) && ticketStatus.equals(afterTicketStatus))){
                    // The checks form an else-if chain, so each entry reports at most one error,
                    // and the finish-date rule is reached only when the status change itself
                    // passes. Example: cirstatus "", ebstatus "A" = afterebstatus "A" and
                    // ticketstatus "X" = afterticketstatus "X" lands in this branch.
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("电票操作状态或修改后电票状态(旧)必须至少修改一项", "EleEbStatusChangeSaveValidate_0", "tmc-cdm-business"), ErrorLevel.Error);
                }else if (StringUtils.isEmpty(cirStatus) && (StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterTicketStatus))){
                    // Reached only when at least one pair differs. For example, ebstatus "B" with
                    // both after values empty still fails here, because the new values were
                    // cleared rather than changed.
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态(旧)不能同时为空", "EleEbStatusChangeSaveValidate_1", "tmc-cdm-business"), ErrorLevel.Error);
                }else if (StringUtils.isNotEmpty(cirStatus) && ebStatus.equals(afterEbStatus) && noteStatus.equals(afterNoteStatus)){
                    // Same rule as the first branch but for entries that have a circulation
                    // status, so the note status pair is compared instead of the ticket status
                    // pair.
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("电票操作状态或修改后电票状态必须至少修改一项", "EleEbStatusChangeSaveValidate_4", "tmc-cdm-business"), ErrorLevel.Error);
                }else if (StringUtils.isNotEmpty(cirStatus) && StringUtils.isEmpty(afterEbStatus) && StringUtils.isEmpty(afterNoteStatus)){
                    // Messages go to the whole bill, so each failing entry in one bill adds its
                    // own message.
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态和修改后电票状态不能同时为空", "EleEbStatusChangeSaveValidate_3", "tmc-cdm-business"), ErrorLevel.Error);
                }else if (StringUtils.equals(afterEbStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue()) && EmptyUtil.isEmpty(bizFinishDate)){
                    //修改后电票操作状态为"交易成功"时，业务完成日期必填
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("修改后电票操作状态字段为交易成功时，业务完成日期不能为空", "EleEbStatusChangeSaveValidate_2", "tmc-cdm-business"), ErrorLevel.Error);
                }

            }
        }
    }
}
