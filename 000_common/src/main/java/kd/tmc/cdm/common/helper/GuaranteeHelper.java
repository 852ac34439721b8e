/*
 * Checks for guarantee registration on drafts. Each check returns a message, which is empty when
 * the operation may go ahead. One check rejects drafts that already sit on a guarantee
 * registration bill whose status is not C. The other compares each draft's guarantflag with the
 * requested direction. Both pick their wording by whether operateKey equals the UN_GUARANTEE
 * value, so any other key is treated as a guarantee.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;

/**
 * 票据保贴（保贴登记单 cdm_guarantee_discount）的校验
 */
public class GuaranteeHelper {

    /**
     * Resource project passed to ResManager.loadKDString for the localized messages.
     */
    private static final String SYSTEM_TYPE = "tmc-cdm-common";

    /**
     * 票据是否已在未审核的保贴登记、解除保贴登记单上
     *
     * @param draftIds   票据id
     * @param rpType     收付类型（receivebill、paybill）
     * @param operateKey guarantee 或 unguarantee
     * @return 不能发起时的提示，可以发起时为空
     */
    public static String validatedGuaranteeTrade(Set<Object> draftIds, String rpType, String operateKey) {
        // Bills in status C are excluded; every other bill holding one of the drafts blocks the
        // operation.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_guarantee_discount", "id,billno,billstatus,biztype,billentries",
                new QFilter[]{new QFilter("billentries.draftbill.id", "in", draftIds), new QFilter("billstatus", "!=", "C")});
        List<String> billNos = new ArrayList<>();
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
        }
        if (billNos.isEmpty()) {
            return "";
        }
        // Any key other than the unguarantee value falls back to the guarantee name in the
        // message.
        String action = GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(operateKey)
                ? GuaranteeTradeTypeEnum.UN_GUARANTEE.getName() : GuaranteeTradeTypeEnum.GUARANTEE.getName();
        // The bill number list is formatted with List.toString, for example "[A, B]".
        return String.format(ResManager.loadKDString("票据存在未审核的保贴登记单%1$s，不能发起%2$s。", "GuaranteeHelper_0", SYSTEM_TYPE),
                billNos, action);
    }

    /**
     * 保贴登记时票据不能已保贴，解除保贴登记时票据必须已保贴（票据的 guarantflag）
     *
     * @return 不能发起时的提示，可以发起时为空
     */
    public static String validatedIsReleaseGuaranteeBill(Set<Object> draftIds, String operateKey) {
        boolean release = GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue().equals(operateKey);
        DynamicObject[] drafts = BusinessDataServiceHelper.load("cdm_draftbillf7", "id,draftbillno,guarantflag",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        List<String> wrong = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            // Only the string "1" counts as guaranteed; null or any other value counts as not
            // guaranteed.
            boolean guaranteed = "1".equals(draft.getString("guarantflag"));
            // Release needs guaranteed drafts and registration needs unguaranteed ones, so a
            // mismatch either way is collected.
            if (release != guaranteed) {
                wrong.add(draft.getString("draftbillno"));
            }
        }
        if (wrong.isEmpty()) {
            return "";
        }
        return release
                ? String.format(ResManager.loadKDString("票据%s未保贴，不能解除保贴登记。", "GuaranteeHelper_1", SYSTEM_TYPE), wrong)
                : String.format(ResManager.loadKDString("票据%s已保贴，不能重复保贴登记。", "GuaranteeHelper_2", SYSTEM_TYPE), wrong);
    }
}
