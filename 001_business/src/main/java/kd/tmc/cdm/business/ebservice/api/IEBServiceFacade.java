package kd.tmc.cdm.business.ebservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

public interface IEBServiceFacade {

    /***
     *
     * @param draftTypeList 票据类型
     * @param interfaceTypeMap 接口类型
     * @param accountIdList 银行账户id
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param querySignal 查询信号
     */
    List<NoteResult> queryDraftBill(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList, Date startDate, Date endDate, String querySignal);

    /**
     * 票据业务操作
     * @param op 操作名字
     * @param draftIdList 电子票据id集合
     */
    List<NoteResult> draftBillOp(String op, List<Long> draftIdList);

    /**
     * 电子票据同步
     * @param draftIdList 电子票据id集合
     * @return NoteResult 返回结果
     */
    List<NoteResult> draftBillSync(List<Long> draftIdList);

    /**
    * 应付票据业务操作
    * @param op 操作名字
    * @param draftIdList 电子票据id集合
    */
    List<NoteResult> draftPayBillOp(String op, List<Long> draftIdList);

    /**
     * 付款电票数据同步
     * @param draftIdList 电子票据id集合
     * @return NoteResult 返回结果
     */
    List<NoteResult> draftPayBillSync(List<Long> draftIdList);

    /**
     * 查询电子票据list
     */
    List<NoteResult> queryDraftBillByIds(List<Long> ids);

	List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> electicBills);

	/**
	 * 调用票据自动分配
	 * 
	 * @param paybill 单据
	 */
	Pair<Boolean, List<kd.tmc.fbp.service.ebservice.data.NoteResult>> doDraftAllocationService(DynamicObject paybill);
}
