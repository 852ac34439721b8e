/*
 * Links each payable bill to the cdm_electronic_pay_deal record whose id is stored in the bill's
 * relatedelcbillid. Those records are loaded in one query and stamped back with the bill's number,
 * its id and rptype "paybill". The loaded records are kept in a map keyed by id, which the bill
 * loop then reads. From each record the loop copies the draft number, the three statuses, the
 * contract number, the split flag and the sub-bill range onto its bill. It also sets
 * draftbilltranstatus to handling for certain status combinations. Both sides are then written
 * with SaveServiceHelper.update, bills first and electronic records second.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillAutoRelatedPreBillService extends AbstractTmcBizOppService {


    private static final Log logger = LogFactory.getLog(PayableBillCancelRelatedPreBillService.class);


    @Override
    public List<String> getSelector() {
        // Fields the bill loop reads or overwrites, so they must be loaded before process runs.
        List<String> sic = new ArrayList<>(10);
        sic.add("company");
        sic.add("isrelatedprebill");
        sic.add("relatedelcbillid");
        sic.add("electag");
        sic.add("eledraftstatus");
        sic.add("draftbilltranstatus");
        // 合同号字段
        sic.add("contractno");
        // 电票票据状态
        sic.add("eledraftstatusnew");
        // 票据编码
        sic.add("draftbillno");
        // 流转状态
        sic.add("elccirculatestatus");
        // 开票方式 是否分包
        sic.add("issplit");
        // 子票区间
        sic.add("subbillrange");
        sic.add("subbillstartflag");
        sic.add("subbillendflag");
        sic.add("subbillquantity");
        sic.add("amount");
        sic.add("originalsubbillrang");
        // 票据识别码
        sic.add("billidentitycode");
        // 未调整分包子票总张数
        sic.add("originalsubbillamount");
        // 来源
        sic.add("source");
        return sic;
    }


    public void process(DynamicObject[] payablebills) throws KDException {
        logger.info("PayableBillAutoRelatedPreBillService process is start");
        // A null or empty batch returns before any query is made.
        if (EmptyUtil.isEmpty(payablebills)) {
            return;
        }
        // 待更新的票据
        List<DynamicObject> updatePaybills = new ArrayList<>(10);
        // 更新的电票
        List<DynamicObject> updateElebills = new ArrayList<>(10);

        // Keys each bill by the id of its electronic record. Collectors.toMap throws
        // IllegalStateException on duplicate keys, so two bills pointing to the same record fail
        // the batch.
        Map<Long, DynamicObject> payableAndPrebill = Arrays.stream(payablebills)
                .collect(Collectors.toMap(o -> o.getLong("relatedelcbillid"), Function.identity())
                );
        Map<Long, DynamicObject> preBillsInfo = new HashMap<>();

        // 查询电票
        Set<Long> ids = payableAndPrebill.keySet();
        if (EmptyUtil.isNoEmpty(ids)) {
            QFilter elefilter = new QFilter("id", "in", ids.toArray());
            // Loads only the listed columns, which are the ones read or written below.
            DynamicObject[] electronicPayBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal",
                    "id,sourceid,sourcenumber,rptype,billno,notestatus,ticketstatus,cirstatus,electag,isrelatedprebill,tradecontractno," +
                            "grdbag,subrange", new QFilter[]{elefilter});
            if (EmptyUtil.isNoEmpty(electronicPayBills)) {
                // 电票信息
                preBillsInfo = Arrays.stream(electronicPayBills)
                        .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
                // 需要更新的电票单
                for (DynamicObject electronicPayBill : electronicPayBills) {
                    // Looks the bill up through the record's id, the same key used to build the
                    // map.
                    String payableBillNo =
                            payableAndPrebill.get(electronicPayBill.getLong("id")).getString("billno");
                    Long payableBIllId =
                            payableAndPrebill.get(electronicPayBill.getLong("id")).getLong("id");

                    // Back-links the electronic record to the bill by number and id, and tags its
                    // type as paybill.
                    electronicPayBill.set("sourcenumber", payableBillNo);
                    electronicPayBill.set("sourceid", payableBIllId);
                    electronicPayBill.set("rptype", "paybill");
                    updateElebills.add(electronicPayBill);
                }
            }
        }

        for (DynamicObject payablebill : payablebills) {
            Long relatedelcbillid = payablebill.getLong("relatedelcbillid");
            // Reads the record found above for this bill's related id.
            DynamicObject electronicPayBill = preBillsInfo.get(relatedelcbillid);

            // 关联电票
            payablebill.set("relatedelcbillid", electronicPayBill.getLong("id"));

            payablebill.set("draftbillno", electronicPayBill.getString("billno"));
            // 电票票据状态
            payablebill.set("eledraftstatusnew", electronicPayBill.getString("notestatus"));
            // 票据状态
            payablebill.set("eledraftstatus", electronicPayBill.getString("ticketstatus"));
            // 流转状态
            payablebill.set("elccirculatestatus", electronicPayBill.getString("cirstatus"));
            // 电票标识及已关联预出票
            payablebill.set("electag", true);
            payablebill.set("isrelatedprebill", true);
            payablebill.set("contractno", electronicPayBill.getString("tradecontractno"));
            // 开票方式 是否分包
            payablebill.set("issplit", electronicPayBill.get("grdbag"));
            // 子票区间
            String subRange = electronicPayBill.getString("subrange");
            // The raw range is always copied; start, end and quantity are set only when it
            // contains "-".
            payablebill.set("subbillrange", subRange);
            // 格式如 42-43
            if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
                // For "42-43" the start is 42, the end is 43 and the quantity is 43 - 42 + 1 = 2.
                // A range without "-" leaves the earlier values of those fields unchanged.
                long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
                long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
                payablebill.set("subbillstartflag", subBillStartFlag);
                payablebill.set("subbillendflag", subBillEndFlag);
                payablebill.set("subbillquantity", (subBillEndFlag - subBillStartFlag + 1));
            }

            // 票号
            DraftHelper.setBillCodeinfo(payablebill);

            // These values are read back after the copy, so the test below sees the electronic
            // record's statuses.
            String eledraftstatus = payablebill.getString("eledraftstatus");
            String eledraftstatusnew = payablebill.getString("eledraftstatusnew");
            String draftbilltranstatus = payablebill.getString("draftbilltranstatus");
            // Sets the status to handling in two cases. The first is when the ticket status is not
            // INVOICESIGNED, the note status is not CS03 and the transfer status is not SUCCESS.
            // The second is when the ticket is INVOICESIGNED or the note is CS03, and the transfer
            // status is FAILING. For example, INVOICESIGNED with SUCCESS keeps SUCCESS.
            if ((!EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus)
                    && !EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew)
                    && !DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus))
                    ||(
                    (EleDraftBillStatusEnum.INVOICESIGNED.getValue().equals(eledraftstatus)
                            ||EleDraftNoteStatusEnum.CS03.getValue().equals(eledraftstatusnew))
                            && EmptyUtil.isNoEmpty(draftbilltranstatus)
                            && !DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus)
                            && DraftTranStatusEnum.FAILING.getValue().equals(draftbilltranstatus)
            )) {
                payablebill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            }

            updatePaybills.add(payablebill);
        }

        // 更新应付单
        if (EmptyUtil.isNoEmpty(updatePaybills) && updatePaybills.size() > 0) {
            // Bills are written with update, not save, so they go through no save operation here.
            SaveServiceHelper.update(updatePaybills.toArray(new DynamicObject[0]));
            logger.info("开票登记提交自动关联预出票成功，更新应付票据" + updatePaybills.size() + "条");
        }

        // 更新电票
        if (EmptyUtil.isNoEmpty(updateElebills) && updateElebills.size() > 0) {
            // Electronic records are written after the bills, in a separate call.
            SaveServiceHelper.update(updateElebills.toArray(new DynamicObject[0]));
            logger.info("开票登记提交自动关联预出票成功，更新电票" + updateElebills.size() + "条");
        }

        logger.info("PayableBillCancelRelatedPreBillService process is end");
    }


}
