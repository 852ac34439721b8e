/*
 * Validates electronic draft bills before a bank-interface operation such as signing in,
 * endorsing, discounting, pledging, presenting for payment, guaranteeing or cancelling. validate
 * first runs check, a gate shared by every operation, on each entity; only if it passes does it
 * run the rule set for the current operation. Which rules apply depends on whether
 * EleDraftHelper.isNewECDs classes the draft as new generation, judged from note status and
 * sub-range. Rejections are recorded with addMessage, except in noteCancle, which throws. The
 * operation type lives in the opType field and is shared by all checks.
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
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class ElcDraftBusinessRecValidator extends AbstractTmcBizOppValidator {

    /**
     * Operation value, matched against ElcDraftBillOpEnum values and against the literals
     * "notesignin" and "notesigninreject".
     */
    private String opType;

    public ElcDraftBusinessRecValidator(String opType){
        this.opType = opType;
    }

    /**
     * Leaves opType empty, so validate reads it from the option variable "opType".
     */
    public ElcDraftBusinessRecValidator() {
    }

    @Override
    public List<String> getSelector() {
        // Properties that the checks below read from each data entity.
        List<String> sic = new ArrayList<>();
        sic.add("datasource");
        sic.add("ticketstatus");
        sic.add("backflag");
        sic.add("ebstatus");
        sic.add("datasource");
        sic.add("opstatus");
        sic.add("company");
        sic.add("signopinion");
        sic.add("tradetype");
        sic.add("notestatus");
        sic.add("cirstatus");
        sic.add("subrange");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // The value read from the option is stored in the field, so later validate calls on this
        // instance reuse it.
        if (StringUtils.isEmpty(opType)){
            opType = this.getOption().getVariableValue("opType");
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // check returns false at its first failing rule, so an entity gets at most one
            // base-check message and skips the operation-specific rules.
            boolean result = check(extendedDataEntity, opType);
            if (result) {
                // 通过基础校验后，按操作类型进行校验
                switch (ElcDraftBillOpEnum.getByValue(opType)) {
                    // Whether the operation check returns true or false, the loop moves on to the
                    // next entity; the messages added inside the checks carry the outcome.
                    case NOTESIGNIN:
                        if (noteSignIn(extendedDataEntity)) {
                            continue;
                        }
                        break;
                    // These five operations share one rule set.
                    case NOTEENDORSE:
                    case NOTEDISCOUNT:
                    case PLEDGENOTE:
                    case PRESENTPAYMENT:
                    case GUARANTEE:
                        if (noteNorse(extendedDataEntity)) {
                            continue;
                        }
                        break;
                    case NOTECANCLE:
                        if (noteCancle(extendedDataEntity)) {
                            continue;
                        }
                        break;
                    // 不可转让撤销校验
                    case NONNEGOTIABLECANCLE:
                        if (notTransferCancle(extendedDataEntity)) {
                            continue;
                        }
                        break;
                }
            }
        }
    }

    // 判断电票签收接口校验
    boolean noteSignIn(ExtendedDataEntity extendedDataEntity) {
        // When the company's checksignnotice parameter is on, the sign opinion must equal SIGN.
        // After that, a non-empty trade type blocks signing unless ebstatus equals the BANK_FAIL
        // name. For example, a set trade type with ebstatus BANK_FAIL passes.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        //控制签收通知单
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // The parameter is looked up per company, using the id of the entity's company.
        boolean checkSignNotice = (Boolean) TmcParameterHelper.getAppParameter(appId,dataEntity.getDynamicObject("company").getLong("id"),"checksignnotice");
        String signOpinion = dataEntity.getString("signopinion");
        if (checkSignNotice && !SignOpinionEnum.SIGN.getValue().equals(signOpinion)){
            this.addMessage(extendedDataEntity,ResManager.loadKDString("系统参数控制签收通知单同意签收时才能签收票据","EleDraftBillHandleList_5","tmc-cdm-formplugin"));
            return false;
        }

        String tradeType = dataEntity.getString("tradetype");
        String ebStatus = dataEntity.getString("ebstatus");
        if (StringUtils.isNotEmpty(tradeType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收",
                    "EleDraftHandleSignInValidator_6", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }

        return true;
    }

    // 判断电票背书、贴现、质押、提示付款、保证接口校验
    boolean noteNorse(ExtendedDataEntity extendedDataEntity) {
        // New-generation drafts pass with no status rule. Older drafts pass only when ticketstatus
        // is one of the three signed values.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        dataEntity.getString("cirstatus");
        // Inserted into the %s of the message, so the error names the operation attempted.
        String opName  = ElcDraftBillOpEnum.getByValue(opType).getName();
        String subRange = dataEntity.getString("subrange");
        //新老版本票据判断
        String newECDs = EleDraftHelper.isNewECDs(noteStatus,subRange);

        //老版本票据只有已签收状态才能操作
        if (!EleDraftIsNewECDS.NEW.getValue().equals(newECDs)){
            boolean have = ticketStatus.equals(EleDraftBillStatusEnum.INVOICESIGNED.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RECITESIGNED.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue());
            if (!have) {
                String content = String.format(ResManager.loadKDString("只有背书已签收状态,提示收票已签收,质押解除已签收的票据才能 %s 操作。",
                        "ElcDraftBusinessRecValidator_4", "tmc-cdm-business"),opName);
                this.addMessage(extendedDataEntity, content, ErrorLevel.Error);
                return false;
            }
        }

        return true;
    }

    // 判断电票撤销接口校验
    boolean noteCancle(ExtendedDataEntity extendedDataEntity) {
        // Fails by throwing KDBizException, which ends the whole validate call instead of flagging
        // a single entity. The rules run in order: the repeat-cancel guard, then the
        // generation-specific status rule, then the ebstatus rule.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ticketStatus = dataEntity.getString("ticketstatus");
        String noteStatus = dataEntity.getString("notestatus");
        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");
        String subRange = dataEntity.getString("subrange");
        String tradeType = dataEntity.getString("tradetype");

        // A trade type equal to the cancel operation value means a cancel has already been
        // recorded for this draft.
        if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)){
            this.addMessage(extendedDataEntity,ResManager.loadKDString("不允许多次点击撤销操作","ElcDraftBusinessRecValidator_7",
                    "tmc-cdm-business"),ErrorLevel.Error);
            return false;
        }

        //判断新老版本票据
        String newECDs = EleDraftHelper.isNewECDs(noteStatus,subRange);

        //新老版本票据判断
        if (EleDraftIsNewECDS.NEW.getValue().equals(newECDs)){

            //流通标识
            if (!EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
                throw new KDBizException(ResManager.loadKDString("新一代票据流通标识为已锁定的才可以撤销",
                        "ElcDraftBusinessRecValidator_6", "tmc-cdm-business"));
            }

        }else {

            // Older drafts must be in one of five pending-sign states: endorse, discount, pledge,
            // guarantee or pledge release.
            boolean have = ticketStatus.equals(EleDraftBillStatusEnum.RECITE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.NOTEDISCOUNT.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.PLEDGE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.ENSURE.getValue())
                    || ticketStatus.equals(EleDraftBillStatusEnum.RELEASEPLEDGE.getValue());

            //只有背书、贴现、质押、保证、质押解除待签收状态才能操作撤销
            if (!have) {
                throw new KDBizException(ResManager.loadKDString("只有背书待签收,买断式贴现待签收,质押待签收,保证待签收,质押解除待签收状态的票据才能撤销",
                        "ElcDraftBusinessRecValidator_3", "tmc-cdm-business"));
            }
        }

        // Cancel is allowed only while ebstatus is still open or failed. Three values are compared
        // as BankReturnStatusEnum values and two as EbStatus names.
        if (!BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)
                && !BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)
                && !BankReturnStatusEnum.BANK_UNKNOWN.getValue().equals(ebStatus)
                && !EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            throw new KDBizException(ResManager.loadKDString("只有操作状态为银企处理中、银行处理中、交易失败或交易未确认可以操作撤销。",
                    "ElcDraftBusinessRecValidator_5", "tmc-cdm-business"));
        }
        return true;
    }

    /**
     * Base gate shared by all operations. It rejects void drafts, older drafts not pending
     * signing, returned drafts, drafts still processing, sign-in or reject on non-bank data, and
     * reject after a trade that did not fail.
     */
    boolean check(ExtendedDataEntity extendedDataEntity, String opType){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String ebStatus = dataEntity.getString("ebstatus");	// 银企状态
        String isBack = dataEntity.getString("backflag");	// 打回标记
        String ticketStatus = dataEntity.getString("ticketstatus");	// 票据状态
        String noteStatus = dataEntity.getString("notestatus");	// 票据状态
        //票据流通标识
        String cirStatus = dataEntity.getString("cirstatus");

        // The result selects which void and pending rules apply below.
        String newECDs = EleDraftHelper.isNewECDs(noteStatus, dataEntity.getString("subrange"));

        //新老版本票据判断
        if (EleDraftIsNewECDS.NEW.getValue().equals(newECDs)){

            //电票状态为作废时，提示错误，不继续后面的操作
            if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus) && EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)){
                // A new-generation draft counts as void only when note status is CS05 and
                // circulation status is TF0501 together.
                this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                        "ElcDraftBusinessPayValidator_10", "tmc-cdm-business"), ErrorLevel.Error);
                return false;
            }

        }else {

            // An older draft counts as void through ticket status DESTROY alone.
            if (EleDraftBillStatusEnum.DESTROY.getValue().equals(ticketStatus)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
                        "ElcDraftBusinessPayValidator_10", "tmc-cdm-business"), ErrorLevel.Error);
                return false;
            }

            // 除提示付款外，只有待签收状态的电票才能进行接口操作
            if (!ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(opType) && !"wait".equals(EleDraftBillStatusEnum.getFlag(ticketStatus))) {
                // EleDraftBillStatusEnum.getFlag must map the ticket status to "wait". Present
                // payment is exempt from this rule.
                this.addMessage(extendedDataEntity, ResManager.loadKDString("非待签收电票状态",
                        "EleDraftHandleSignInValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
                return false;
            }
        }


        // 打回标识判断
        if ("1".equals(isBack)){
            // A backflag of "1" marks a returned draft, whatever the operation.
            this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
                    "ElcDraftBusinessPayValidator_9", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }
        // 非撤销操作时，银企或银行处理中不允许操作
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && (EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
                || EbStatus.EB_PROCESSING.getName().equals(ebStatus))) {
            // Cancel is exempt from this rule and the next two, because noteCancle requires the
            // draft to still be processing.
            this.addMessage(extendedDataEntity, ResManager.loadKDString("请先更新操作结果后再进行下次操作",
                    "ElcDraftBusinessPayValidator_4", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }

        // 银企状态为处理中 则不能操作
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && BankReturnStatusEnum.EB_PROCESSING.getValue().equals(ebStatus)) {
            // ebstatus is compared against both EbStatus names and BankReturnStatusEnum values, so
            // each form of "processing" is caught.
            this.addMessage(extendedDataEntity, ResManager.loadKDString("银企处理中状态不能重复操作",
                    "EleDraftHandleSignInValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }

        // 银行处理中状态则不能操作
        if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(opType) && BankReturnStatusEnum.BANK_PROCESSING.getValue().equals(ebStatus)) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("银行处理中状态不能重复操作",
                    "EleDraftHandleSignInValidator_3", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }

        String dataSource = dataEntity.getString("datasource");
        // Only data sourced from "bank" may be signed in or rejected through the interface. Other
        // operations are not affected by this rule.
        if(!"bank".equals(dataSource)) {
            if("notesignin".equals(opType)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("数据来源为非银企接口的请操作手工签收",
                        "EleDraftHandleSignInValidator_4", "tmc-cdm-business"), ErrorLevel.Error);
                return false;
            } else if ("notesigninreject".equals(opType)) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("数据来源为非银企接口的请操作手工拒收",
                        "EleDraftHandleSignInValidator_5", "tmc-cdm-business"), ErrorLevel.Error);
                return false;
            }
        }

        String tradeType = dataEntity.getString("tradetype");
        // For reject, this mirrors the trade-type rule that noteSignIn applies to sign-in. A
        // non-empty trade type blocks the reject unless ebstatus equals the BANK_FAIL name.
        if (StringUtils.isNotEmpty(tradeType) && "notesigninreject".equals(opType) && !EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收",
                    "EleDraftHandleSignInValidator_6", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }

        return true;
    }

    // 判断是否为流通标识为不可转让且交易成功的数据
    boolean notTransferCancle(ExtendedDataEntity extendedDataEntity) {
        // Passes only when circulation status is TF0303 and ebstatus equals the BANK_SUCCESS name.
        // For example, TF0303 with BANK_FAIL is rejected with a message.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String cirStatus = dataEntity.getString("cirstatus");
        String ebStatus = dataEntity.getString("ebstatus");
        boolean isNotTransfer = EleDraftCirStatusEnum.TF0303.getValue().equals(cirStatus);
        boolean isSuccess = EbStatus.BANK_SUCCESS.getName().equals(ebStatus);
        if (isNotTransfer && isSuccess) {
            return true;
        } else {
            this.addMessage(extendedDataEntity, ResManager.loadKDString("只能对流通标识为不可转让且交易成功的数据撤销。",
                    "ElcDraftBusinessRecValidator_8", "tmc-cdm-business"), ErrorLevel.Error);
            return false;
        }
    }
}
