/*
 * Maps a business-type string to its shared guarantee strategy instance. Any other value raises a
 * business exception with a localized message, and a null type fails in the switch itself.
 */
package kd.tmc.cdm.business.abstracts.guarantee;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 担保策略工厂
 */
public class GuaranteeTradeFactory {

    public static AbstractGuaranteeTrade getGuaranteeTradeType(String type) {
		switch (type) {
		// 担保
		case "guarantee":
			return DraftGuaranteeTrade.getInstance();
		// 解除担保
		case "unguarantee":
			return DraftUnGuaranteeTrade.getInstance();
		default:
			throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u7c7b\u578b\u3002", "GuaranteeTradeFactory_0",
					"tmc-cdm-business", new Object[0]));
		}
	}

}
