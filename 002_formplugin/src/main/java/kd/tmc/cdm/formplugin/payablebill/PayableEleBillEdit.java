/*
 * Runs the confirm-draw flow (bar_drawbill) on the payable bill form and the follow-up steps after
 * bill operations. beforeItemClick checks bill and transaction status. Non-electronic bills run
 * drawbillsave at once; electronic bills first ask the user. confirmCallBack then either opens the
 * cdm_confirmdrawbill dialog or saves directly, depending on the ishavedraftbillno parameter and
 * whether a draft number is filled. closedCallBack writes the dialog's values into the model and
 * saves. BAR_DRAWBILL is the callback id for both the confirm box and the dialog close.
 * afterDoOperation auto-draws some submitted bills, refreshes after listed operations and chains
 * submiteleconfirm into submitele.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description： 应付票据编辑界面
 */
public class PayableEleBillEdit extends AbstractTmcBillEdit {

	private static final String BAR_DRAWBILL = "bar_drawbill";
	/**
	 * After any of these operations the form is refreshed, whether the operation succeeded or not.
	 */
	private static final String[] needUpdateOpKeyArr = {"submitele", "issureticket", "canceldrawbill", "audit", "unaudit"};

	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (BAR_DRAWBILL.equals(itemKey)) {
			String billStatus = (String) getModel().getValue("billstatus");
			String draftTranStatus = (String) getModel().getValue("draftbilltranstatus");
			// Only audited bills may be drawn.
			if (!billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
				getView().showTipNotification(ResManager.loadKDString("状态为已审核才能确认出票。", "PayableBillEdit_0",
						"tmc-cdm-formplugin", new Object[0]));
				return;
			}
			// An empty status or FAILING allows a (re)draw; any other transaction status blocks
			// it.
			if (StringUtils.isNotEmpty(draftTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftTranStatus)) {
				getView().showTipNotification(ResManager.loadKDString("只有票据交易状态为空或交易失败才可以确认出票",
						"PayableBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
				return;
			}
			DynamicObject draftBillType = (DynamicObject) getModel().getValue("draftbilltype");
			String billMedium = draftBillType.getString("billmedium");
			// The branch for billmedium "2" warns that the bill can be drawn online; every other
			// medium skips the prompt and saves at once.
			if ("2".equals(billMedium)) {
				getView().showConfirm(
						ResManager.loadKDString("电票可以在线出票，是否继续？", "PayableBillEdit_2", "tmc-cdm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener(BAR_DRAWBILL, this));
				// Cancels the item's default handling; the flow continues in confirmCallBack with
				// id BAR_DRAWBILL.
				evt.setCancel(true);
			} else {
				// Passes only the primary key and no ischekrepeat option, unlike callDrawBillSave,
				// which passes the in-memory entity.
				OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill",
						new Object[]{getModel().getDataEntity().getPkValue()}, OperateOption.create());
				if (operationResult.isSuccess()) {
					getView().showSuccessNotification(
							ResManager.loadKDString("确认出票成功。", "PayableBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
					getView().updateView();
				} else {
					getView().showErrorNotification(
							ResManager.loadKDString("确认出票失败。", "PayableBillEdit_4", "tmc-cdm-formplugin", new Object[0]));
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Acts only on a Yes answer; No leaves the bill untouched.
		if (StringUtils.equals(BAR_DRAWBILL, messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObject company = dataEntity.getDynamicObject("company");
			// 获取应用id
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			// 获取参数
			boolean isHaveDraftbillno = (boolean) TmcParameterHelper.getAppParameter(appId, company.getLong("id"), "ishavedraftbillno");
			// 弹出编辑界面，是否由用户填写票据号码
			if (!isHaveDraftbillno) {
				// The parameter is off, so the dialog opens only to fill a missing draft number.
				String draftbillno = dataEntity.getString("draftbillno");
				// 票据号码没有填写
				if (EmptyUtil.isEmpty(draftbillno)) {
					showDraftBIllnoView();
				} else {
					// 票据号码已填写，自动确认出票
					callDrawBillSave();
				}
			} else {
				// 弹出票据编辑界面
				showDraftBIllnoView();
			}
		} else if ("SUMITELEC_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			// The user accepted that draft numbers will be cleared, so the electronic submit
			// proceeds.
			getView().invokeOperation("submitele");
		}


	}

	/**
	 * Model issuedate is sent as issueDate, which the dialog shows as its draw date; the dialog
	 * returns it as drawdate.
	 */
	private void showDraftBIllnoView() {
		Date expireDate = (Date) getModel().getValue("draftbillexpiredate");
		String draftBillNo = (String) getModel().getValue("draftbillno");
		Date issueDate = (Date) getModel().getValue("issuedate");
		Date acceptdate = (Date) getModel().getValue("acceptdate");

		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("cdm_confirmdrawbill");
		formShowParameter.setCustomParam("expireDate", expireDate);
		formShowParameter.setCustomParam("draftBillNo", draftBillNo);
		formShowParameter.setCustomParam("issueDate", issueDate);
		formShowParameter.setCustomParam("acceptdate", acceptdate);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id reuses BAR_DRAWBILL so closedCallBack can recognise this dialog.
		CloseCallBack callBack = new CloseCallBack(this, BAR_DRAWBILL);
		formShowParameter.setCloseCallBack(callBack);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (StringUtils.equals(closedCallBackEvent.getActionId(), BAR_DRAWBILL)) {
			// The dialog returns data only on OK, so null means it was closed without confirming.
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			Map<String, Object> returnData = (HashMap) closedCallBackEvent.getReturnData();
			String draftBillNo = (String) returnData.get("draftbillno");
			Date drawDate = (Date) returnData.get("drawdate");
			Date acceptDate = (Date) returnData.get("acceptdate");

			getModel().setValue("draftbillno", draftBillNo);
			getModel().setValue("issuedate", drawDate);
			getModel().setValue("acceptdate", acceptDate);
			// Marked SUCCESS before saving so the saved entity carries the new status.
			getModel().setValue("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());

			callDrawBillSave();

		}
	}


	/**
	 * 确认出票
	 */
	private void callDrawBillSave() {
		DynamicObject dynamicObject = getModel().getDataEntity(true);
		OperateOption operateOption = OperateOption.create();
		// 针对重复检查
		operateOption.setVariableValue("ischekrepeat", "true");
		// Sends the current entity, with the dialog's values written in closedCallBack, rather
		// than reloading it by key.
		OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave",
				"cdm_payablebill", new DynamicObject[]{dynamicObject}, operateOption);
		if (operationResult.isSuccess()) {
			getView().showSuccessNotification(
					ResManager.loadKDString("确认出票成功。", "PayableBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
			getView().updateView();
		} else {
			getView().showErrorNotification(
					ResManager.loadKDString("确认出票失败。", "PayableBillEdit_4", "tmc-cdm-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult opResult = args.getOperationResult();
		// 提交成功后，满足条件时自动确认出票
		if ("submit".equals(operateKey) && opResult.isSuccess()) {
			DynamicObject data = getModel().getDataEntity(true);

			// 已生成过出票申请单（反写字段已有数据）、单据关联申请单（现金管理系统推送）、票据类型为本票的时候
			if (!EmptyUtil.isEmpty(data.getString("sourcebillid"))
					&& SourceEnum.CAS.getValue().equals(data.getString("source"))
					&& DraftHelper.isPromissory(data.getDynamicObject("draftbilltype"))) {
				// Set before the save so the stored bill is marked SUCCESS; unlike
				// callDrawBillSave, a success shows no notification.
				getModel().setValue("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
				DynamicObject dynamicObject = getModel().getDataEntity(true);
				OperationResult operationResult = TmcOperateServiceHelper.execOperate("drawbillsave",
						"cdm_payablebill", new DynamicObject[]{dynamicObject}, OperateOption.create());
				if (operationResult.isSuccess()) {
					getView().updateView();
				} else {
					getView().showErrorNotification(
							ResManager.loadKDString("确认出票失败。", "PayableBillEdit_4", "tmc-cdm-formplugin", new Object[0]));
				}
			}
		}

		// Runs after the auto-draw block, so a submit that is not in the list gets no refresh
		// here.
		if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
			getView().invokeOperation("refresh");
		}

		// A successful submiteleconfirm with at least one saved id leads on to submitele.
		if ("submiteleconfirm".equals(operateKey) && opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
			List<Object> ids = opResult.getSuccessPkIds();
			DynamicObject[] payBills = BusinessDataServiceHelper.load(ids.toArray(),
					MetadataServiceHelper.getDataEntityType("cdm_payablebill"));
			// If any loaded bill has draftbillno or basedraftbillno, the user is warned before
			// those numbers are cleared.
			boolean billNoIsNotNull = Arrays.stream(payBills)
					.anyMatch(payableBill -> !EmptyUtil.isEmpty(payableBill.getString("draftbillno"))
							|| !EmptyUtil.isEmpty(payableBill.getString("basedraftbillno")));
			if (billNoIsNotNull) {
				getView().showConfirm(ResManager.loadKDString("提交电票后，将清空已填写的票据号码，是否继续？",
						"PayableBillSubmitEleValidator_6", "tmc-cdm-business", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("SUMITELEC_CONFIRM", this));
			} else {
				// No draft numbers to lose, so submitele runs without asking.
				getView().invokeOperation("submitele");
			}
		}
	}

}
