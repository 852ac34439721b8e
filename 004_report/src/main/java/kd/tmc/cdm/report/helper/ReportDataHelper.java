/*
 * Static helpers that turn a flat report DataSet into a tree linked by rowid and pid, hanging
 * business rows under the organization structure tree and adding an intermediate node under each
 * non-leaf organization that has joined data. The tree path runs from getOrgDateSet, through a
 * join on the caller's fields and a regrouping into intermediate nodes, to updataRowId and
 * updataPId, which renumber and relink rows before a union. getSumDataSet then rolls amounts up by
 * level through the plugin. Other helpers derive default literals for unmapped columns, flatten
 * filter items into a map, reorder report columns by caption, and join a per-currency rate column
 * so amount fields can be converted and scaled.
 */
package kd.tmc.cdm.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * 报表数据帮助
 *
 */
public class ReportDataHelper {
    
	private static final Log logger = LogFactory.getLog(ReportDataHelper.class);

	/**
	 * Tree columns carried by every node; they lead selectField and are excluded from the default,
	 * select and grouping lists built elsewhere.
	 */
	private static final List<String> TREELIST = Arrays.asList("rowid","pid","isgroupnode","level","sumlevel");
	
	private static final String LONGNUMBER = "longnumber";
	/*
	 * 业务数据树形组装
	 * bizDsBase 业务数据
	 * lField 左连接字段
	 * rField 右连接字段
	 * sumList 汇总字段
	 * vTreeBaseMap 组装树形需要映射的业务数据字段
	 * vbizBaseMap 要映射到组织树形的业务数据字段：默认值
	 * orgIdList 主组织ids
	 * */
	public static DataSet getBizDsWithOrgTree(DataSet bizDsBase,
			String lField,
			String rField,
			List<String> sumList,
			Map<String,String> vTreeBaseMap,
			Map<String,String> vbizBaseMap,
			List<Long> orgIdList) {
		// Delegates with a null view id, so getOrgDateSet falls back to the view numbered 08.
		return getBizDsWithOrgTree (bizDsBase,
				 lField,
				 rField,
				 sumList,
				 vTreeBaseMap,
				 vbizBaseMap,
				 null,
				 orgIdList);
	}
	
	
	/*
	 * 业务数据沿根（0）向上组装一级树形
	 * */
	public static DataSet getBizDsUpOrgTree(DataSet bizDsBase) {
		if(bizDsBase == null) return bizDsBase;
		 // Every row first receives the same generated rowid, so updataRowId replaces it row by
		 // row; pid 0, a non-group flag and level 0 make each row a root-level leaf.
		 return updataRowId(bizDsBase
				.addFields(new String[] {String.valueOf(DBServiceHelper.genGlobalLongId()),"0","'0'","0"},
						new String[] {"rowid","pid","isgroupnode","level"}));

	}
	
	/*
	 * 业务数据树形组装
	 * bizDsBase 业务数据
	 * lField 左连接字段
	 * rField 右连接字段
	 * sumList 汇总字段
	 * vTreeBaseMap 组装树形需要映射的业务数据字段
	 * vbizBaseMap 要映射到组织树形的业务数据字段：默认值
	 * companyViewId org的独立视图id
	 * orgIdList 主组织ids
	 * */
	public static DataSet getBizDsWithOrgTree(DataSet bizDsBase,
												String lField,
												String rField,
												List<String> sumList,
												Map<String,String> vTreeBaseMap,
												Map<String,String> vbizBaseMap,
												Long companyViewId,
												List<Long> orgIdList) {
		// Without join fields the input is returned untouched; null maps become empty so the key
		// lookups and addMapFields below need no null checks.
		if(bizDsBase == null || lField == null || rField == null) return bizDsBase;
		if(vTreeBaseMap == null ) vTreeBaseMap = new HashMap<String,String>(0);
		if(vbizBaseMap == null ) vbizBaseMap = new HashMap<String,String>(0);
		/*
		 * 获取组织机构树
		 * */
		DataSet orgDateSet = ReportDataHelper.getOrgDateSet(companyViewId,orgIdList);
		// With no org tree or no business rows, the data comes back as a flat root-level list that
		// still gains a null longnumber column.
		if(orgDateSet == null || bizDsBase.copy().isEmpty()) return  ReportDataHelper.getBizDsUpOrgTree(bizDsBase.addNullField("longnumber"));

		// lField must be a column of the org dataset and rField a column of the business data; if
		// either is missing, the flat root-level fallback is used.
		boolean islField = Arrays.stream(orgDateSet.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(lField));
		boolean isrField = Arrays.stream(bizDsBase.getRowMeta().getFields()).anyMatch(o -> o.getName().equals(rField));
		/*
		 * 判断关联字段是否存在
		 * */
		if(!islField || !isrField)return ReportDataHelper.getBizDsUpOrgTree(bizDsBase.addNullField("longnumber"));

		/*
		 * 获取参与组装的字段名称
		 * TREELIST 树形结构中的字段
		 * vTreeBaseMap 业务数据映射的树形字段
		 * vbizBaseMap 业务数据默认值
		 * sumList 金额字段
		 * */
		List<String> fieldList = new ArrayList<String>(TREELIST);
		// selectField fixes one column order for all three parts of the final union: tree columns,
		// mapped tree fields, default fields, amount fields, then longnumber.
		fieldList.addAll(vTreeBaseMap.keySet());
		fieldList.addAll(vbizBaseMap.keySet());
		fieldList.addAll(sumList);
		fieldList.add(LONGNUMBER);
		String[] selectField = fieldList.toArray(new String[0]);
		
		/*
		 * 构建新要插入的字段  金额字段默认值为0
		 * */
		String[] sumVel = sumList.stream().map(o -> "0").toArray(String[]::new);
		
		/*
		 * 基础业务数据与树形进行关联
		 * */
		DataSet bizDsOrgs0 = orgDateSet.copy().join(bizDsBase.copy()).on(lField, rField).select(selectField).finish();
		
		/*
		 * 获取组织树中的中间节点并映射需要的值并追加业务数据字段
		 * */
		List<String> bankAcctvgb = new ArrayList<>(TREELIST);
		bankAcctvgb.addAll(vTreeBaseMap.keySet());
		bankAcctvgb.add(LONGNUMBER);
		// Joined rows under non-leaf orgs are grouped by the tree columns plus the vTreeBaseMap
		// keys, giving one intermediate node per group org and distinct key combination.
		DataSet bizDsOrgs1 = bizDsOrgs0.copy().where("isgroupnode='1'").groupBy(bankAcctvgb.toArray(new String[0])).finish();
		// Each intermediate node becomes a child of its org (pid takes the org rowid, level + 1),
		// with vbizBaseMap defaults and zero amounts.
		bizDsOrgs1 = ReportDataHelper.addMapFields(bizDsOrgs1,vbizBaseMap)
												.addFields(sumVel,sumList.toArray(new String[0]))
												.updateField("pid", "rowid")
												.updateField("level", "level+1").select(selectField);
		// Fresh rowids are generated only after pid took the org id, so the intermediate node no
		// longer shares the org's rowid.
		bizDsOrgs1 = ReportDataHelper.updataRowId(bizDsOrgs1);
		// Maps each group org's rowid to its intermediate node's rowid; when one org yields
		// several intermediate nodes, the last one read wins the entry.
		Map<String,String> tPidMap = ReportDataHelper.getDsMap(bizDsOrgs1,"pid","rowid");
		
		/*
		 * 将基础数据展平到底层
		 * */
		DataSet bizDsOrgs2 = bizDsOrgs0.copy().updateField("pid", "rowid")
					.updateField("level", "level+(case when isgroupnode='1' then 2 else 1 end)");
		// Detail rows point at their org and sit one level below a leaf org or two below a group
		// org, leaving room for the intermediate node; e.g. a group org at level 2 gets an
		// intermediate node at 3 and details at 4.
		bizDsOrgs2 = ReportDataHelper.updataRowId(bizDsOrgs2);
		
		/*
		 * 更新基础数据的pid；由于追加了中间组织结构，需要将pid对应的rowid 更新到包装明细的pid中
		 * */
		bizDsOrgs2 = ReportDataHelper.updataPId(bizDsOrgs2,tPidMap);
		// By now updataPId has moved details of group orgs under the intermediate node found
		// through tPidMap, while details of leaf orgs keep the org itself as parent.
		if(bizDsOrgs2 == null) return bizDsOrgs2;
		
		/*
		 * 将组织机构映射业务字段值；并关联
		 * */
		DataSet orgDateSet1 = ReportDataHelper.addMapFields(orgDateSet,vbizBaseMap);
		// Org nodes get the same columns as detail rows: vbizBaseMap defaults, vTreeBaseMap values
		// evaluated as expressions over org columns, and zero amounts, so the union lines up with
		// selectField.
		orgDateSet1 = ReportDataHelper.addMapFields(orgDateSet1,vTreeBaseMap);
		orgDateSet1 = orgDateSet1.addFields(sumVel,sumList.toArray(new String[0])).select(selectField);
		// The result holds detail rows, intermediate nodes and every org read for the tree,
		// including orgs without data, which getSumDataSet can later drop.
		return bizDsOrgs2.union(bizDsOrgs1,orgDateSet1);
	}
	
	/*
	 * 获取其余字段的默认值
	 * */
	public static Map<String,String> getBizBaseMap(DataSet bizDsBase,List<String> sumList,Map<String,String> vTreeBaseMap) {
		// Defaults are built for each business column that is not a vTreeBaseMap key, amount, tree
		// column or longnumber; values are expression literals meant for addFields.
		if(bizDsBase == null ) return new HashMap<String,String>(0);
		/*
		 * 获取业务数据的所有字段
		 * */
		Map<String,DataType> bizDsBaseAllFieldMap = Arrays.stream(bizDsBase.getRowMeta().getFields())
					.collect(Collectors.toMap(Field::getName, Field::getDataType));
		List<String> bizDsBaseAllFieldList = new ArrayList<String>(bizDsBaseAllFieldMap.keySet());
		/*
		 * 删除树形默认参与组装字段
		 * */
		if(vTreeBaseMap != null) bizDsBaseAllFieldList.removeAll(vTreeBaseMap.keySet());
		/*
		 * 删除不参与组装的树形字段
		 * */
		bizDsBaseAllFieldList.removeAll(sumList);
		bizDsBaseAllFieldList.removeAll(TREELIST);
		bizDsBaseAllFieldList.remove(LONGNUMBER);
		return bizDsBaseAllFieldList.stream().collect(Collectors.toMap(o->o, o->{
			DataType tDataType = bizDsBaseAllFieldMap.get(o);
			// Decimal columns default to 0.00, integer and long to 0, timestamps to null and any
			// other type to an empty string literal; e.g. a date column gives null and a name
			// column gives ''.
			if(tDataType instanceof BigDecimalType)   return "0.00";
			if(tDataType instanceof IntegerType  || tDataType instanceof LongType ) return "0";
			if(tDataType instanceof TimestampType)   return "null";
			return "''";
		}));
	}
	
	/*
	 * 获取dataset中的字段列表
	 * */
	public static List<String> getFieldList(DataSet bizDsBase) {
		// A null dataset yields an empty list, which lets the private helpers call this before
		// their own null checks.
		if(bizDsBase == null ) return new ArrayList<String>(0);
		return Arrays.stream(bizDsBase.getRowMeta().getFields())
					.map(Field::getName).collect(Collectors.toList());
	}
	
	/**
	 * Adds one column per entry, named by the key and computed from the value expression; works on
	 * a copy and returns just that copy when the map is empty.
	 */
	private static DataSet addMapFields(DataSet bizDataSet,Map<String,String> vTreeGbMap) {
		DataSet bizDS = bizDataSet.copy();
		if(vTreeGbMap.size()>0) {
			List<String> vTreeGbKeyList = new ArrayList<String>(0);
			List<String> vTreeGbValueList = new ArrayList<String>(0);
			for(Map.Entry<String,String> vTreeGbEntry: vTreeGbMap.entrySet()) {
				vTreeGbKeyList.add(vTreeGbEntry.getKey());
				vTreeGbValueList.add(vTreeGbEntry.getValue());
			}
			bizDS = bizDS.addFields(vTreeGbValueList.toArray(new String[0]),
					vTreeGbKeyList.toArray(new String[0]));
		}
		return bizDS;
	}
	
	
	/*
	 * 树形统计业务数据
	 * 
	 * */
	public static DataSet getSumDataSet(DataSet allDateSet, List<String> sumList,boolean isRemoveNoData,
			AbstractTmcListDataPlugin tAbstractTmcListDataPlugin) {
		// Null or empty input is returned as is, without calling the plugin.
		if(allDateSet == null || allDateSet.copy().isEmpty())return allDateSet;

		// Columns left after dropping tree and amount columns go to the plugin as a
		// comma-separated list alongside the amount fields.
		List<String> selectList = ReportDataHelper.getFieldList(allDateSet);
		selectList.removeAll(TREELIST);
		selectList.removeAll(sumList);
		DataSet bizDs = tAbstractTmcListDataPlugin.getSumDataSetByLevel(allDateSet.copy(), sumList,
				String.join(",", selectList.toArray(new String[0])));
		// Pruning of empty branches is optional and runs on the level-summed result.
		if(isRemoveNoData) bizDs = tAbstractTmcListDataPlugin.removeNoDataTreeDs(bizDs.copy(), sumList);
		return bizDs;
	}
	
	/*
	 * 根据映射更新pid
	 * */
	private static DataSet updataPId(DataSet bizDsSet,Map<String,String> tPidMap) {
		// Field names are read first; getFieldList tolerates null, so the guard below can still
		// hand back null input.
		List<String> rowFieldList = ReportDataHelper.getFieldList(bizDsSet);
		String pid = "pid";
		// Input without rows, without a pid column, or with no mapping is returned unchanged.
		if(bizDsSet == null || bizDsSet.copy().isEmpty() 
				|| !rowFieldList.contains(pid) || tPidMap == null || tPidMap.size()<1 ) return bizDsSet;
		
		DataSet bizDs = bizDsSet.copy();
		DataSetBuilder bizDsBulider = Algo.create(ReportDataHelper.class.getSimpleName())
				.createDataSetBuilder(bizDs.getRowMeta());
		// Rows are rebuilt value by value in field order; pid is compared as a string and replaced
		// when it is a map key, and every other value is copied.
		for (Row row : bizDs) {
			List<Object> updataRow = new ArrayList<>(rowFieldList.size());
			rowFieldList.forEach(rowField -> {
				if (rowField.equals(pid) && tPidMap.containsKey(row.getString(rowField))) {
					updataRow.add(tPidMap.get(row.getString(rowField)));
				} else {
					updataRow.add(row.get(rowField));
				}
			});
			bizDsBulider.append(updataRow.toArray());
		}
		bizDs.close();
		return bizDsBulider.build();
	}
	
	/*
	 * 获取rowid，pid结构
	 * */
	private static Map<String,String> getDsMap(DataSet bizDsSet,String keyField,String valueField) {
		// Reads each row's key and value columns as strings; duplicate keys keep the last row's
		// value, and a missing column or an empty dataset gives an empty map.
		Map<String,String> tDsMap = new HashMap<String,String>(0);
		List<String> rowFieldList = ReportDataHelper.getFieldList(bizDsSet);
		if(bizDsSet == null || bizDsSet.copy().isEmpty() 
				|| !rowFieldList.contains(keyField)
				|| !rowFieldList.contains(valueField) ) return tDsMap;
		DataSet bizDs = bizDsSet.copy();
		for (Row row : bizDs) {
			tDsMap.put(row.getString(keyField), row.getString(valueField));
		}
		bizDs.close();
		return tDsMap;
	}
	
	/*
	 * 根据已排序结果更新rowid
	 * */
	private static DataSet updataRowId(DataSet bizDsSet) {
		// Gives each row a new global id as rowid, keeping row order and other values; pid values
		// still hold the old ids, which is why callers set pid from rowid before renumbering.
		List<String> rowFieldList = ReportDataHelper.getFieldList(bizDsSet);
		String rowid = "rowid";
		if(bizDsSet == null || bizDsSet.copy().isEmpty() 
				|| !rowFieldList.contains(rowid) ) return bizDsSet;
		
		DataSet bizDs = bizDsSet.copy();
		DataSetBuilder bizDsBulider = Algo.create(ReportDataHelper.class.getSimpleName())
				.createDataSetBuilder(bizDs.getRowMeta());
		for (Row row : bizDs) {
			List<Object> updataRow = new ArrayList<>(rowFieldList.size());
			rowFieldList.forEach(rowField -> {
				if (rowField.equals(rowid)) {
					updataRow.add(String.valueOf(DBServiceHelper.genGlobalLongId()));
				} else {
					updataRow.add(row.get(rowField));
				}
			});
			bizDsBulider.append(updataRow.toArray());
		}
		return bizDsBulider.build();
	}
	
	/*
	 * 报表查询参数转map对象
	 * */
	public static Map<String,Object> transQueryParam(ReportQueryParam param){
		// Filter items are keyed by property name; a repeated name keeps the last item's value.
		Map<String,Object> paramMap = new HashMap<String,Object>(param.getFilter().getFilterItems().size());
		for(FilterItemInfo filterItem :param.getFilter().getFilterItems()) {
			paramMap.put(filterItem.getPropName(), filterItem.getValue());
		}
		return paramMap;
	}
	
	/*
	 *  获取组织主数据
	 * 	独立组织树形id
	 *  组织ids
	 * */
	private static DataSet  getOrgDateSet(Long companyViewId,List<Long> orgIdList){
		// Only views with tree type 08 are read, either the given view id or the view numbered 08,
		// ordered by sortcode.
		QFilter tQFilter = new QFilter("view.treetype","=","08");
		if(companyViewId != null) {
			tQFilter.and("view.id", "=", companyViewId);
		}else {
			tQFilter.and("view.number", "=", "08");
		}
		String selectFields = "org,org.name orgname,parent.id pid,parent.number pnumber,"+
				"( case when isleaf='1' then '0' else '1' end ) isgroupnode,"
				+LONGNUMBER+",level,sortcode,0 sumlevel";
		DataSet orgDataSet = QueryServiceHelper.queryDataSet("tree-org", "bos_org_structure", selectFields, tQFilter.toArray(), "sortcode");
		// The org id doubles as rowid, so business rows can join on it and pid (the parent id)
		// links nodes inside the tree.
		orgDataSet  = orgDataSet.addField("org", "rowid");
		if(orgIdList != null && !orgIdList.isEmpty()){
			// The full rowid-to-pid map is taken before filtering so that ancestors outside
			// orgIdList can still be walked.
			Map<String,String> tRowidPidMap = ReportDataHelper.getDsMap(orgDataSet,"rowid","pid");
			orgDataSet  = orgDataSet.where("rowid in ("+String.join(",", orgIdList.stream().map(Object::toString).toArray(String[]::new))+")");
			Map<String,String> orgidMap = ReportDataHelper.getDsMap(orgDataSet,"rowid","pid");
			Map<String,String> tPidMap =  new HashMap<String,String>(0);
			// Each kept org whose parent was filtered out is relinked to its nearest kept
			// ancestor; e.g. if 3's parent is 2, 2's parent is 1, and orgIdList is {1,3}, org 3's
			// pid 2 maps to 1.
			for(Entry<String,String> orgidentry:orgidMap.entrySet()) {
				String treeOrg = getPid(tRowidPidMap,orgidMap,orgidentry.getValue());
				if(!treeOrg.equals(orgidentry.getValue())) tPidMap.put(orgidentry.getValue(), treeOrg);
			}
			// Only orgs whose pid actually changed are rewritten.
			if(tPidMap.size()>0) orgDataSet = ReportDataHelper.updataPId(orgDataSet,tPidMap);
		}
		return orgDataSet;
	}
	
	/*
	 * 获取需要关联的树中pid
	 * */
	private static String getPid(Map<String,String> tRowidPidMap,Map<String,String> orgidMap,String treeOrg) {
		// Walks up the full tree until it reaches an org present in the filtered set, which is
		// returned.
		if(orgidMap.containsKey(treeOrg)) {
			return treeOrg;
		}else {
			if(tRowidPidMap.containsKey(treeOrg)) {
				treeOrg = tRowidPidMap.get(treeOrg);
				return getPid(tRowidPidMap,orgidMap,treeOrg);
			}else {
				// An id with no known parent ends the walk at 0, the pid that root-level rows use.
				return "0";
			}
		}
	}
	
	/*
	 * 根据名称重新构建动态列
	 * */
	public static void rebuildColumn(String[] fields,ReportList listTable) {
		// A null or empty field list leaves the columns untouched.
		if (fields == null || fields.length < 1) {
			return;
		}

		List<AbstractReportColumn> columns = listTable.getColumns();
		List<AbstractReportColumn> rebuildColumns = new ArrayList<AbstractReportColumn>();

		for (int i = 0; i < fields.length; i++) {

			String field = fields[i].trim();
			for (AbstractReportColumn column : columns) {
				// Each trimmed name is matched case-insensitively against the column captions in
				// the current locale; the first match is taken, and the result follows the order
				// of fields.
				if (column.getCaption().getLocaleValue().equalsIgnoreCase(field)) {
					rebuildColumns.add(column);
					break;
				}
			}
		}
		// Columns are replaced only if something matched; then every column not named is dropped,
		// and unmatched names are ignored.
		if (rebuildColumns.isEmpty() == false) {
			columns.clear();
			columns.addAll(rebuildColumns);
		}
	}
	

	/**
	 * 汇率转换
	 *
	 * @param dataSet
	 * @param currencies
	 * @param reportCurrency
	 * @param rateTable
	 */
	public static DataSet exchangeRate(DataSet dataSet, DynamicObjectCollection currencies, DynamicObject reportCurrency,
			DynamicObject rateTable) {
		// 组装币别汇率中间表
		DataSet accountBalanceSet = QueryServiceHelper.queryDataSet("exchangeRate", "bd_exrate_tree", "orgcur,excval",
				null, "");
		Algo algo = Algo.create("exchangeRate");
		// The query supplies only the row meta (orgcur, excval) for the builder, so each appended
		// row must hold the currency id, then the rate.
		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(accountBalanceSet.getRowMeta());
		for (DynamicObject currency : currencies) {
			// Rates are looked up per currency toward the report currency in the given rate table
			// at the current time.
			Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"),
					reportCurrency.getLong("id"), rateTable.getLong("id"), Calendar.getInstance().getTime());
			// Without a returned rate, the factor stays 1 and amounts are left unconverted.
			BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
			boolean quoteType = false;
			if (exchangeRateByRules.get("exchangeRate") != null) {
				exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
			}
			if (exchangeRateByRules.get("quoteType") != null) {
				quoteType = Boolean.class.cast(exchangeRateByRules.get("quoteType"));
			}
			BigDecimal rate;
			// A true quote type inverts the rate; both branches round up to 10 decimals, e.g. 7.2
			// inverted gives 0.1388888889.
			if (quoteType) {
				rate = BigDecimal.ONE.divide(exchangeRate, 10, 0);
			} else {
				rate = exchangeRate.setScale(10, 0);
			}
			Object[] rowData = { currency.getLong("id"), rate };
			datasetBuilder.append(rowData);
		}

		DataSet rateDataSet = datasetBuilder.build();
		// The left join keeps every source row under its aliases; a row whose currency is not in
		// currencies gets a null excval.
		String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
		dataSet = dataSet.join(rateDataSet, JoinType.LEFT).on("currency", "orgcur").select(leftSelector, new String [] {"excval"}).finish();
		
		return dataSet;
	}

	public static DataSet exchangeRate(DataSet dataSet, DynamicObjectCollection currencies, DynamicObject reportCurrency,
			DynamicObject rateTable, Map<String, String> amountMappingMap) {
		dataSet = exchangeRate(dataSet, currencies, reportCurrency, rateTable);
		// Each entry adds a column named by the value that holds key * excval, so the source
		// amounts stay in the rows.
		for (Entry<String, String> entry : amountMappingMap.entrySet()) {
			dataSet = dataSet.addField(entry.getKey() + " * excval", entry.getValue());
		}
		return dataSet;
	}

	public static DataSet exchangeRateAndUnit(DataSet dataSet, DynamicObjectCollection currencies, DynamicObject reportCurrency,
			DynamicObject rateTable, String unit, Map<String, String> amountMappingMap) {
		// With no currencies, the data is returned without an excval column and without unit
		// division.
		if(EmptyUtil.isEmpty(currencies)) {
			return dataSet;
		}
		DataSet resultSet = exchangeRate(dataSet, currencies, reportCurrency, rateTable);
		
		for (Entry<String, String> entry : amountMappingMap.entrySet()) {
			// The amount is divided by the unit expression in place before the converted column is
			// added, so the new column carries both; e.g. 50000 with unit 10000 and excval 0.5
			// becomes 5 and 2.5.
			resultSet = resultSet.updateField(entry.getKey(), entry.getKey() + "/" +unit).addField( entry.getKey() + "*excval", entry.getValue());
		}
		return resultSet;
	}
}
