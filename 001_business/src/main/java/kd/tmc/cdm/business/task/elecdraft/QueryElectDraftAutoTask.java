/*
 * Scheduled task that asks the bank service for electronic drafts awaiting reply, covering the
 * direct-connect default accounts of the organisations named in its parameters. execute turns the
 * comma-separated company numbers into org ids with getOrgIds, then into account ids with
 * getIdAccounts. It then builds a map from each interface type to the transaction-type codes to
 * query, using getTicketStatusList, and picks the draft types. Everything goes to queryOp, which
 * makes one bank-service call with the REPLY exist category and no date range and folds the
 * per-bill replies into an OperationResult that execute only logs.
 */
package kd.tmc.cdm.business.task.elecdraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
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
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * 电票自动获取待签收票据
 */
public class QueryElectDraftAutoTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(QueryElectDraftAutoTask.class);

    //状态集合
    private final static List<String> WAIT_SINGIN = Arrays.asList(EleDraftBillStatusEnum.ACCEPTANCE.getTranType(), EleDraftBillStatusEnum.INVOICE.getTranType(),
            EleDraftBillStatusEnum.RECITE.getTranType(), EleDraftBillStatusEnum.PLEDGE.getTranType(), EleDraftBillStatusEnum.RELEASEPLEDGE.getTranType(),
            EleDraftBillStatusEnum.PAYMENT.getTranType());

    /**
     * Default codes that getTicketStatusList uses for interface type "0" when no notestatus values
     * are supplied; every other interface type falls back to WAIT_SINGIN instead.
     */
    private final static List<String> WAIT_SINGIN_NEW = Arrays.asList("02", "03", "10", "17", "18", "19", "20", "21");

    /**
     * Draft types queried when the drafttype parameter is absent or empty.
     */
    private final static List<String> DRAFT_TYPES = Arrays.asList("AC01", "AC02");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("电票自动获取待签收票据任务开始");
        if (paramMap != null && !paramMap.isEmpty()) {
            Object company = paramMap.get("company");
            logger.info("参数company{}", company);
            // The company parameter is required here: without it the task returns before any
            // query. The held-draft task instead falls back to an unfiltered account lookup.
            if(ObjectUtils.isEmpty(company)){
                return;
            }
            List<Long> companyIds = new ArrayList<>(4);
            if(EmptyUtil.isNoEmpty(company)){
                // Numbers are split on commas without trimming, so "A, B" is looked up as "A" and
                // " B", spaces included.
                String[] orgNo = company.toString().split(",");
                companyIds = this.getOrgIds(orgNo);
            }
            // An empty list means no cdm_electicdirconset row matched the companies, so there is
            // nothing to send to the bank.
            List<Long> bankList = this.getIdAccounts(companyIds);
            if(bankList == null || bankList.size() == 0){
                logger.info("银企直连账号未维护");
                return;
            }

            Object ticketStatus = paramMap.get("ticketstatus");
            Object noteStatus = paramMap.get("notestatus");
            Object interfaceTypeObj = paramMap.get("interfacetype");
            Object tranTypeObj = paramMap.get("trantype");
            logger.info("参数ticketstatus{}", ticketStatus);
            // Both lists start empty, so a missing trantype leaves tranTypeList empty and lets
            // getTicketStatusList fall through to the status-based codes.
            List<String> interfaceTypeList = new ArrayList<>(2);
            List<String> tranTypeList = new ArrayList<>(2);
            Map<String, List<String>> interfaceTypeMap = new HashMap<>(2);
            if(EmptyUtil.isNoEmpty(interfaceTypeObj)){
                interfaceTypeList = Arrays.stream(interfaceTypeObj.toString().split(",")).collect(Collectors.toList());
            }
            if(EmptyUtil.isNoEmpty(tranTypeObj)){
                tranTypeList = Arrays.stream(tranTypeObj.toString().split(",")).collect(Collectors.toList());
            }
            // An absent interfacetype, or an empty string (which splits to [""]), means both
            // interface types are queried: "0" is built from notestatus and "1" from ticketstatus.
            if(interfaceTypeList.size() == 0 || "".equals(interfaceTypeList.get(0))){
                List<String> ticStatusEnums = getTicketStatusList("0", noteStatus == null ? null : Arrays.stream(noteStatus.toString().split(",")).collect(Collectors.toList()),
                        null, tranTypeList);
                interfaceTypeMap.put("0", ticStatusEnums);
                ticStatusEnums = getTicketStatusList("1", null,
                        ticketStatus == null ? null : Arrays.stream(ticketStatus.toString().split(",")).collect(Collectors.toList()), tranTypeList);
                interfaceTypeMap.put("1", ticStatusEnums);
            }else {
                // Each listed type gets its own entry. "0" uses notestatus, and every other value,
                // not just "1", uses ticketstatus. A repeated type rewrites the same key with an
                // equal list.
                for(Object interfaceType : interfaceTypeList){
                    List<String> ticStatusEnums;
                    if("0".equals(String.valueOf(interfaceType))){
                        ticStatusEnums = getTicketStatusList(String.valueOf(interfaceType), noteStatus == null ? null : Arrays.stream(noteStatus.toString().split(",")).collect(Collectors.toList()),
                                null, tranTypeList);
                    }else {
                        ticStatusEnums = getTicketStatusList(String.valueOf(interfaceType), null,
                                ticketStatus == null ? null : Arrays.stream(ticketStatus.toString().split(",")).collect(Collectors.toList()), tranTypeList);
                    }
                    interfaceTypeMap.put(String.valueOf(interfaceType), ticStatusEnums);
                }
            }
            Object draftTypes = paramMap.get("drafttype");
            List<String> draftTypeEnums;
            // An empty drafttype falls back to DRAFT_TYPES; otherwise the comma-separated values
            // are passed on untrimmed.
            if (EmptyUtil.isEmpty(draftTypes)) {
                draftTypeEnums = DRAFT_TYPES;
            } else {
                String[] draftTypeArray = draftTypes.toString().split(",");
                draftTypeEnums = Arrays.stream(draftTypeArray).map(Object::toString).collect(Collectors.toList());
            }

            // Start and end dates are null, so no date range is given to the bank service.
            OperationResult operationResult = queryOp(bankList, interfaceTypeMap, draftTypeEnums, null, null);
            if(operationResult.isSuccess()) {
                logger.info("电票自动获取待签收票据任务执行成功");
            }else {
                logger.info("电票自动获取待签收票据任务执行失败{}", operationResult.getAllErrorInfo());
            }
        }else {
            logger.info("电票自动获取待签收票据任务参数为空");
        }
        logger.info("电票自动获取待签收票据任务结束");
    }

    /**
     * Finds the cdm_electicdirconset rows whose company is in companyIds and returns each row's
     * default account id in load order. Accounts shared by several rows appear more than once.
     */
    private List<Long> getIdAccounts(List<Long> companyIds) {
        QFilter orgFilter = new QFilter("company.id", "in", companyIds);
        DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query("cdm_electicdirconset",
                "id", new QFilter[]{orgFilter});
        // The query only fetches ids; the rows are then loaded in full so the defaultaccount
        // reference can be read from each one.
        DynamicObject[] eleTicDys = TmcDataServiceHelper.load(eleTicIdColl.stream().map(i -> i.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("cdm_electicdirconset"));
        return Stream.of(eleTicDys).map(i -> i.getLong("defaultaccount.id")).collect(Collectors.toList());
    }

    /**
     * Sends one queryDraftBill request covering all accounts, interface types and draft types. A
     * NoteResult with SUCCESS status adds its bill id to the success list; any other status is
     * logged and becomes an Error-level entry carrying the bank's message. The bill count covers
     * every result, so 5 results with 1 failure give a count of 5 and 4 success ids.
     */
    private OperationResult queryOp(List<Long> accountIdSet, Map<String, List<String>> interfaceTypeMap, List<String> draftTypeEnums, Date startDate, Date endDate) {
        OperationResult operationResult = new OperationResult();
        IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
        List<NoteResult> noteResults = bankService.queryDraftBill(draftTypeEnums, interfaceTypeMap, accountIdSet, startDate, endDate, EleDraftExistCatEnum.REPLY.getValue());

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
        // An empty array skips the query and yields an empty list. Numbers with no bos_org match
        // are dropped silently, so the result can be shorter than the input.
        if(orgNo.length > 0){
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org",
                    "id", new QFilter[]{new QFilter("number", "in", orgNo)});
            for (DynamicObject org : coll) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }

    /**
     * Resolves the transaction-type codes for one interface type. A non-empty trantype list wins
     * outright and is returned unchanged and not de-duplicated, whatever the interface type.
     * Otherwise type "0" maps each notestatus value through EleDraftNoteStatusEnum, which can give
     * several codes per value. Other types map each ticketstatus value to one code through
     * EleDraftBillStatusEnum. Unknown values are skipped, so if every value is unknown the result
     * is empty rather than the default list.
     */
    private List<String> getTicketStatusList(String interfaceType, List<Object> noteStatus, List<Object> ticketStatus, List<String> tranTypeList){
        if(tranTypeList.size() > 0){
            return tranTypeList;
        }
        List<String> ticStatusEnums = new ArrayList<>(18);
        if("0".equals(String.valueOf(interfaceType))){
            // Null, an empty list, or a first value of "" (from splitting an empty string) selects
            // the default list.
            if (noteStatus == null || noteStatus.size() == 0 || "".equals(noteStatus.get(0))) {
                ticStatusEnums = WAIT_SINGIN_NEW;
            } else {
                for (Object status : noteStatus) {
                    List<String> tranTypes = EleDraftNoteStatusEnum.getTranTypeByValue((String) status);
                    if(tranTypes.size() == 0){
                        continue;
                    }
                    ticStatusEnums.addAll(tranTypes);
                }
            }
        }else {
            if (ticketStatus == null || ticketStatus.size() == 0 || "".equals(ticketStatus.get(0))) {
                ticStatusEnums = WAIT_SINGIN;
            } else {
                for (Object status : ticketStatus) {
                    EleDraftBillStatusEnum byValue = EleDraftBillStatusEnum.getByValue((String) status);
                    if (null == byValue) {
                        continue;
                    }
                    ticStatusEnums.add(byValue.getTranType());
                }
            }
        }

        // Removes duplicates while keeping first-seen order; for example, notestatus values
        // mapping to [X, Y] and [Y, Z] give [X, Y, Z]. It also returns a new list rather than the
        // shared default constant.
        ticStatusEnums = ticStatusEnums.stream().distinct().collect(Collectors.toList());
        return ticStatusEnums;
    }
}
