/*
 * Completes target trade bills after field mapping and releases the locks on their drafts. Before
 * the per-bill loop, it gathers the draft ids from every target entry of every bill and loads
 * those drafts once as cdm_draftbillf7, keyed by primary key. Per bill, it reloads the source bill
 * to copy rptype and each draft's isneedsplit flag, then clears transtatus on each entry. It also
 * clears the lock fields and isendorsepay on the loaded drafts, unless the source is CAS with a
 * positive sourcebillid. All loaded drafts are saved in one call after every bill is handled.
 */
package kd.tmc.cdm.business.convert;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 
 * @category  票据交易单转单插件
 */
public class TradeBillReapayConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);

		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		Object[] idArr = Arrays.stream(billDataEntitys)
						       .map(o-> o.getDataEntity().getDynamicObjectCollection("entrys"))
						       .flatMap(Collection::stream)
						       .map(o-> o.getDynamicObject("draftbill").getPkValue())
						       .toArray();
		// The loop below edits these loaded objects, not the draft references held by the entries,
		// and this map is what gets saved at the end.
		Map<Object, DynamicObject> draftIdToDraftMap = Arrays.stream(TmcDataServiceHelper.load(idArr, EntityMetadataCache.getDataEntityType("cdm_draftbillf7")))
														     .collect(Collectors.toMap(DataEntityBase::getPkValue, o-> o)); 
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			
			DynamicObject targetBill = (DynamicObject) billDataEntity.getDataEntity();
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
			DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, this.getSrcMainType());
			
			DynamicObjectCollection sourceEntryList=  sourceBill.getDynamicObjectCollection ("entrys");
			// Keyed by draft id, so if two source entries carry the same draft, the later entry's
			// flag wins.
			Map<Long, Boolean> isneedsplitMap = new HashMap<>();
			for ( DynamicObject entry: sourceEntryList) {
				isneedsplitMap.put(entry.getDynamicObject("draftbill").getLong("id"), entry.getBoolean("isneedsplit"));
			}
			
			// source and sourcebillid are read from the target bill and decide below whether its
			// drafts stay locked.
			String source = targetBill.getString("source");
			long sourceBillId = targetBill.getLong("sourcebillid");
			
			targetBill.set("rptype", sourceBill.getString("rptype"));   // 设置收付类型
			
			DynamicObjectCollection entryList = targetBill.getDynamicObjectCollection("entrys");
			for (DynamicObject entry : entryList) {
				entry.set("transtatus", null);
				DynamicObject draftBill = entry.getDynamicObject("draftbill"); 
				draftBill = draftIdToDraftMap.get(draftBill.getPkValue());
				// If a draft is not on the source bill, the map lookup gives null and isneedsplit
				// is set to null.
				entry.set("isneedsplit", isneedsplitMap.get(draftBill.getLong("id")));
				// 来源为CAS且有来源单据时不解除汇票锁定
				if (SourceEnum.CAS.getValue().equals(source) && sourceBillId > 0) {
					continue;
				}
				// Clearing is done on the shared loaded draft, so it takes effect only through the
				// save after the loop.
				draftBill.set("locksourcebillid", null);
				draftBill.set("locksourcebilltype", null);
				draftBill.set("isendorsepay", "0"); 
		    }
			
			// Amounts are recalculated after the entries have been adjusted, so they use the
			// updated rows.
			TradeBillAmountHelper.calcTradeBillAmount(targetBill);
		}
		
		// A single save covers the drafts of all bills, including CAS-sourced ones whose lock
		// fields were left unchanged.
		TmcDataServiceHelper.save(draftIdToDraftMap.values().toArray(new DynamicObject[0]));
		
		
	}
	
}
