/*
 * Supplies a Qing analysis data source for a bill trade report: getMeta describes the columns and
 * getData returns the rows. Both take their column list from getColumnItems, which picks one of
 * two column sets by the form's filter_datatype value. That keeps the field metadata, the
 * key-to-position index and every row array in one order. getData gathers the form's filter values
 * into a map and passes it, with the selected organization ids, to BillTradeQueryHelper.query. It
 * then copies each dataset row into an array by column key, and the filter string the framework
 * hands over is kept in the page cache.
 */
package kd.tmc.cdm.report.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The framework calls getMeta for column definitions, getData for rows, and the filter getter and
 * setter to keep the filter string between calls.
 */
public class BillTradeQueryQingAnlsPlugin extends AbstractFormPlugin implements IQingDataProvider{
	
	/**
	 * Records the paging arguments received by getData.
	 */
	private static Log log = LogFactory.getLog(BillTradeQueryQingAnlsPlugin.class); 
	
    /**
     * Each entry is {field key, localized caption, Qing field type number, hidden flag}.
     * createField and createDataIndex read these slots by position, so the layout must not change.
     * A column's place in this list is its index in every row array. Type "A" yields 24 entries
     * and any other type yields 12.
     */
    protected List<Object[]> getColumnItems(){
    	String dataType = this.getModel().getValue("filter_datatype").toString();
    	// Used as the hidden flag of every column, so no column is hidden.
    	boolean isFalse = false;
    	List<Object[]> field = new LinkedList<>();
    	// The match ignores case, so "a" also selects this set; any other value selects the
    	// shorter set in the else branch.
    	if (dataType.equalsIgnoreCase("A")){
    		field.add(new Object[]{"companyname",ResManager.loadKDString("资金组织", "BillTradeQueryQingAnlsPlugin0","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//0
        	field.add(new Object[]{"billtype",ResManager.loadKDString("票据类型", "BillTradeQueryQingAnlsPlugin1","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//1
        	field.add(new Object[]{"currencyname",ResManager.loadKDString("原币币别", "BillTradeQueryQingAnlsPlugin2","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//2
        	field.add(new Object[]{"reportcurrencyname",ResManager.loadKDString("报告币币别", "BillTradeQueryQingAnlsPlugin3","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//3
        	field.add(new Object[]{"originalamount",ResManager.loadKDString("期初-原币", "BillTradeQueryQingAnlsPlugin4","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//4
        	field.add(new Object[]{"reportamount",ResManager.loadKDString("期初-报告币", "BillTradeQueryQingAnlsPlugin5","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//5
        	field.add(new Object[]{"oriamountrecbill",ResManager.loadKDString("收票-原币", "BillTradeQueryQingAnlsPlugin6","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//6
        	field.add(new Object[]{"repamountrecbill",ResManager.loadKDString("收票-报告币", "BillTradeQueryQingAnlsPlugin7","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//7
        	field.add(new Object[]{"oriamountendorse",ResManager.loadKDString("背书-原币", "BillTradeQueryQingAnlsPlugin8","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//8
        	field.add(new Object[]{"repamountendorse",ResManager.loadKDString("背书-报告币", "BillTradeQueryQingAnlsPlugin9","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//9
        	field.add(new Object[]{"oriamountdiscount",ResManager.loadKDString("贴现-原币", "BillTradeQueryQingAnlsPlugin10","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//10
        	field.add(new Object[]{"repamountdiscount",ResManager.loadKDString("贴现-报告币", "BillTradeQueryQingAnlsPlugin11","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//11
        	field.add(new Object[]{"oriamountcollect",ResManager.loadKDString("托收-原币", "BillTradeQueryQingAnlsPlugin12","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//12
        	field.add(new Object[]{"repamountcollect",ResManager.loadKDString("托收-报告币", "BillTradeQueryQingAnlsPlugin13","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//13
          
        	// The trailing numbers follow the resource key suffixes, not list positions; this
        	// entry sits at position 14 because keys 14 to 17 belong only to the other set.
        	field.add(new Object[]{"oriamountenddate",ResManager.loadKDString("期末-原币", "BillTradeQueryQingAnlsPlugin18","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//18
        	field.add(new Object[]{"repamountenddate",ResManager.loadKDString("期末-报告币", "BillTradeQueryQingAnlsPlugin19","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//19
        	field.add(new Object[]{"oriamountpledge",ResManager.loadKDString("质押-原币", "BillTradeQueryQingAnlsPlugin20","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//20
        	field.add(new Object[]{"repamountpledge",ResManager.loadKDString("质押-报告币", "BillTradeQueryQingAnlsPlugin21","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//21
        	field.add(new Object[]{"oriamountrlspledge",ResManager.loadKDString("质押解除-原币", "BillTradeQueryQingAnlsPlugin22","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//22
        	field.add(new Object[]{"repamountrlspledge",ResManager.loadKDString("质押解除-报告币", "BillTradeQueryQingAnlsPlugin23","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//23
  
        	field.add(new Object[]{"oriamountenterpool",ResManager.loadKDString("票据入池-原币", "BillTradeQueryQingAnlsPlugin24","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//24
        	field.add(new Object[]{"repamountenterpool",ResManager.loadKDString("票据入池-报告币", "BillTradeQueryQingAnlsPlugin25","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//25
        	field.add(new Object[]{"oriamountoutpool",ResManager.loadKDString("票据出池-原币", "BillTradeQueryQingAnlsPlugin26","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//26
        	field.add(new Object[]{"repamountoutpool",ResManager.loadKDString("票据出池-报告币", "BillTradeQueryQingAnlsPlugin27","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//27
    	}else{
        	// This set shares the first six columns with the other one, then adds billing and
        	// payoff amounts and the closing balance.
        	field.add(new Object[]{"companyname",ResManager.loadKDString("资金组织", "BillTradeQueryQingAnlsPlugin0","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//0
        	field.add(new Object[]{"billtype",ResManager.loadKDString("票据类型", "BillTradeQueryQingAnlsPlugin1","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//1
        	field.add(new Object[]{"currencyname",ResManager.loadKDString("原币币别", "BillTradeQueryQingAnlsPlugin2","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//2
        	field.add(new Object[]{"reportcurrencyname",ResManager.loadKDString("报告币币别", "BillTradeQueryQingAnlsPlugin3","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//3
        	field.add(new Object[]{"originalamount",ResManager.loadKDString("期初-原币", "BillTradeQueryQingAnlsPlugin4","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//4
        	field.add(new Object[]{"reportamount",ResManager.loadKDString("期初-报告币", "BillTradeQueryQingAnlsPlugin5","tmc-cdm-report"), QingFieldType.String.toNumber(),isFalse});//5
        	// Sits at position 6 of this list, although its trailing number is 14.
        	field.add(new Object[]{"oriamountbilling",ResManager.loadKDString("开票-原币", "BillTradeQueryQingAnlsPlugin14","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//14
        	field.add(new Object[]{"repamountbilling",ResManager.loadKDString("开票-报告币", "BillTradeQueryQingAnlsPlugin15","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//15
        	field.add(new Object[]{"oriamountpayoff",ResManager.loadKDString("解付-原币", "BillTradeQueryQingAnlsPlugin16","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//16
        	field.add(new Object[]{"repamountpayoff",ResManager.loadKDString("解付-报告币", "BillTradeQueryQingAnlsPlugin17","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//17
        	field.add(new Object[]{"oriamountenddate",ResManager.loadKDString("期末-原币", "BillTradeQueryQingAnlsPlugin18","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//18
        	field.add(new Object[]{"repamountenddate",ResManager.loadKDString("期末-报告币", "BillTradeQueryQingAnlsPlugin19","tmc-cdm-report"), QingFieldType.Number.toNumber(),isFalse});//19
    	}
    	return field;
    }
	
    /**
     * Ignores qingPageId and limit. All matching rows are returned in one response built for the
     * first page request.
     */
    public QingData getData(String qingPageId, int startRow, int limit){
    	log.info("startRow = ",startRow);
    	log.info("limit = "+limit);
    	
    	// Any page after the first gets null, so rows are never split across calls whatever limit
    	// is passed.
    	if(startRow > 1){
    		return null;
    	}
    	QingData qingData = new QingData();
    	// Built from the same getColumnItems call order as the rows below, so key positions match
    	// as long as filter_datatype stays unchanged between the two calls.
    	qingData.setDataindex(createDataIndex());
    	
    	List<Object[]> data = new LinkedList<Object[]>();
    	
    	//放入过滤参数
    	Map<String, Object> filterParam = new HashMap<String, Object>();
    	// 其他过滤类型
    	this.initOtherQueryParam(filterParam);
    	// Each value is passed as read from the form, or as null when EmptyUtil reports it empty,
    	// so the helper sees null rather than an empty value.
    	filterParam.put("filter_datatype", EmptyUtil.isNoEmpty(getModel().getValue("filter_datatype")) ? getModel().getValue("filter_datatype") : null);
    	filterParam.put("filter_billtype", EmptyUtil.isNoEmpty(getModel().getValue("filter_billtype")) ? getModel().getValue("filter_billtype") : null);
    	filterParam.put("filter_rangequeryway", EmptyUtil.isNoEmpty(getModel().getValue("filter_rangequeryway")) ? getModel().getValue("filter_rangequeryway") : null);
    	filterParam.put("filter_startdate", EmptyUtil.isNoEmpty(getModel().getValue("filter_startdate")) ? getModel().getValue("filter_startdate") : null);
    	filterParam.put("filter_enddate", EmptyUtil.isNoEmpty(getModel().getValue("filter_enddate")) ? getModel().getValue("filter_enddate") : null);
    	filterParam.put("filter_startperiod", EmptyUtil.isNoEmpty(getModel().getValue("filter_startperiod")) ? getModel().getValue("filter_startperiod") : null);
    	filterParam.put("filter_endperiod", EmptyUtil.isNoEmpty(getModel().getValue("filter_endperiod")) ? getModel().getValue("filter_endperiod") : null);
    	filterParam.put("filter_exratetable", EmptyUtil.isNoEmpty(getModel().getValue("filter_exratetable")) ? getModel().getValue("filter_exratetable") : null);
    	// The helper receives the form's filter_reportcurrency value under the key
    	// filter_statcurrency.
    	filterParam.put("filter_statcurrency", EmptyUtil.isNoEmpty(getModel().getValue("filter_reportcurrency")) ? getModel().getValue("filter_reportcurrency") : null);
    	filterParam.put("filter_currencyunit", EmptyUtil.isNoEmpty(getModel().getValue("filter_currencyunit")) ? getModel().getValue("filter_currencyunit") : null);
    	
    	// Relies on filter_company having been put into the map by initOtherQueryParam above, so
    	// that call must come first.
    	DataSet ds = getDataSet(filterParam);
    	if(!EmptyUtil.isEmpty(ds)) {
    		// The dataset's own field names decide which columns can be filled; a column the query
    		// does not return stays null in every row.
    		String[] s = ds.getRowMeta().getFieldNames();
    		List<String> li = Arrays.asList(s);
    		for (Iterator<Row> it = ds.iterator();it.hasNext();) {
    			Row rs = it.next();
    			// The column list is rebuilt for each row and reads filter_datatype again each
    			// time; its order is the one createDataIndex used.
    			List<Object[]> col = getColumnItems();
    			Object[] row = new Object[col.size()];
    			for(int index=0; index<col.size(); index++) {
    				Object[]  column = col.get(index);
    				//获取输出列名称标识
    				String filed = (String)column[0];

    				// For example, in type "A" a dataset without oriamountpledge leaves row[16]
    				// null while the other slots are filled.
    				if(li.contains(filed)) {
    					Object value = rs.get(filed);
    					
						row[index] = value;
    	    			
    				}
    			}
    			data.add(row);
    		}
    	}
    	// When the dataset is empty, rows are set to an empty list, not null.
    	qingData.setRows(data);
    	
    	return qingData;
    	
    }
    
    /**
     * Reads filter_company back as a list of Long ids. It must already be in the map, and the
     * helper receives it both inside the map and as a separate argument.
     */
    protected DataSet getDataSet(Map<String, Object> paramMap) {
	    List<Long> orgIds = (List<Long>)paramMap.get("filter_company");
	    return BillTradeQueryHelper.query(paramMap, orgIds);
    }
    
	 /**
	  * Maps each column key to its position. For example, in type "A" companyname maps to 0 and
	  * oriamountenddate to 14, while in the other set oriamountbilling maps to 6. A capacity of 30
	  * holds the 24 keys of the larger set.
	  */
	 protected Map<String, Integer> createDataIndex() {
		 List<Object[]> list = getColumnItems();
         Map<String, Integer> index = new HashMap(30);
         for (int k=0; k<list.size(); k++) {
        	 Object[]  column = list.get(k);
             index.put((String)column[0], Integer.valueOf(k));
         }
         return index;
     }
 
     /**
      * qingPageId is not used; the metadata depends only on the current form values.
      */
     public QingMeta getMeta(String qingPageId) {
         QingMeta qingMeta = createColumnItems();

         return qingMeta;
     }
 
     private QingMeta createColumnItems() {
         QingMeta qingMeta = new QingMeta();
         // Registers the entry entity first, so the fields added below can name it through
         // getEntityName.
         qingMeta.addEntryEntity(createEntityMetas());
      
         for (Object[] column : getColumnItems()) {
             // Slot 2 is unboxed as Integer and slot 3 as Boolean, so entries in getColumnItems
             // must keep those types or this cast throws.
             qingMeta.addColumn(createField((String)column[0], (String)column[1], ((Integer)column[2]).intValue(), ((Boolean)column[3]).booleanValue()));
         }
 
         return qingMeta;
     }
 
     /**
      * The key is the form's entity name, the same value createField stamps on each field, which
      * is what links the columns to this entity.
      */
     protected EntryEntity createEntityMetas() {
         EntryEntity entity = new EntryEntity();
         entity.setKey(getEntityName());
         // Localized caption of the entity shown in the analysis.
         entity.setName(new LocaleString(ResManager.loadKDString("票据交易报表（轻分析）", "BillTradeQueryQingAnlsPlugin28","tmc-cdm-report")));
         entity.setPkFieldName(getFieldPK());
         return entity;
     }
 
     protected String getEntityName() {
         return getModel().getDataEntityType().getName();
     }
 
     /**
      * Builds one column definition from a single getColumnItems entry; the caption becomes a
      * LocaleString.
      */
     private Field createField(String key, String name, int fieldType, boolean hide) {
         Field field = new Field();
         field.setEntity(getEntityName());
         field.setKey(key);
         field.setName(new LocaleString(name));
         field.setFieldType(fieldType);
         field.setHide(hide);
         return field;
     }

     /**
      * Names "id" as the primary key field of the entity.
      */
     protected String getFieldPK() {
         return "id";
     }
 
     /**
      * Reads the filter string stored by setFilterParameter; both use the page cache key
      * "qFilter", so it lasts only as long as that page cache.
      */
     public String getFilterParameter() {
         return (String)getPageCache().get("qFilter");
     }
 
     public void setFilterParameter(String filterParameter) {
         getPageCache().put("qFilter", filterParameter);
     }
     
     /**
      * Adds three list-valued filters to the map: filter_company, filter_currency and
      * filter_billtypebase.
      */
     protected void initOtherQueryParam(Map<String, Object> paramMap) {

    	 //获取用户所选择的组织
 	   	Object filter_company = this.getModel().getValue("filter_company");
 	   	// With no organization selected, falls back to the collection from
 	   	// BillTradeQueryHelper.beforeBindData, so filter_company is always put, even when nothing
 	   	// is picked.
 	   	if(filter_company!=null && filter_company!="" && ((DynamicObjectCollection)filter_company).size()>0){
 	   		DynamicObjectCollection companys = (DynamicObjectCollection)filter_company;
 	   		paramMap.put("filter_company", OrgHelper.getMulDOIdList(companys));
 	   	}else{
 	   		DynamicObjectCollection companys = BillTradeQueryHelper.beforeBindData();
 	   		paramMap.put("filter_company", OrgHelper.getIdList(companys));
 	   	}
 
 	   	//用户所选择的币种,非必录
 	   	Object filter_currency = this.getModel().getValue("filter_currency");
 	   	// The currency filter is optional; with nothing selected it is put as null rather than
 	   	// left out.
 	   	if(filter_currency!=null && filter_currency!="" && ((DynamicObjectCollection)filter_currency).size()>0){
 	   		DynamicObjectCollection bankAccs = (DynamicObjectCollection)filter_currency;
 	   		paramMap.put("filter_currency", getIdList(bankAccs));
 	   	}else{
 	   		paramMap.put("filter_currency", null);
 	   	}
 	   	//用户所选择的票据类型,非必录
 	   	Object filter_billtypebase = this.getModel().getValue("filter_billtypebase");
 	   	// The bill type filter follows the same rule: the selected base data objects, or null when
 	   	// nothing is chosen.
 	   	if(filter_billtypebase!=null && filter_billtypebase!="" && ((DynamicObjectCollection)filter_billtypebase).size()>0){
 	   		DynamicObjectCollection bankAccs = (DynamicObjectCollection)filter_billtypebase;
 	   		paramMap.put("filter_billtypebase", getIdList(bankAccs));
 	   	}else{
 	   		paramMap.put("filter_billtypebase", null);
 	   	}
     }
     
     /**
      * Each element of a multi-select value holds the picked base data object under "fbasedataid".
      * The result keeps the input's order and size, and an empty input gives an empty collection.
      */
     private DynamicObjectCollection getIdList(DynamicObjectCollection coll){
    	 DynamicObjectCollection idList = new DynamicObjectCollection();
 		for(int i=0;i<coll.size();i++){
 			//获取基础资料对象并放入集合
 			idList.add(coll.get(i).getDynamicObject("fbasedataid"));
 		}
 		return idList;
 	}

}
