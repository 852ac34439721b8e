/*
 * Returns the shared trade strategy for a draft trade type; only endorsement is mapped, so every
 * other type yields null.
 */
package kd.tmc.cdm.business.abstracts.tradebill;

import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;

/**
 * 商票交易工厂
 */
public class DraftTradeFactory {

    public static AbstractDraftTrade getDraftTrade(DraftTradeTypeEnum tradeType) {
		switch (tradeType) {
			// 背书转让
            case ENDORSE:
                return EndorseDraftTrade.getInstance();
			default:
				break;

		}

		return null;
	}
}
