/*
 * Detects a returned draft by scanning its endorsement entries for a transfer endorsement started
 * by the company, matched by exact name.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * 退票（回头票）识别：票据的背书链中本公司曾作为背书人转让过该票据，票据又回到本公司
 */
public class ReturnNoteSetHelper {

    /** 背书链中的转让背书业务代码 */
    private static final String TRANSFER_CODE = "10";

    public static boolean isReturnNote(DynamicObject company, DynamicObject draftBill) {
        if (company == null || draftBill == null) {
            return false;
        }
        String companyName = company.getString("name");
        // Without a company name no entry can match, so the method returns false early.
        if (StringUtils.isEmpty(companyName)) {
            return false;
        }
        DynamicObjectCollection sides = draftBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject side : sides) {
            // Matching uses the name, not an id, so the initiator name text must equal the company
            // name exactly.
            if (TRANSFER_CODE.equals(side.getString("businesscode")) && companyName.equals(side.getString("initiatorname"))) {
                return true;
            }
        }
        return false;
    }
}
