/*
 * Fills each target bill produced by a draft split conversion, which divides one draft into an
 * equal part and a difference part. For each target bill, it reloads the source bill using the id
 * from the first converted source row. It then picks the source entry whose id matches the first
 * value of the SourceRowsGroupKey. The selected draft and its amounts go to the target header, and
 * "entrys" is rebuilt with that one draft. Two split rows built from TradeBillAmountHelper results
 * for the difference amount are appended to "subentrys" through setEntryValue, and the bill is
 * flagged as split-generated with a draft count of 2.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.group.SourceRowsGroupKey;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;

/**
 * 
 * @category  票据等分/差额拆分转单插件
 *
 */
public class TradeBillEqualDifferentConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * 日志记录工具
	 */
	private static final Log logger = LogFactory.getLog(TradeBillEqualDifferentConvertPlugin.class);

	/**
	 * Only delegates to the parent, so the source query gets no extra fields.
	 */
	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);

		// Target bills are looked up by the target entity name, and each ExtendedDataEntity
		// returned is one generated bill.
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = (DynamicObject) billDataEntity.getDataEntity();
			// ConvertSource源单暂存数据（中间数据），SourceRowsGroupKey分组键
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
			// 通过源单暂存数据可以获取到源单主键
			Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
			// 根据源单主键加载源单单据对象
			DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, this.getSrcMainType());
			logger.info("TradeBillEqualDifferentConvertPlugin is start" + sourceBill.getString("billno"));
			// 获取源单表头的交易类型
			String tradetype = sourceBill.getString("tradetype");
			// 给目标单据表头的相等差不同字段赋值为源单表头的交易类型
			targetBill.set("euqaldifferetype",tradetype);
			// 获取源单分录行
			DynamicObjectCollection sourceBillEntrys = sourceBill.getDynamicObjectCollection("entrys");
			
			// The group key records which source entry this target bill was grouped from; the cast
			// below assumes its first field value is a long entry id.
			Object sourceRowsGroupkey = billDataEntity.getValue("SourceRowsGroupKey");
			// 分组键的第一个字段值为源单分录行ID
			long sourceEntryId = (long)(((SourceRowsGroupKey)sourceRowsGroupkey).getFldValues()[0]);
			// 过滤出与分组键对应的源单分录行
			List<DynamicObject> sourceEntrys = sourceBillEntrys.stream().filter(e1 ->e1.getLong("id") == sourceEntryId).collect(Collectors.toList()); 
			// 取过滤结果的第一行
			DynamicObject sourceEntry = sourceEntrys.get(0);
			// 获取原票信息：源单分录行汇票及汇票金额
			DynamicObject draftbill = sourceEntry.getDynamicObject("draftbill");
			// draftAmount is the draft's full face amount and billAmount is the equal part, so
			// their difference is the split remainder; for example, a 100000 draft with billamt
			// 60000 gives subtractAmount 40000 for both helper calls.
			BigDecimal draftAmount = draftbill.getBigDecimal("amount");
			// 拆分相等票面金额
			BigDecimal billAmount = sourceEntry.getBigDecimal("billamt");
			// 源单分录的原票状态
			String oldelestatus = sourceEntry.getString("billoldelestatus");
			// draftbillstatus is used only in the log line below.
			String draftbillstatus = draftbill.getString("draftbillstatus");
			//设置表头的汇票总金额和拆分相等总金额
			targetBill.set("amount",draftAmount);
			// The header amount holds the whole draft amount, while equalamount holds only the
			// equal part.
			targetBill.set("equalamount",billAmount);
			
			// 表头完事开始处理表单分录
			// 获取目标分录行
			DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
			// 清空行
			entryList.clear();
			// 选中生成的汇票
			DynamicObject selectEntry = entryList.addNew();
			// 设置汇票数据
			selectEntry.set("draftbill", draftbill);
			// 设置选中票面金额
			selectEntry.set("billamt", draftAmount);
			// 设置源单分录的原票状态
			selectEntry.set("billoldelestatus", oldelestatus);
			// The original status written to the entry comes from the source trade type through
			// DraftHelper, not from the draft itself.
			String oldSupperBillStatus = DraftHelper.tradeTypeStatus(tradetype);
			logger.info("draftbillstatus is start" + draftbillstatus + ",oldSupperBillStatus :" + oldSupperBillStatus + "tradeType" + tradetype);
			// 按交易类型设置原票状态
			selectEntry.set("oldstatus", oldSupperBillStatus);
			// 拆分结果明细，需要将所选汇票拆成两部分，相等一部分，不等一部分
			BigDecimal subtractAmount = draftbill.getBigDecimal("amount").subtract(billAmount);
			// 获取目标拆分明细分录
			DynamicObjectCollection subentrysEntrys = targetBill.getDynamicObjectCollection("subentrys");
		//  组装拆分第一张汇票
			Map<String,Object> firstEntryResultMap = TradeBillAmountHelper.addFisrtSplitEntry(draftbill,subtractAmount);
			// 组装拆分分录
			setEntryValue(sourceEntry,subentrysEntrys,firstEntryResultMap);
		//  组装拆分第二张汇票
			Map<String,Object> secondEntryResultMap = TradeBillAmountHelper.addSecondSplitEntry(draftbill,subtractAmount);
			// 组装拆分分录
			setEntryValue(sourceEntry,subentrysEntrys,secondEntryResultMap);
			
			// The receipt/payment type is fixed to receivebill, and isgenbysplit marks the bill as
			// created by this split.
			targetBill.set("rptype","receivebill");
			targetBill.set("isgenbysplit",true);
			
			// 设置拆分数量为2
			targetBill.set("draftcount",2);
		}
	}

	/**
	 * 设置拆分汇票明细分录行
	 * @param sourceEntry
	 * @param subentrysEntrys
	 * @param firstEntryResultMap
	 */
	private void setEntryValue(DynamicObject sourceEntry, DynamicObjectCollection subentrysEntrys,
			Map<String, Object> firstEntryResultMap) {
		// The helper map must hold these five keys with these exact types; a missing key fails on
		// unboxing with NullPointerException, and a non-Long number fails with ClassCastException.
		long subbillendflag = (long)firstEntryResultMap.get("subbillendflag");
		long subbillstartflag = (long)firstEntryResultMap.get("subbillstartflag");
		long subbillquantity = (long)firstEntryResultMap.get("subbillquantity");
		String subbillsrange = (String)firstEntryResultMap.get("subbillsrange");
		BigDecimal subbillamount = (BigDecimal)firstEntryResultMap.get("subbillamount");
		// 获取选中汇票
		DynamicObject draftbill = sourceEntry.getDynamicObject("draftbill");
		// Each call appends one row, so the two calls produce the two split rows in call order.
		DynamicObject firstEntry = subentrysEntrys.addNew();
		firstEntry.set("e_draftbill", draftbill);
		// Every split row starts as "registered", whatever the source draft's status is.
		firstEntry.set("e_subdraftbillstatus", "registered");
		// e_billamt takes the draft's supperbillamount, while the part's own amount goes to
		// e_subbillamount.
		firstEntry.set("e_billamt", draftbill.getBigDecimal("supperbillamount"));// 设置选中票面金额
		// 原票状态取源单分录的原票状态
		firstEntry.set("e_oldstatus",sourceEntry.getString("oldstatus"));
		// oldstatus and transtatus are read from the source entry, so both split rows share the
		// same values.
		firstEntry.set("e_transtatus",sourceEntry.getString("transtatus"));
		
		// The sub-bill range fields are copied exactly as the helper computed them for this part.
		firstEntry.set("e_subbillendflag",subbillendflag);
		firstEntry.set("e_subbillstartflag",subbillstartflag);
		firstEntry.set("e_subbillquantity",subbillquantity);
		firstEntry.set("e_subbillsrange",subbillsrange);
		firstEntry.set("e_subbillamount",subbillamount);
		
	}

	
}
