/*
 * Reworks the bills produced by a draft reject-refund conversion after field mapping. Each target
 * entry gets the draft log ID from the matching source entry. Entries whose log was split, or
 * whose log has a child log still processing, are replaced by entries for the resulting
 * sub-drafts. The drafts of all target entries are loaded once, shared across every target bill,
 * and saved after all bills are handled. Each header is then pointed at the source trade bill and
 * its amounts are recalculated.
 */
package kd.tmc.cdm.business.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @category  票据拒付退票转单插件
 */
public class TradeBillRejectRefundConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);

		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		// Draft IDs are gathered from the entries of all target bills so the drafts load in a
		// single call. Each entry must carry a draftbill, because its primary key is read
		// directly.
		Object[] idArr = Arrays.stream(billDataEntitys)
						       .map(o-> o.getDataEntity().getDynamicObjectCollection("entrys"))
						       .flatMap(Collection::stream)
						       .map(o-> o.getDynamicObject("draftbill").getPkValue())
						       .toArray();
		// Keyed by primary key so the entry loop can look up each entry's full draft; the same
		// records are saved at the end of the method.
		Map<Object, DynamicObject> draftIdToDraftMap = Arrays.stream(TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
														     .collect(Collectors.toMap(DataEntityBase::getPkValue, o-> o)); 
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			
			DynamicObject targetBill = (DynamicObject) billDataEntity.getDataEntity();
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			// Only the first conversion source row is used to find the source bill, which is then
			// reloaded with its entries.
			Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
			DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, this.getSrcMainType());
			
			DynamicObjectCollection sourceEntryList = sourceBill.getDynamicObjectCollection("entrys");
			// Collectors.toMap throws if one draft appears in two source entries, so each draft
			// may occur only once per source bill.
			Map<Long, Long> draftIdAndBillLogIdMap = sourceEntryList.stream().collect(Collectors.toMap(o->o.getDynamicObject("draftbill").getLong("id"), o->o.getLong("billlogid")));
			
			String source = targetBill.getString("source");
			long sourceBillId = targetBill.getLong("sourcebillid");
			
			String rpType = "";  
			DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
			// 分录关联的票据流水ID
			Set<Long> supperBillLogSet = new HashSet<>(8);
			for (DynamicObject entry : entryList) {
				entry.set("transtatus", null);
				DynamicObject draftBill = entry.getDynamicObject("draftbill"); 
				Long billLogId = draftIdAndBillLogIdMap.get(draftBill.getLong("id"));  // 按汇票ID取源单分录的流水ID
				// An entry whose draft has no matching source entry keeps its mapped billlogid and
				// is left out of the split check below.
				if (EmptyUtil.isNoEmpty(billLogId)) {
					entry.set("billlogid", billLogId);
					supperBillLogSet.add(billLogId);
				}
				draftBill = draftIdToDraftMap.get(draftBill.getPkValue());
				// rpType is overwritten on each pass, so the header gets the rptype of the last
				// entry's draft, or an empty string when there are no entries.
				rpType =  draftBill.getString("rptype");  
		    }
		
			if (EmptyUtil.isNoEmpty(supperBillLogSet)) {
				QFilter idQf = new QFilter("id", "in", supperBillLogSet);
				DynamicObject[] draftLogAllArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
																 "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
																 new QFilter[] {idQf});
				Set<Long> notLogIdSet = new HashSet<>(8);
				Set<Long> logIdSet = new HashSet<Long>(8);
				Set<Long> replacedLogIdSet = new HashSet<>(8);
				// Example: log 10 is split, and log 11 is unsplit with child log 20 in PROCESS
				// status. This gives notLogIdSet {10} and logIdSet {20}, while the entries on logs
				// 10 and 11 are marked for replacement.
				for (DynamicObject draftLog: draftLogAllArr) {
					Boolean isSplit =  draftLog.getBoolean("issplit");
					Long newChildLogId = draftLog.getLong("newchildlogid");
					String bizStatus = draftLog.getString("bizstatus");
					if ( isSplit ) { // 流水已被拆分
						notLogIdSet.add(draftLog.getLong("id"));
						replacedLogIdSet.add(draftLog.getLong("id"));
					} else if (!isSplit && EmptyUtil.isNoEmpty(newChildLogId) && newChildLogId > 0
								&& StringUtils.equals(bizStatus, LogBizStatusEnum.PROCESS.getValue())) { // 未拆分但存在处理中的子流水
						logIdSet.add(newChildLogId);
						replacedLogIdSet.add(draftLog.getLong("id"));
					}
				}
				
				// The split logs and the processing child logs are reloaded together; their
				// splitedsubbillid values name the sub-drafts that replace the old entries.
				notLogIdSet.addAll(logIdSet);
				QFilter idQFilter = new QFilter("id", "in", notLogIdSet);
				DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log",
																 "id,issplit,bizstatus,deleteflag,draftid,splitedsubbillid,newchildlogid",
																 new QFilter[] {idQFilter});
				// If none of these logs load, no entry is removed or added.
				if (EmptyUtil.isNoEmpty(draftLogArr)) {	
					// 流水ID与流水对象的映射
					Map<Long, DynamicObject> logIdAndDyMap = Arrays.stream(draftLogArr)
								                                   .collect(Collectors.toMap(e1->e1.getLong("id"), e1->e1));
						
					Set<Long> logIdSet2 = logIdAndDyMap.keySet();
					// 以拆分后的子票替换原分录
					entryList.removeIf(o->replacedLogIdSet.contains(o.getLong("billlogid")));
					Set<Long> splitedSubBillIdSet = Arrays.stream(draftLogArr).map(x->x.getLong("splitedsubbillid")).collect(Collectors.toSet());
					if (EmptyUtil.isNoEmpty(splitedSubBillIdSet)) {
						DynamicObject[] subDrafts = TmcDataServiceHelper.load(splitedSubBillIdSet.toArray(),
																	           EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
						// Each new entry carries only the sub-draft and its amount as billamt.
						for ( DynamicObject subDraft : subDrafts) {
							DynamicObject newSelectEntry = entryList.addNew();
							newSelectEntry.set("draftbill", subDraft);
							newSelectEntry.set("billamt", subDraft.getBigDecimal("amount"));
						}
					}
				}
			}

			// The header fields are set after the entries are reworked, overriding whatever field
			// mapping produced for them.
			targetBill.set("rptype",rpType);
			targetBill.set("source","drafttradebill");
			targetBill.set("sourcebillid",sourceBill.getPkValue());
			targetBill.set("sourcebilltype","cdm_drafttradebill");
							
			// This runs after the entries are replaced, so the totals use the sub-draft amounts.
			TradeBillAmountHelper.calcTradeBillAmount(targetBill);
		}
		
		// Only the drafts loaded at the start are saved, not the sub-drafts added during the loop.
		TmcDataServiceHelper.save(draftIdToDraftMap.values().toArray(new DynamicObject[0]));
	}
	
}
