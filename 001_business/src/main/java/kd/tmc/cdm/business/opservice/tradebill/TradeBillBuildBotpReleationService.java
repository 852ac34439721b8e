/*
 * Adds or removes the link between a payment bill and each trade bill passed to process, with the
 * action fixed by the type string given to the constructor. The payment bill is the one named in
 * the trade bill's sourcebillid. For "add" it saves a relation from cas_paybill to
 * cdm_drafttradebill through BotpHelper. For "delete" it passes both ids as strings to
 * DraftHelper.deleteRation. Any other type only logs the bill. getSelector adds to the parent's
 * field list; process reads only sourcebillid, source and id from them.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 维护付款单与票据交易单之间的下推关系（新增或删除）
 */
public class TradeBillBuildBotpReleationService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillBuildBotpReleationService.class);

    /**
     * Only "add" and "delete" lead to any action in process; any other value, including this empty
     * default, leaves every bill unchanged apart from the log line.
     */
    private String type = "";

    public TradeBillBuildBotpReleationService(String typeStr){
        this.type = typeStr;
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("isgenbysplit");
        selector.add("allbillsamount");
        selector.add("billamt");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject tradeBill : dynamicObjects) {
            String sourcebillidStr = tradeBill.getString("sourcebillid");
            Long billId = tradeBill.getLong("id");
            String source = tradeBill.getString("source");
            logger.info("bill is will BuildBotpReleation bill:" +  billId + ",sourcebillidStr is:" + sourcebillidStr  + ",source is:" + source + ", type is:" + type);
            // saveRelation takes a list of target ids, so the single trade bill id is wrapped in a
            // one-element list.
            List<Long> tradeBillIdList = new ArrayList<>(8);
            tradeBillIdList.add(billId);
            // A bill without a source bill id is skipped, so only trade bills generated from a
            // payment bill are linked or unlinked.
            if (EmptyUtil.isNoEmpty(sourcebillidStr) && EmptyUtil.isNoEmpty(type)) {
                // Parsing happens before the type check, so a non-numeric sourcebillid throws
                // NumberFormatException even on the delete path, which itself uses only the string
                // form.
                long sourcebillid = Long.parseLong(sourcebillidStr);
                if ("add".equals(type)){
                    BotpHelper.saveRelation("cas_paybill", sourcebillid, "cdm_drafttradebill", tradeBillIdList);
                }else if ("delete".equals(type)){
                    String billIdStr = tradeBill.getString("id");
                    DraftHelper.deleteRation(sourcebillidStr, billIdStr);
                }
            }
        }
    }


}
