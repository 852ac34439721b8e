/*
 * Scheduled task that asks the bank service for the electronic drafts currently held, using the
 * default accounts of direct-connect configurations. execute converts optional comma-separated
 * company numbers into org ids with getOrgIds, then reads the matching default account ids with
 * getIdAccounts. It maps each requested interface type to one fixed transaction-type code and
 * picks the draft types. It then calls queryOp once with the HOLD exist category and no date
 * range; the resulting OperationResult is only logged.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 查询在手票据
 */
public class QueryElectDraftSingedAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryElectDraftAutoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        logger.info("电票自动获取在手票据任务开始");
        if (paramMap != null && !paramMap.isEmpty()) {
            Object company = paramMap.get("company");
            logger.info("参数company{}", company);
            List<Long> companyIds = new ArrayList<>(4);
            if(EmptyUtil.isNoEmpty(company)){
                // Numbers are split on commas without trimming and passed on as given.
                String[] orgNo = company.toString().split(",");
                companyIds = this.getOrgIds(orgNo);
            }
            List<Long> bankList = this.getIdAccounts(companyIds);
            if(bankList == null || bankList.size() == 0){
                logger.info("银企直连账号未维护");
                return;
            }


            // Every interface type is queried with this same single code, and the one immutable
            // list instance is shared by all map entries.
            List<String> ticStatusEnums = Collections.singletonList("100006");
            Object interfaceTypeObj = paramMap.get("interfacetype");
            List<String> interfaceTypeList = new ArrayList<>(2);
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(4);
            if(EmptyUtil.isNoEmpty(interfaceTypeObj)){
                interfaceTypeList = Arrays.stream(interfaceTypeObj.toString().split(",")).collect(Collectors.toList());
            }
            // With no interfacetype, or an empty string that splits to [""], both "0" and "1" are
            // queried.
            if(interfaceTypeList.size() == 0 || "".equals(interfaceTypeList.get(0))){
                interfaceTypeMap.put("0", ticStatusEnums);
                interfaceTypeMap.put("1", ticStatusEnums);
            }else {
                // Each listed value becomes a key exactly as given, with no check that it is "0"
                // or "1"; repeated values collapse into one key.
                for(Object interfaceType : interfaceTypeList){
                    interfaceTypeMap.put(String.valueOf(interfaceType), ticStatusEnums);
                }
            }
            Object draftTypes = paramMap.get("drafttype");
            List<String> draftTypeEnums;
            // Uses the same default draft types as the reply task when drafttype is absent or
            // empty.
            if(EmptyUtil.isEmpty(draftTypes)){
                draftTypeEnums = Arrays.asList("AC01", "AC02");
            }else {
                String[] draftTypeArray = draftTypes.toString().split(",");
                draftTypeEnums = Arrays.stream(draftTypeArray).map(Object::toString).collect(Collectors.toList());
            }

            OperationResult operationResult = queryOp(bankList, interfaceTypeMap, draftTypeEnums);
            if(operationResult.isSuccess()) {
                logger.info("电票自动获取在手票据任务执行成功");
            }else {
                logger.info("电票自动获取在手票据任务执行失败{}", operationResult.getAllErrorInfo());
            }
        }else {
            logger.info("电票自动获取在手票据任务参数为空");
        }
        logger.info("电票自动获取在手票据任务结束");
    }

    /**
     * Reads defaultaccount.id straight from the query under the alias accountid, one entry per
     * configuration row, so duplicates remain when rows share an account. When companyIds is
     * empty, a null filter array is passed instead of a company filter.
     */
    private List<Long> getIdAccounts(List<Long> companyIds) {
        QFilter[] orgFilter = EmptyUtil.isEmpty(companyIds) ? null : new QFilter("company.id", "in", companyIds).toArray();
        DynamicObjectCollection eleTicDys = QueryServiceHelper.query("cdm_electicdirconset",
                "defaultaccount.id as accountid", orgFilter);
        return eleTicDys.stream().map(i -> i.getLong("accountid")).collect(Collectors.toList());
    }

    /**
     * Makes one queryDraftBill call with the HOLD category and null start and end dates.
     * Successful results contribute their bill ids; other results are logged and added as
     * Error-level entries. The bill count covers all results, successes and failures alike.
     */
    private OperationResult queryOp(List<Long> accountIdSet, Map<String, List<String>> interfaceTypeMap, List<String> draftTypeEnums) {
        OperationResult operationResult = new OperationResult();

        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        List<NoteResult> noteResults = bankService.queryDraftBill(draftTypeEnums, interfaceTypeMap, accountIdSet, null, null, EleDraftExistCatEnum.HOLD.getValue());

        List<Object> successBillIdList = new ArrayList<>(10);
        for (NoteResult noteResult : noteResults) {
            if (EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                successBillIdList.add(noteResult.getBillId());
            } else {
                logger.error(String.format("查询数据失败，errCode:{%s}，errMsg:{%s}。", noteResult.getErrCode(), noteResult.getErrMsg()));
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(noteResult.getErrMsg());
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }

        operationResult.setBillCount(noteResults.size());
        operationResult.setSuccessPkIds(successBillIdList);
        return operationResult;
    }

    /**
     * 多个组织id
     * @param orgNo
     * @return
     */
    private List<Long> getOrgIds(String[] orgNo) {
        List<Long> orgIds = new ArrayList<>(10);
        // An empty array skips the query and returns an empty list, which then leads getIdAccounts
        // to run without a company filter. Numbers with no bos_org match are dropped silently.
        if(orgNo.length > 0){
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org",
                    "id", new QFilter[]{new QFilter("number", "in", orgNo)});
            for (DynamicObject org : coll) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }
}
