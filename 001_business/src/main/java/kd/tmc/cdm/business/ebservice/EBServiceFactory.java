/*
 * Maps each electronic draft business case to a new service object for one bank-enterprise
 * request, passing the bills or query info straight to its constructor. Because every method
 * builds a new instance, each service's result belongs to one request only. The services cover
 * syncing receiver and drawer operation results, queries by account or note number, receiver and
 * drawer operations, and the discount trial calculation.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillDiscountCalServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.EleDraftBillQueryServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.ElePayDraftBillBatchOpServiceImpl;
import kd.tmc.cdm.business.ebservice.service.draftbill.ElePayDraftBillBatchSyncServiceImpl;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 银企电票服务工厂：按业务取一次银企请求的服务（查询、收票方操作、出票方操作、同步结果、贴现试算）
 */
public class EBServiceFactory {

    /** 收票方电票操作结果同步 */
    public static IEBService<List<NoteResult>> getQueryEleService(List<DynamicObject> bills) {
        // Sync uses the receiver-side implementation; the drawer side has its own in
        // getPayQueryEleService.
        return new EleDraftBillBatchSyncServiceImpl(bills);
    }

    /** 出票方电票操作结果同步 */
    public static IEBService<List<NoteResult>> getPayQueryEleService(List<DynamicObject> bills) {
        return new ElePayDraftBillBatchSyncServiceImpl(bills);
    }

    /** 按账户查询电票（待签收、持有、预出票） */
    public static IEBService<List<NoteResult>> getTicketInfoService(EleDraftBillQueryInfo queryInfo) {
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /** 按票号查询一张电票的信息 */
    public static IEBService<List<NoteResult>> getTicketInfoByNoteNo(EleDraftBillQueryInfo queryInfo) {
        // Builds the same implementation as getTicketInfoService, so whether a single note is
        // queried depends only on the fields set on queryInfo.
        return new EleDraftBillQueryServiceImpl(queryInfo);
    }

    /** 收票方电票操作（签收、拒收、背书、贴现、质押、提示付款等），subBizType 为银企报文业务子类型 */
    public static IEBService<List<NoteResult>> getNoteReceOpServie(String subBizType, List<DynamicObject> bills) {
        // subBizType is passed through unchanged and selects the operation; the bills form one
        // batch.
        return new EleDraftBillBatchOpServiceImpl(subBizType, bills);
    }

    /** 出票方电票操作（出票登记、提示承兑、提示收票、撤回、撤票），subBizType 为银企报文业务子类型 */
    public static IEBService<List<NoteResult>> getPayNoteRecOpService(String subBizType, List<DynamicObject> bills) {
        return new ElePayDraftBillBatchOpServiceImpl(subBizType, bills);
    }

    /** 电票贴现试算 */
    public static IEBService<List<EleBillDiscountCalDetail>> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
        return new EleDraftBillDiscountCalServiceImpl(eleBills);
    }
}
