/*
 * Drives the edit form for an electronic draft bill: it fills display labels from the model, gates
 * the cancel operation by note, circulation or ticket status, and opens follow-up forms after
 * operations. Before data binding it renders the amount both as Chinese capitals and as one digit
 * per place-value label, then shows a status text. After an operation, the two reject keys open a
 * modal reject dialog whose close callback id equals the operation key. closedCallBack reads that
 * id and either runs the receive operation online or records an offline rejection locally. Any
 * other operation key may open a status-change bill, a filtered list of change records or a
 * back-info dialog.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.ViewElectContractService;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.AmountUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class EleDraftBillHandleEdit extends AbstractTmcBillEdit {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Labels are filled here, before binding, so the first render already shows the formatted
		// amount and status.
		this.buildMainInfo();
	}

	private void buildMainInfo(){
		IDataModel model = this.getModel();
		BigDecimal amount = (BigDecimal) model.getValue("amount");
		// The capitalized amount label is set before the currency check, so it is filled even when
		// no currency is chosen.
		String amountCN = AmountUtil.number2CNMontrayUnit(amount);
		Label label = (Label)this.getView().getControl("labelamount");
		label.setText(amountCN);
		//初始化币别
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// Without a currency, the currency text, digit labels and status labels are all left
		// unset.
		if(currency == null){
			return;
		}
		// The currency name is written only when the text is blank, so a text the user already has
		// is kept. beginInit and endInit wrap the write, so it does not fire change events.
		if(StringUtils.isEmpty(model.getValue("currencytext").toString())){
			model.beginInit();
			model.setValue("currencytext",currency.get("name"));
			model.endInit();
		}
		//初始化金额
		List<Label> labelList = new ArrayList(12);
		labelList.add( getView().getControl("centLabel"));
		labelList.add( getView().getControl("tenCentLabel"));
		labelList.add( getView().getControl("unitLabel"));
		labelList.add( getView().getControl("tenLabel"));
		labelList.add( getView().getControl("hundredLabel"));
		labelList.add( getView().getControl("thousandLabel"));
		labelList.add( getView().getControl("tenThousandLabel"));
		labelList.add( getView().getControl("hundredThousandLabel"));
		labelList.add( getView().getControl("millionLabel"));
		labelList.add( getView().getControl("tenMillionLabel"));
		labelList.add( getView().getControl("billionLabel"));
		labelList.add( getView().getControl("tenBillionLabel"));

		// Rounding mode 4 is half-up, so there are always exactly two decimal places. Removing the
		// point then turns the value into an integer string of cents.
		BigDecimal finalAmount = amount.setScale(2, 4);
		String finalAmountStr = finalAmount.toString();
		finalAmountStr = finalAmountStr.replace(".", "");
		char[] amountArr = finalAmountStr.toCharArray();
		// Digits are read from the right, so the last char goes to the cent label. Example: 1234.5
		// becomes "123450". The cent label gets 0, the tenths label 5, units 4, tens 3, hundreds 2
		// and thousands 1.
		for(int i=amountArr.length - 1,j = 0;i>=0;i--,j++){
			Label currLabel = labelList.get(j);
			currLabel.setText(amountArr[i]+"");
		}

		// amountArr.length is the label just above the highest digit. In the 1234.5 example that
		// is the ten-thousand label, which receives the currency sign, or blank when the currency
		// has no sign.
		Label currLabel = labelList.get(amountArr.length);
		currLabel.setText(currency.get("sign") == null ? "" : (currency.get("sign")+""));

		String noteStatus = (String) model.getValue("notestatus");
		String cirStatus = (String) model.getValue("cirstatus");
		// Both status names fall back to "" so that the emptiness test and the concatenation below
		// never see a missing name.
		String noteStatusStr = StringUtils.isEmpty(EleDraftNoteStatusEnum.getName(noteStatus)) ? "" : EleDraftNoteStatusEnum.getName(noteStatus);
		String cirstatusStr = StringUtils.isEmpty(EleDraftCirStatusEnum.getName(cirStatus)) ? "" : EleDraftCirStatusEnum.getName(cirStatus);

		Label noteCirStatusLabel = (Label)this.getView().getControl("notecirstatuslabel");
		Label subRangeLabel = (Label)this.getView().getControl("subrangelabel");
		// When neither status has a name, the older single ticket status is shown instead. The
		// sub-range label is only set when the note and circulation statuses are shown.
		if (EmptyUtil.isEmpty(noteStatusStr)&&EmptyUtil.isEmpty(cirstatusStr)) {
			String ticketStatus = (String) model.getValue("ticketstatus");
			if (EmptyUtil.isEmpty(ticketStatus)) {
				noteCirStatusLabel.setText("");
			} else {
				EleDraftBillStatusEnum ticketStatusEnum = EleDraftBillStatusEnum.getByValue(ticketStatus);
				String ticketStatusStr = EmptyUtil.isEmpty(ticketStatusEnum) ? "" : ticketStatusEnum.getName();
				noteCirStatusLabel.setText(ticketStatusStr);
			}
		} else {
			// Shown as "noteName-circulationName". If only one of the two has a name, the other
			// side of the dash is empty.
			noteCirStatusLabel.setText(noteStatusStr+"-"+cirstatusStr);
			subRangeLabel.setText((String)model.getValue("subrange"));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		String operateKey = op.getOperateKey();
		// The contract is opened by the bill's own id. The operation itself is not cancelled here.
		if ("viewcontract".equals(operateKey)) {
			Object pkValue = this.getModel().getValue("id");
			ViewElectContractService viewElectContractService = new ViewElectContractService();
			viewElectContractService.openEleContractById(getView(), pkValue);
		}

		if(ElcDraftBillOpEnum.REMITCANCLE.getValue().equals(operateKey)){
			String ticketStatus=(String) getModel().getValue("ticketstatus");
			String noteStatus=(String)getModel().getValue("notestatus");
			String cirStatus=(String)getModel().getValue("cirstatus");
			String subRange=(String)getModel().getValue("subrange");
			// Bills that EleDraftHelper classes as new ECDS are checked on the note and
			// circulation statuses. All other bills are checked on the ticket status.
			if (EleDraftIsNewECDS.NEW.getValue().equals(EleDraftHelper.isNewECDs(noteStatus,subRange))){
				// Passes only when the circulation status is TF0302 and the note status is CS01 or
				// CS02. Any other combination cancels the operation.
				if(!EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus) || (!EleDraftNoteStatusEnum.CS01.getValue().equals(noteStatus) && !EleDraftNoteStatusEnum.CS02.getValue().equals(noteStatus))){
					getView().showErrorNotification(ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。", "EleDraftBillHandleEdit_1", "tmc-cdm-formplugin"));
					args.setCancel(true);
				}
			}else{
				// This reads ticketStatus as the receiver of equals, so it assumes the ticket
				// status is set on bills of the older type.
				if(!ticketStatus.equals(EleDraftBillStatusEnum.ACCEPTANCE.getValue()) && !ticketStatus.equals(EleDraftBillStatusEnum.INVOICE.getValue())){
					getView().showErrorNotification(ResManager.loadKDString("只有提示承兑待签收、提示收票待签收可以取消操作，其他票据状态不能发起取消操作。", "EleDraftBillHandleEdit_1", "tmc-cdm-formplugin"));
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		FormOperate operate = (FormOperate) event.getSource();
		String operateKey = operate.getOperateKey();
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("opType", operateKey);
		String appId = AppMetadataCache.getAppInfo("cdm").getId();
		// Every key except the two reject operations is handled inside this block, which returns
		// at its end.
		if(!"notesigninreject".equals(operateKey) && !"offlinereject".equals(operateKey)){
			if ("modifyebstatus".equals(operateKey)) {
				String entityId = operate.getEntityId();
				List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
				// The change form is only opened when at least one bill succeeded. Each succeeded
				// id goes into sourceIdList.
				if (pkValues.size() > 0) {
					Map<String, Object> param = new HashMap();
					Map<String, Object> customParam = new HashMap();
					customParam.put("sourceIdList", pkValues);
					// The source type is only set for the three listed deal entities. For any
					// other entity the change form gets the id list without a source type.
					if (StringUtils.equals(entityId, "cdm_electronic_pay_deal")) {
						customParam.put("sourcetype", "cdm_electronic_pay_deal");
					} else if (StringUtils.equals(entityId, "cdm_electronic_rec_deal")) {
						customParam.put("sourcetype", "cdm_electronic_rec_deal");
					} else if (StringUtils.equals(entityId, "cdm_electronic_sign_deal")) {
						customParam.put("sourcetype", "cdm_electronic_sign_deal");
					}
					param.put("customParam", customParam);
					param.put("formId", "cdm_ebstatuschange");
					param.put("showType", ShowType.MainNewTabPage);
					CdmCommonHelper.showWebBill(param, this);

				}
			}
			if ("viewmodifyrecord".equals(operateKey)) {
				// Only the first succeeded id is used to look up change bills, matched on the
				// entry's billsourceid.
				if(!event.getOperationResult().isSuccess()){ return;}
				List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
				Object pkValue = event.getOperationResult().getSuccessPkIds().get(0);
				QFilter qFilter = new QFilter("entryentity.billsourceid","=",pkValue);
				boolean isExistChangeBill =QueryServiceHelper.exists("cdm_ebstatuschange", new QFilter[]{qFilter});
				// The list opens with the same filter used for the existence query, so it shows
				// only change records for that bill.
				if(pkValues.size() > 0 && isExistChangeBill){
					//获取过滤条件参数
					ListShowParameter showParameter = new ListShowParameter();
					showParameter.setFormId("bos_list");
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setBillFormId("cdm_ebstatuschange");
					List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
					qFiltersCol.add(qFilter);
					this.getView().showForm(showParameter);
				}else{
					this.getView().showTipNotification(ResManager.loadKDString("没有修改记录","EleDraftRecList_1","tmc-cdm-formplugin",new Object[0]));
				}
			}

			// The back-info dialog is modal and takes the first succeeded id as eleBillId.
			if ("backinfo".equals(operateKey) && !event.getOperationResult().getSuccessPkIds().isEmpty()) {
				FormShowParameter formParameter = new FormShowParameter();
				formParameter.setFormId("cdm_electronic_backinfo");
				formParameter.getOpenStyle().setShowType(ShowType.Modal);
				List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
				formParameter.setCustomParam("eleBillId",pkValues.get(0));
				this.getView().showForm(formParameter);
			}
			return;
		}
		// Reject dialogs open only after a successful operation.
		if(!event.getOperationResult().isSuccess()){return;}
		// checksignnotice is read per company. When it is on, the bill's sign opinion must already
		// be reject before the dialog can open.
		boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId,
				((DynamicObject) this.getModel().getValue("company")).getLong("id"), "checksignnotice");
		String rejectOpinion = (String)this.getModel().getValue("signopinion");
		if(checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(rejectOpinion)) {
			this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制签收通知单拒收时才能拒收票据","EleDraftBillHandleList_8", "tmc-cdm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter=new FormShowParameter();
		showParameter.setAppId("cdm");
		showParameter.setFormId("cdm_electronic_reject");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback id repeats the operation key. closedCallBack branches on that id to choose
		// online or offline rejection.
		if ("notesigninreject".equals(operateKey)) {
			showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
		}else{
			showParameter.setCloseCallBack(new CloseCallBack(this, "offlinereject"));
		}

		this.getView().showForm(showParameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if ("existChangeBillConfirm".equals(e.getCallBackId())) {
			if (e.getResult() == MessageBoxResult.Yes) {
				// The page-cache value is passed directly as the primary key of the change bill to
				// open. It is removed only after a Yes answer.
				String successString = (String) this.getPageCache().get("successIds");

				BillShowParameter sp = new BillShowParameter();
				sp.setBillTypeId("cdm_ebstatuschange");
				sp.setFormId("cdm_ebstatuschange");
				sp.setPkId(successString);
				sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

				this.getView().showForm(sp);
				this.getPageCache().remove("successIds");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Return data is null when the dialog is closed without confirming, and then neither
		// reject branch runs.
		Map<String, Object> popWindowInfo = (Map<String, Object>)closedCallBackEvent.getReturnData();
		if("notesigninreject".equals(closedCallBackEvent.getActionId()) && popWindowInfo!=null){
			// The typed reject opinion is kept in remark, so the receive operation invoked below
			// sees it on the model.
			final String rejectOpinion=(String)popWindowInfo.get("rejectOpinion");
			getModel().setValue("remark", rejectOpinion);
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			// The option marks the call as authorized and passes notesigninreject as opType to the
			// receive operation.
			option.setVariableValue("opType", closedCallBackEvent.getActionId());
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId,
					((DynamicObject) this.getModel().getValue("company")).getLong("id"), "checksignnotice");
			// The parameter is checked again at close time. With the check on and no reject sign
			// opinion, only an error is shown and receiveop is not invoked.
			if(checkSignNotice){
				String signOpinion = getModel().getValue("signopinion") == null ? "" : getModel().getValue("signopinion").toString();
				if(!SignOpinionEnum.REJECT.getValue().equals(signOpinion)){
					this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制签收通知单拒绝签收时才能拒收票据","EleDraftBillHandleList_13", "tmc-cdm-formplugin", new Object[0]));
				}else{
					OperationResult operationResult = this.getView().invokeOperation("receiveop", option);
					if(operationResult.isSuccess()){
						this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
					}
				}
			}else{
				OperationResult operationResult = this.getView().invokeOperation("receiveop", option);
				if(operationResult.isSuccess()){
					this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
				}
			}
		}
		// Offline rejection runs no bank operation. It marks the bill as a bank failure, records
		// who rejected it in bankmsg, and saves the entity directly.
		if("offlinereject".equals(closedCallBackEvent.getActionId()) && popWindowInfo!=null){
			final String rejectOpinion=(String)popWindowInfo.get("rejectOpinion");
			getModel().setValue("remark", rejectOpinion);
			// tradetype is set to the online reject key, so both reject paths store the same trade
			// type.
			getModel().setValue("tradetype", "notesigninreject");
			getModel().setValue("ebstatus", EbStatus.BANK_FAIL.getName());
			getModel().setValue("bankmsg",RequestContext.get().getUserName()+" "+ResManager.loadKDString("离线拒收","EleDraftBillHandleEdit_2",
					"tmc-cdm-formplugin", new Object[0]));
			SaveServiceHelper.save(new DynamicObject[]{(DynamicObject)this.getModel().getDataEntity()});
			// A sourceid above zero points at a receivable bill. That bill's draft transfer status
			// is set to failing and saved before the write-back, so the write-back reads the
			// updated status.
			if(Long.parseLong((this.getModel().getValue("sourceid").toString()))>0) {
				DynamicObject[] recBills = TmcDataServiceHelper.load(new Object[]{getModel().getValue("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
				if(recBills!=null&&recBills.length>0) {
					recBills[0].set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
					SaveServiceHelper.save(recBills);
					ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong((this.getModel().getValue("sourceid").toString())));
				}
			}
			getView().showSuccessNotification(ResManager.loadKDString("操作成功。","EleDraftBillHandleEdit_3",
					"tmc-cdm-formplugin", new Object[0]));

		}
		// Runs for every closed callback, so field changes made above show on the form.
		getView().updateView();
	}
}
