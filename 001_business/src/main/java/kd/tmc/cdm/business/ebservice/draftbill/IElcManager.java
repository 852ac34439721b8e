package kd.tmc.cdm.business.ebservice.draftbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * @Description 电票相关操作的接口
 */
public interface IElcManager {

    /**
     * 支付单生成电子支付单（电票）
     */
    List<NoteResult> payBillToElePayBill(final DynamicObject[] billArr);

    /**
     * 按支付单id进行出票登记
     */
    List<NoteResult> remitRegister(final List<Long> payBillIds);

    /**
     * 电票交易单生成电子收票单（电票）
     */
    List<NoteResult> draftTradeBillToEleRecBill(final DynamicObject billObject);
}
