/*
 * Backs a modal dialog for confirming a bill draw. afterCreateNewData fills the draft number,
 * expiry date, draw date and accept date from the opener's custom parameters. When btnok is
 * clicked, the click handler checks those values, passes the draft number, draw date and accept
 * date back to the parent form, and closes the dialog. registerListener must attach this plugin to
 * btnok, or click never runs for it.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description 确认出票
 */
public class PayableConfirmBillEdit extends AbstractTmcBillEdit {

	public static final String BTNOK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		Button btnok = this.getView().getControl("btnok");
		btnok.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		//to提示 出票日期不能晚于票据到期日
		Date expireDate = (Date)getModel().getValue("draftbillexpiredate");

		Control source = (Control) evt.getSource();
		Map<String,Object> returnData = new HashMap<>();
		if (StringUtils.equals(BTNOK, source.getKey())) {
			Date date = (Date)getModel().getValue("drawdate");
			Date acceptDate = (Date)getModel().getValue("acceptdate");
			// Date.after is strict, so a draw date on the expiry day passes and one a day later is
			// rejected; if either date is empty the check is skipped.
			if(EmptyUtil.isNoEmpty(date) && EmptyUtil.isNoEmpty(expireDate) && date.after(expireDate)){
				getView().showTipNotification(ResManager.loadKDString("出票日期不能晚于票据到期日。", "PayableConfirmBillEdit_0",
						"tmc-cdm-formplugin",  new Object[0]));
				return;
			}
			// Usually prefilled from the draw date, so this fires only when both were missing or
			// the user cleared the field.
			if(EmptyUtil.isEmpty(acceptDate)){
				getView().showTipNotification(ResManager.loadKDString("请填写承兑日期!", "PayableConfirmBillEdit_1",
						"tmc-cdm-formplugin",  new Object[0]));
				return;
			}

			// The parent reads back exactly these three lowercase keys; the form closes only after
			// the data is handed back.
			returnData.put("draftbillno",getModel().getValue("draftbillno"));
			returnData.put("drawdate",getModel().getValue("drawdate"));
			returnData.put("acceptdate",getModel().getValue("acceptdate"));
			//返回数据到页面
			getView().returnDataToParent(returnData);
			getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		String draftBillNo = (String)customParams.get("draftBillNo");
		// Each parameter is turned to text and parsed with the pattern "yyyy-MM-dd HH:mm:ss"; a
		// missing key gives null rather than a parse attempt.
		Date issueDate =  customParams.get("issueDate")!=null?DateUtils.stringToDate(customParams.get("issueDate").toString(),"yyyy-MM-dd HH:mm:ss"):null;
		Date expireDate =  customParams.get("expireDate")!=null?DateUtils.stringToDate(customParams.get("expireDate").toString(),"yyyy-MM-dd HH:mm:ss"):null;
		Date acceptdate =  customParams.get("acceptdate")!=null?DateUtils.stringToDate(customParams.get("acceptdate").toString(),"yyyy-MM-dd HH:mm:ss"):null;


		this.getModel().setValue("draftbillno",draftBillNo);
		this.getModel().setValue("draftbillexpiredate", expireDate);
		this.getModel().setValue("drawdate", issueDate);
		if(EmptyUtil.isNoEmpty(acceptdate)){
			this.getModel().setValue("acceptdate", acceptdate);
		}else{
			// With no accept date supplied, it defaults to the draw date, which may itself be
			// null.
			this.getModel().setValue("acceptdate",issueDate);
		}
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BTNOK:

				break;
			default:
				break;
		}
	}
}
