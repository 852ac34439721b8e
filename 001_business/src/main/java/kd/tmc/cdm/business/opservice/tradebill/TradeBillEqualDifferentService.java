/*
 * Finds trade bills with at least one entry that has isneedsplit set and transtatus "success", and
 * runs pushsplitbilltrade on cdm_drafttradebill for all of them in one call. Bills without entries
 * are skipped. Failures and exceptions from the push are only logged, so they never fail the
 * operation that runs this service.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Desc 等额差异类型的交易单，拉取到拆单
 */
public class TradeBillEqualDifferentService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TradeBillEqualDifferentService.class);
    
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("isneedsplit");
        selector.add("transtatus");
        selector.add("draftbill");
        selector.add("billamt");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("tradetype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	LOGGER.info("TradeBillEqualDifferentService is start");
		// A bill is added once for each qualifying entry, and the set collapses those repeated
		// adds of the same object.
		Set<DynamicObject> needSplitTradeBIllList = new HashSet<>();
    	for (DynamicObject tradebill : dataEntities) {
    	    //过滤出来需要拉单
			DynamicObjectCollection entrys = tradebill.getDynamicObjectCollection("entrys");
			if(CollectionUtils.isEmpty(entrys))
			{
				LOGGER.info("entrys is null");
				continue;
			}
			for(DynamicObject entry : entrys)
			{
				boolean isgenbysplit = entry.getBoolean("isneedsplit");
				String  transtatus =  entry.getString("transtatus");
				// Both conditions must hold on the same entry; isneedsplit alone is not enough.
				if(isgenbysplit && "success".equals(transtatus))
				{
					needSplitTradeBIllList.add(tradebill);
				}
			}
		}
    	if(EmptyUtil.isNoEmpty(needSplitTradeBIllList)) 
    	{
    		LOGGER.info("needSplitTradeBIllList size is:"+needSplitTradeBIllList.size());
    		try 
    		{
    			// 拉取到拆单
    			OperateOption create = OperateOption.create();
    			OperationResult operationResult = TmcOperateServiceHelper.execOperate("pushsplitbilltrade",
													    			  "cdm_drafttradebill",
													    			  needSplitTradeBIllList.toArray(new DynamicObject[0]),
													    			  create);
    			// A null result is neither logged as success nor as failure.
    			if(EmptyUtil.isNoEmpty(operationResult)) 
    			{
    				boolean success = operationResult.isSuccess();
    				if(success) 
    				{
    					LOGGER.info("push equaldifferent sucess");
    				}
    				else 
    				{
    					LOGGER.info("push equaldifferent fail");
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			// The exception is logged and swallowed, so the bills stay unchanged and
    			// processing continues.
    			LOGGER.error("equaldifferent has error:",e);
    		}
    	}
    	else 
		{
			LOGGER.info("needSplitTradeBIllList  is empty");
		}
    }

}
