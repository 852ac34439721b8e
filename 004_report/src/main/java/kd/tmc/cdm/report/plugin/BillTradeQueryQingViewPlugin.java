/*
 * Drives the filter panel of a bill-trade statistics report that shows its results in an embedded
 * analysis frame. registerListener limits the company, business-subject and period lookups, using
 * the filter values the model holds at that moment. beforeBindData fills a default company,
 * exchange-rate table, periods and report currency, but only when no company is selected yet.
 * propertyChanged clears fields that depend on the one just edited, and verifyQuery blocks a query
 * while a required filter is missing. After a query, afterQuery tells the frame "qinganalysisap"
 * to re-extract its data, and afterCreateColumn hides the columns that do not fit the chosen data
 * type.
 */
package kd.tmc.cdm.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 出票登记簿统计查询
 * 
 */
public class BillTradeQueryQingViewPlugin extends AbstractReportFormPlugin {
	private static final Log log = LogFactory.getLog(BillTradeQueryQingViewPlugin.class);

	/**
	 * 查询校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks run in a fixed order, and the first failure shows a tip for 3000 ms and returns
		// false, so the user sees one message at a time. With no filter at all, the decision is
		// left to the superclass.
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo != null) {
			// 业务类别校验
			Object date = filterInfo.getValue("filter_billtype");
			if (date == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("业务类别不能为空。", "BillTradeQueryQingViewPlugin5", "tmc-cdm-report", new Object[0]),
						3000);
				return false;
			}

			// 金额单位校验
			Object unit = filterInfo.getValue("filter_currencyunit");
			if (unit == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("统计单位不能为空。", "BillTradeQueryQingViewPlugin3", "tmc-cdm-report", new Object[0]),
						3000);
				return false;
			}

			// 汇总分类非空校验
			Object billType = filterInfo.getValue("filter_datatype");
			if (billType == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("数据分类不能为空！", "BillTradeQueryQingViewPlugin4", "tmc-cdm-report", new Object[0]),
						3000);
				return false;
			}

			// 汇率表非空校验
			Object exratetable = filterInfo.getValue("filter_exratetable");
			if (exratetable == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("汇率表条件不能为空！", "BillTradeQueryQingViewPlugin0", "tmc-cdm-report", new Object[0]),
						3000);
				return false;
			}

			// 报告币非空校验
			Object reportcurrency = filterInfo.getValue("filter_reportcurrency");
			if (reportcurrency == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("报告币不能为空。", "BillTradeQueryQingViewPlugin12", "tmc-cdm-report", new Object[0]),
						3000);
				return false;
			}

			// 查询方式 日期范围
			Object queryWay = filterInfo.getValue("filter_rangequeryway");
			// "A" means a date range and "B" means accounting periods. Any other value skips the
			// date checks.
			if (queryWay.toString().equalsIgnoreCase("A")) {
				Date dateStart = (Date) filterInfo.getValue("filter_startdate");
				Date dateEnd = (Date) filterInfo.getValue("filter_enddate");

				if (dateStart == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("开始日期不能为空。", "BillTradeQueryQingViewPlugin2", "tmc-cdm-report", new Object[0]),
							3000);
					return false;
				}
				if (dateEnd == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("结束日期不能为空！", "BillTradeQueryQingViewPlugin6", "tmc-cdm-report", new Object[0]),
							3000);
					return false;
				}
				if (dateStart.after(dateEnd)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("开始日期不能晚于结束日期！", "BillTradeQueryQingViewPlugin9", "tmc-cdm-report", new Object[0]),
							3000);
					return false;
				}

			} else if (queryWay.toString().equalsIgnoreCase("B")) {
				DynamicObject dateStart = (DynamicObject) filterInfo.getValue("filter_startperiod");
				DynamicObject dateEnd = (DynamicObject) filterInfo.getValue("filter_endperiod");
				if (dateStart == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("开始期间不能为空！", "BillTradeQueryQingViewPlugin7", "tmc-cdm-report", new Object[0]),
							3000);
					return false;
				} else if (dateEnd == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("结束期间不能为空！", "BillTradeQueryQingViewPlugin8", "tmc-cdm-report", new Object[0]),
							3000);
					return false;
				} else {
					// The start period's begin date is compared with the end period's end date, so
					// choosing the same period for both passes.
					Date dateStartOfPerid = dateStart.getDate("begindate");
					Date dateEndOfPerid = dateEnd.getDate("enddate");
					if (dateStartOfPerid.after(dateEndOfPerid)) {
						this.getView().showTipNotification(
								ResManager.loadKDString("开始期间的开始日期不能晚于结束期间的结束日期！", "BillTradeQueryQingViewPlugin10",
										"tmc-cdm-report", new Object[0]),
								3000);
						return false;
					}
				}

			}

		}

		return super.verifyQuery(queryParam);

	}

	/**
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.initCompanyF7();
		this.initBillTypeF7();
		this.initPeriodF7();

	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {

		super.initDefaultQueryParam(queryParam);

	}

	/**
	 * 过滤面板字段值变化事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String pro = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read.
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		switch (pro) {
		case "filter_billtype":
			// 业务类别变化,要控制业务科目
			if (newValue != oldValue) {
				this.getModel().setValue("filter_billtypebase", null);
			}
			break;
		case "filter_billtypebase":
			// 要求选择业务科目时,需要先选择业务类别,业务类别非空
			Object billType = this.getModel().getValue("filter_billtype");
			// This only warns. The chosen subject stays in the model.
			if (null == billType || "".equalsIgnoreCase(billType.toString())) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类别！", "BillPoolTradeReportViewPlugin2",
						"tmc-cdm-report", new Object[0]), 3000);
			}

			break;
		case "filter_company":
			// 组织发生变化,清除之前选择的开始期间和结束期间
			if (newValue != oldValue) {
				// The period lookups list periods by the period types of the selected companies,
				// so a company change voids both periods.
				this.getModel().setValue("filter_startperiod", null);
				this.getModel().setValue("filter_endperiod", null);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 查询前获取默认的币种和汇率表
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Defaults are only filled when the company filter is empty. A company the user already
		// chose keeps every other filter as it is.
		DynamicObjectCollection companyList = (DynamicObjectCollection) this.getModel().getValue("filter_company");
		// 1控制默认值,公司为空时取出用户有权限的银行组织的第一个组织和出纳管理初始化完成的第一个组织;
		if (null != companyList && companyList.size() != 0) {
			return;
		}

		// 获取登录用户的所在的银行组织
		Long fisBankRollOrg = getFisBankRollOrg();
		log.info("fisBankRollOrg:" + fisBankRollOrg);
		DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
				"cdm_report_billtrade_qing", "47150e89000000ac");
		Object[] arrObj = new Object[] {};
		DynamicObject baseCurrency = null;
		if (orgList.size() > 0) {
			log.info("orgList size > 0:");
			// The first authorized bank organization becomes the initial company, and arrObj
			// tracks whichever company is chosen last so the report currency can follow it.
			arrObj = new Object[] { orgList.get(0).getPkValue() };
			this.getModel().setValue("filter_company", arrObj);
			// 判断下这个组织时候在出纳管理初始化完成
			DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
					new QFilter[] { new QFilter("org", "in", OrgHelper.getIdList(orgList)),
							new QFilter("isfinishinit", "=", "1") },
					null);
			// 判断组织在出纳管理初始化完成,且是银行组织
			if (fisBankRollOrg != null) {
				DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit",
						"cas_cashmgtinit", "org as id", new QFilter[] { new QFilter("org", "in", new Long[] { fisBankRollOrg }),
								new QFilter("isfinishinit", "=", "1") },
						null);
				// The user's bank organization wins if its cash-management setup is finished. Both
				// the start and end period are set to its current period, so the default range is
				// a single period.
				if (queryFisBankRollOrg.size() > 0) {
					this.getModel().setValue("filter_company", new Object[] { fisBankRollOrg });
					arrObj = new Object[] { fisBankRollOrg };
					DynamicObject initObj = getCasInitInfo(fisBankRollOrg);
					this.getModel().setValue("filter_exratetable",
							initObj.getDynamicObject("exratetable").getPkValue());
					this.getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
					this.getModel().setValue("filter_startperiod",
							initObj.getDynamicObject("currentperiod").getPkValue());
				} else if (null != coll && coll.size() > 0) {
					log.info(fisBankRollOrg + " is not in casInit!");
					// 如果默认登录用户所在组织出纳管理没有初始化完成,取符合条件的第一个组织
					long orgId = ((DynamicObject) coll.get(0)).getLong("id");
					arrObj = new Object[] { orgId };
					this.getModel().setValue("filter_company", arrObj);
					// 取出纳管理的当前期间和汇率表
					DynamicObject initObj = getCasInitInfo(orgId);
					this.getModel().setValue("filter_exratetable",
							initObj.getDynamicObject("exratetable").getPkValue());
					this.getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
					this.getModel().setValue("filter_startperiod",
							initObj.getDynamicObject("currentperiod").getPkValue());
				} else {
					log.info(fisBankRollOrg + " is not in casInit and coll is null!");
				}
			}

		}

		// 报告币赋默认值
		if (!EmptyUtil.isEmpty(arrObj)) {
			baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
			if (baseCurrency != null) {
				this.getModel().setValue("filter_reportcurrency", baseCurrency.getPkValue());
			} else {
				// If the organization has no base currency, the accounting-system base record
				// supplies the currency and also replaces the exchange-rate table set above.
				String select = "basecurrrency,exratetable";
				Long org = (Long) arrObj[0];
				DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select,
						new QFilter("baseacctorg", "=", org).toArray());
				if (null != base) {
					this.getModel().setValue("filter_reportcurrency", base.getLong("basecurrrency"));
					this.getModel().setValue("filter_exratetable", base.getLong("exratetable"));
				}
			}
		}

	}

	/**
	 * 根据当前组织获取出纳管理启用信息
	 **/
	public static DynamicObject getCasInitInfo(long orgId) {
		// Returns the cash-management status record for the organization. beforeBindData reads its
		// exratetable and currentperiod from it.
		return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);

	}

	/**
	 * 检查当前登录用户所在组织为银行组织
	 */
	public DynamicObject checkCurrentBankOrg() {
		// Loads the login organization from the cache and returns it only when it is flagged
		// fisbankroll. Otherwise it returns null.
		RequestContext requestContext = RequestContext.get();
		long orgId = requestContext.getOrgId();
		DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");// 获得组织元数据
		DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
		if (currentOrg.getBoolean("fisbankroll")) {
			return currentOrg;
		}
		return null;

	}
	
	private void initCompanyF7(){
        BasedataEdit acctbankF7 = (BasedataEdit)this.getControl("filter_company");
        // The filter is built each time the lookup opens, from the current user and the app id of
        // the open form.
        acctbankF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤参数1：隐藏appId获取
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId,
                    "cdm_report_billtrade_qing","47150e89000000ac");
            //只取有出纳管理初始化记录的组织
    		DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit","org as id",
    				new QFilter[] {new QFilter("org","in",authOrgList)} ,null);
            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
	}

	private void initPeriodF7() {
		// 注册开始期间/结束期间F7事件
		/*
		 * 1：有多个组织时 2：取启用组织的期间类型的合集 3：构建F7
		 */
		DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("filter_company");
		// With no company selected when listeners are registered, no period filter is added and
		// the period lookups show all periods.
		if (null != company && 0 != company.size()) {
			Set<Long> companyIds = company.stream().map(e -> {
				return e.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toSet());
			// 获得所有的组织期间类型
			QFilter[] filters = new QFilter[] { new QFilter("org", "in", companyIds) };
			// The period types are gathered from the cash-management setup of every selected
			// company. A company without a period type adds nothing and is only logged by name.
			Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters);
			Set<Long> periodTypeIds = new HashSet<>(16);
			Set<String> emptyPeriodTypeIds = new HashSet<>(16);
			DynamicObject periodtypeObj = null;
			for(DynamicObject data:values.values() ) {
				periodtypeObj = (DynamicObject) data.getDynamicObject("periodtype");
				if (EmptyUtil.isNoEmpty(periodtypeObj)) {
					periodTypeIds.add(periodtypeObj.getLong("id"));
				}else {
					emptyPeriodTypeIds.add(data.getDynamicObject("org").getString("name"));
				}
			}
			if(emptyPeriodTypeIds.size()>0) {
				log.info("this org has no periodtype:"+SerializationUtils.toJsonString(emptyPeriodTypeIds));
			}
			BasedataEdit startbasedataEditF7 = (BasedataEdit) this.getControl("filter_startperiod");
			// The start and end lookups share the periodTypeIds set captured here, so both offer
			// the same periods.
			startbasedataEditF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
				showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
			});
			BasedataEdit endbasedataEditF7 = (BasedataEdit) this.getControl("filter_endperiod");
			endbasedataEditF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
				showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
			});

		}

	}

	private void initBillTypeF7() {
		Object billType = this.getModel().getValue("filter_billtype");
		// With no business category at registration time, the subject lookup gets no filter.
		if (null == billType || "".equalsIgnoreCase(billType.toString())) {
			return;
		}
		// The limit -1 keeps empty pieces, and the check below drops them. For example, ",1,2,"
		// gives {"1","2"}.
		String[] arr = billType.toString().split(",", -1);
		Set<String> billTypeSet = new HashSet<>();
		String billTypeStr;
		for (int i = 0; i < arr.length; i++) {
			billTypeStr = arr[i];
			if (null != billTypeStr && !"".equalsIgnoreCase(billTypeStr)) {
				billTypeSet.add(billTypeStr);
			}
		}
		// 业务科目F7只显示所选业务类别下的科目
		BasedataEdit basedataEditF7 = (BasedataEdit) this.getControl("filter_billtypebase");
		basedataEditF7.addBeforeF7SelectListener((BeforeF7SelectEvent beforeF7SelectEvent) -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Subjects are matched on settlementtype against the chosen category values.
			QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
			showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
		});

	}

	public Long getFisBankRollOrg() {
		RequestContext requestContext = RequestContext.get();
		// Prefers the login organization when it is a bank organization. Otherwise it takes the
		// first bank organization the user is authorized for on this form's entity, and returns
		// null if there is none.
		DynamicObject currentOrg = checkCurrentBankOrg();
		if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
			return currentOrg.getLong("id");
		}
		List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()),
				this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
			return authorizedBankOrgId.get(0);
		}
		return null;
	}

	/**
	 * Reads the primary key of each fbasedataid entry of a multi-select base-data collection,
	 * keeping the collection's order.
	 */
	private List<Long> getIdList(DynamicObjectCollection coll){
		List<Long> idList = new ArrayList<Long>(coll.size());
		for(int i=0;i<coll.size();i++) {
			idList.add((Long)coll.get(i).getDynamicObject("fbasedataid").getPkValue());
		}
		return idList;
	}


	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
	    //通知抽取后台数据
	    IFrameMessage message = new IFrameMessage();
	    // After each query, the embedded frame is told to re-extract its data so it reflects the
	    // new filter.
	    message.setType("reExtractData");
	    IFrame frame = (IFrame)this.getView().getControl( "qinganalysisap");
	    frame.postMessage(message);
		
	}
	
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		FilterInfo filter = event.getQueryParam().getFilter();
		// "A" shows only the issued-bill fields in fieldArr_pay, and any other value shows only
		// the received-bill fields in fieldArr_rec.
		String dataType = filter.getString("filter_datatype");
		List<AbstractReportColumn> columns = event.getColumns();
		for (AbstractReportColumn column : columns) {
			ReportColumn col;
			// Columns that are not ReportColumn, such as groups, are left as they are.
			if(column instanceof ReportColumn) {
				col = (ReportColumn) column;
			}else {
				continue;
			}
			String key = col.getFieldKey();
			if (dataType.equalsIgnoreCase("A")) {
				// 发出的汇票
				List<String> payList = Arrays.asList(BillTradeConstant.fieldArr_pay);
				if (payList.contains(key)) {
					col.setHide(false);
				} else {
					col.setHide(true);
				}
			} else {
				// 收到汇票
				List<String> recList = Arrays.asList(BillTradeConstant.fieldArr_rec);
				if (recList.contains(key)) {
					col.setHide(false);
				} else {
					col.setHide(true);
				}
			}

		}
		
		
		
	}
}
