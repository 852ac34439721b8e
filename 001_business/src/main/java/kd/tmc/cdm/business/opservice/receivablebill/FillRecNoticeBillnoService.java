/*
 * Fills in the claim notice number on receivable bills that have finished successfully. From the
 * incoming bills, process keeps only those with an empty claimnoticebillno, billstatus C, rptype
 * receivebill and draftbilltranstatus success. It indexes them by primary key and queries
 * cas_claimcenterbill for records with datasource ticket and sourcetype cdm_receivablebill whose
 * sourceid is one of those keys. Each matching record's billno is copied into its source bill. All
 * changed bills are then saved in one call.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FillRecNoticeBillnoService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(FillRecNoticeBillnoService.class);

    @Override
    public List<String> getSelector() {
        // Starts from a new list instead of the parent selector, so only the fields read by the
        // filter, the write-back and the logging are loaded.
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("claimnoticebillno");
        selector.add("billstatus");
        selector.add("draftbilltranstatus");
        selector.add("rptype");
        selector.add("billno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("FillRecNoticeBillnoService  is start:");

        List<DynamicObject> dynamicObjectStream = Arrays.stream(dynamicObjects).filter(
                x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno"))
                        && "C".equals(x.getString("billstatus"))
                        && "receivebill".equals(x.getString("rptype"))
                        && "success".equals(x.getString("draftbilltranstatus"))
        ).collect(Collectors.toList());
        DynamicObject[] receivablebills = dynamicObjectStream.toArray(new DynamicObject[0]);
        if(EmptyUtil.isNoEmpty(receivablebills)){
            logger.info("receivablebills  size  is:"+receivablebills.length);

            List<DynamicObject> willSaveDyn = new ArrayList<>();
            Set<String> billnoSet = new HashSet<>();
            // 按单据id索引的应收票据
            Map<String, DynamicObject> billIdAndBillMap = Arrays.stream(receivablebills)
                    .collect(Collectors.toMap(x -> x.getPkValue().toString(), x -> x));

            QFilter qFilterSource = new QFilter("datasource", "=", "ticket");
            QFilter qFilterSourceid = new QFilter("sourceid", "in", billIdAndBillMap.keySet());
            QFilter qFilterSourceType = new QFilter("sourcetype", "=", "cdm_receivablebill");
            // 来源于这些应收票据的认领中心单据
            DynamicObjectCollection claimcenterbills = QueryServiceHelper.query("cas_claimcenterbill",
                    "billno,sourceid,sourcetype,datasource",
                    new QFilter[]{qFilterSource, qFilterSourceType, qFilterSourceid});

            if(EmptyUtil.isNoEmpty(claimcenterbills)){
                logger.info("claimcenterbills  size  is:"+claimcenterbills.size());
                for (DynamicObject claimcenterbill : claimcenterbills) {
                    String sourceid = claimcenterbill.getString("sourceid");
                    String billno = claimcenterbill.getString("billno");

                    // A claim record whose sourceid is not among the filtered bills is skipped.
                    DynamicObject recBill = billIdAndBillMap.get(sourceid);
                    if(EmptyUtil.isNoEmpty(recBill)){
                        String claimnoticebillnoStr = recBill.getString("claimnoticebillno");
                        // If several claim records share a sourceid, only the first in query order
                        // fills the bill, since the field is no longer empty afterwards; each bill
                        // is therefore added to willSaveDyn at most once.
                        if(EmptyUtil.isEmpty(claimnoticebillnoStr)){
                            recBill.set("claimnoticebillno",billno);
                            willSaveDyn.add(recBill);
                            // The set of bill numbers is used only for the log line below.
                            billnoSet.add(recBill.getString("billno"));
                        }
                    }
                }

            }

            logger.info("willSaveDyn size is:"+willSaveDyn.size());
            logger.info("billnoSet is:"+SerializationUtils.toJsonString(billnoSet));
            // When no claim record matched, nothing is saved.
            if(EmptyUtil.isNoEmpty(willSaveDyn)){
                TmcDataServiceHelper.save(willSaveDyn.toArray(new DynamicObject[0]));
            }
        }
    }
}
