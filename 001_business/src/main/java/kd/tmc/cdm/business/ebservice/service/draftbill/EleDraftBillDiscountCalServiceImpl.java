/*
 * Runs one discount trial calculation request for a list of electronic drafts and collects the
 * bank's per-draft details into a result list. validate checks the request time against the first
 * draft's company, and getRequestBuilder wraps the drafts in a batch data source. The response's
 * details array is parsed into the result list. Both failure callbacks only log and empty the
 * list, so callers get an empty list rather than an exception.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillDiscountCalRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;

/**
 * 电票贴现试算：按电票的拆分金额、贴现利率、计息天数请求银行试算贴现利息和实付金额；银行不可用或出错时无结果
 */
public class EleDraftBillDiscountCalServiceImpl implements IEBService<List<EleBillDiscountCalDetail>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillDiscountCalServiceImpl.class);

    private final List<DynamicObject> eleBills;
    /**
     * Only handleResultBody fills this list, and both failure callbacks empty it; because it is
     * never cleared before adding, a second response on the same instance would append to the
     * first.
     */
    private final List<EleBillDiscountCalDetail> result = new ArrayList<>();

    public EleDraftBillDiscountCalServiceImpl(List<DynamicObject> eleBills) {
        this.eleBills = eleBills;
    }

    @Override
    public boolean validate() {
        // The helper takes a result list, so a single blank NoteResult is passed; nothing reads
        // that list afterwards, and only the returned boolean matters.
        List<NoteResult> check = new ArrayList<>(1);
        check.add(new NoteResult());
        // Needs a non-empty list whose first draft has a company; otherwise this line throws.
        return EleBillCommonHelper.isCorrectTimeToEB(check, eleBills.get(0).getDynamicObject("company").getLong("id"));
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new EleDraftBillDiscountCalRequestBuilder(new EleDraftBillBatchRequestDataSource(eleBills));
    }

    @Override
    public String getServiceUrl() {
        return "/kapi/app/note/discountCalculate";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(eleBills);
    }

    @Override
    public void handleResultBody(String resultBody) {
        // A response without a details array leaves the result empty.
        JSONArray details = JSON.parseObject(resultBody).getJSONArray("details");
        if (details != null) {
            result.addAll(details.toJavaList(EleBillDiscountCalDetail.class));
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        logger.error("EleDraftBillDiscountCalServiceImpl bank error: " + errMsg);
        result.clear();
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        logger.error("EleDraftBillDiscountCalServiceImpl failed: " + errMsg);
        result.clear();
    }

    @Override
    public List<EleBillDiscountCalDetail> getEBResult() {
        return result;
    }
}
