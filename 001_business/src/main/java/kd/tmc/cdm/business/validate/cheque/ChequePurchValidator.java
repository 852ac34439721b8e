/*
 * Validates cheque purchase records against their code rule and wildcard character, and skips the
 * whole check when the operation carries the op_from_isc variable. findCount measures the wildcard
 * run in the rule. The run must exist as one unbroken run, the number of digits in the amount must
 * not exceed its length, and the serials from the start number must leave room for amount cheques.
 */
package kd.tmc.cdm.business.validate.cheque;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class  ChequePurchValidator extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (getOption().getVariables().containsKey("op_from_isc")) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            int amount = dynamicObject.getInt("amount");
            String codeRule = dynamicObject.getString("coderule");
            String replaceChar = dynamicObject.getString("replacechar");
            Integer startNo = dynamicObject.getInt("startno");

            int count = findCount(codeRule, replaceChar);
            if (count == 0) {
                // 【编码规则】必须包含所选的【通配符】。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("【编码规则】必须包含所选的【通配符】。", "ChequePurchValidator_0", "tmc-cdm-business", new Object[0]));
            } else if (count == -1) {
                // 【编码规则】中的【通配符】需连续出现。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("【编码规则】中的【通配符】需连续出现。", "ChequePurchValidator_1", "tmc-cdm-business", new Object[0]));
            } else {
                // Example: an amount of 150 has 3 digits, so the rule needs at least 3 wildcards.
                if (String.valueOf(amount).length() > count) {
                    // 【张数】位数必须小于等于【编码规则】中的通配符个数。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("【张数】位数必须小于等于【编码规则】中的通配符个数。", "ChequePurchValidator_2", "tmc-cdm-business", new Object[0]));
                } else {
                    if (startNo != null) {
                        // Largest serial the run can hold. For example, 4 wildcards give 9999, and
                        // a start of 9990 leaves 9999 - 9990 + 1 = 10 serials, so an amount of 20
                        // fails.
                        int maxPice = (int) (Math.pow(10, count) - 1);
                        if (maxPice - startNo + 1 < amount) {
                            // 从【起始流水号】能创建的单据小于%s张。
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("从【起始流水号】能创建的单据小于%s张。", "ChequePurchValidator_3", "tmc-cdm-business", new Object[0]), String.valueOf(amount)));
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * 统计des在src中的个数：不包含返回0，不连续出现返回-1，否则返回des的个数
     * eg: des = "A" 的话
     * src AA 返回2
     * src A 返回1
     * src BBB 返回0
     * src ABA 返回-1
     * </p>
     */
    private static int findCount(String src, String des) {
        int count = 0;

        if (src.isEmpty() || src.indexOf(des) == -1) {
            return 0;
        }

        // Cuts the rule from the first wildcard through the last one and splits it into single
        // characters; for "AB##C" and "#" this gives ["#", "#"].
        String[] subStr = src.substring(src.indexOf(des), src.lastIndexOf(des) + 1).split("");

        List<String> allIn = Arrays.stream(subStr).filter(item -> item.equals(des)).collect(Collectors.toList());

        // The run is unbroken only when every character in the span matches; "#A#" keeps three
        // characters but only two match, giving -1.
        if (allIn.size() == subStr.length) {
            count = allIn.size();
        } else {
            count = -1;
        }

        return count;
    }

}
