package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    private boolean confirm = true;
    // 操作之后需要更新view的key
    private static final String[] needUpdateOpKeyArr = { "save", "submit",
        "submitele", "drawbillsave",
        "canceldrawbill", "audit", "unaudit" };

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 计算贴息
        Object value = getModel().getValue("discount_interest");
        BigDecimal decimal = new BigDecimal(BigInteger.ZERO);
        BigDecimal declength = new BigDecimal(BigInteger.ZERO);
        if (value != null) {
            try {
                decimal = new BigDecimal(value.toString());
            } catch (Exception e1) {
                logger.error("Exception is", e1);
            }
        }
        if (value == null || decimal.compareTo(declength) <= 0) {
            calcDiscountInterest();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getOperationResult();
        String operateKey = args.getOperateKey();
        String tradeType = (String)this.getModel().getDataEntity().getString("tradetype");
        if (operateKey.equals("selectdraft")) {
            // 选择汇票
            ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
            param.setShowTitle(false);
            param.setCloseCallBack(new CloseCallBack(this, "selectdraft"));
            // 添加传递参数 不同交易类型控制是否可以多选
            String caption = this.getCaption(tradeType);
            param.setCustomParam("tradeType", tradeType);
            param.setCaption(caption);
            param.getListFilterParameter().setQFilters(this.getDraftQFilters());
            if (!"billsplit".equals(tradeType) && !"refund".equals(tradeType)) {
                param.setMultiSelect(true);
            } else {
                param.setMultiSelect(false);
            }
            this.getView().showForm(param);
        } else if (operateKey.equals("save") ) {
            List<Object> draftBillIds = new ArrayList<>();
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entrys");
            entrys.stream().filter(p -> ! EmptyUtil.isEmpty(p.getDynamicObject("draftbill")))
                .forEach(v -> draftBillIds.add(v.getDynamicObject("draftbill").getPkValue()));
            if (! CollectionUtils.isEmpty(draftBillIds)) {
                getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
            }
            // 初始化付款单据分录
            this.initPayBillEntry();
        }else if (operateKey.equals("newsubentry") || operateKey.equals("deletesubentry")) {
            this.calculateDraftBillCount();
        }

        // 以下操作需要重新刷新界面
        if (Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
            // 保存提交操作，需要考虑是否拆分多张票据
            if (! operateKey.equals("save") && ! operateKey.equals("submit")) {
                this.getView().invokeOperation("refresh");
            } else {
                boolean isequalsplit = (Boolean)this.getModel().getValue("isequalsplit");
                if ("billsplit".equals(tradeType) && isequalsplit) {
                    DynamicObject data = this.getModel().getDataEntity();
                    long dataId = data.getLong("id");
                    DynamicObject[] dataDb = BusinessDataServiceHelper.load(new Object[] {dataId}, data.getDynamicObjectType());
                    if (EmptyUtil.isNoEmpty(dataDb)) {
                        // 更新界面
                        this.getView().updateView();
                    }
                } else {
                    // 更新界面
                    this.getView().updateView();
                }
            }
        }

        // 更新界面
        if ("repay".equals(operateKey) || "rejectrefund".equals(operateKey)
            || "syncebstatus".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }


    /**
     * 拆分票据张数
     */
    private void calculateDraftBillCount() {
        boolean tradeTypeStr = "billsplit".equalsIgnoreCase(this.getModel().getValue("tradetype").toString());
        if (! tradeTypeStr) {
            return;
        }
        AbstractFormDataModel dateModel = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection subEntrys = (DynamicObjectCollection)dateModel.getValue("subentrys");
        this.getModel().setValue("draftcount", subEntrys.size());
    }

    private String getCaption(String tradeType) {
        DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
        String rpType = draftTradeBill.getString("rptype");
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
            return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4",
                "tmc-cdm-formplugin", new Object[0]);
        } else {
            if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)
                && "paybill".equals(draftTradeBill.getString("rptype"))) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4",
                    "tmc-cdm-formplugin", new Object[0]);
            } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                if ("paybill".equals(rpType)) {
                    return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin", new Object[0]);
                } else {
                    this.getModel().setValue("rptype", "receivebill");
                    return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin",
                        new Object[0]);
                }
            } else {
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5",
                    "tmc-cdm-formplugin", new Object[0]);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control key = (Control)evt.getSource();
        String keyName = key.getKey();
        switch (keyName) {
            case "bankacct":
                this.showBankInfo(true, false, false);
                break;
            case "pledgeeaccount":
                this.showBankInfo(false, true, false);
                break;
            case "payinterbankaccount":
                this.showBankInfo(false, false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("bar_unaudit", itemKey)) {
            Boolean isVoucherGen = (Boolean)this.getModel().getValue("isvoucher");
            logger.info("isVoucher is:" + isVoucherGen);
            if (isVoucherGen) {
                String billnoStr = this.getModel().getValue("billno").toString();
                this.getView()
                    .showConfirm(
                        String.format(
                            ResManager.loadKDString("(%s)单据已经生成凭证 ,是否继续反审核？", "TradeBillTplEdit_35",
                                "tmc-cdm-formplugin", new Object[0]),
                            billnoStr),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADE_CALLBACK", this));
                evt.setCancel(true);
            }
        }
        Object value = this.getModel().getValue("tradetype");
        // 确认完成前校验票据交易状态
        if (StringUtils.equals("bar_drawbill", itemKey)) {
            Object draftbilltranstatus = this.getModel().getValue("draftbilltranstatus");
            if (EmptyUtil.isNoEmpty(draftbilltranstatus) && "success".equals(draftbilltranstatus.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成",
                    "TradeBillDrawBillValidator_0", "tmc-cdm-business",
                    new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (DraftTradeTypeEnum.ENDORSE.getValue().equals(value)) {
                // 背书时需要填写业务办结日期
                this.fillBizFinishDate();
            } else {
                callDraftSave();
            }
        }
    }

    /** 弹窗填写业务办结日期 */
    private void fillBizFinishDate() {
        // 全局参数业务完成日期重新取值规则
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        //是否允许重新赋值业务办结日期
        boolean isAllowmodifydate = (boolean)TmcParameterHelper.getAppParameter(appId,
            ((DynamicObject)this.getModel().getValue("company")).getLong("id"),
            "isallowmodifydate");
        boolean issucwriteback = (boolean)TmcParameterHelper.getAppParameter(appId,
            ((DynamicObject)this.getModel().getValue("company")).getLong("id"),
            "issucwriteback");
        DynamicObject draftBillType = (DynamicObject)this.getModel().getValue("drafttype");
        boolean isElect = null != draftBillType
            && Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
        boolean isElectTag = (boolean)this.getModel().getValue("electag");
        boolean isDraftallocate =
            "cdm-draftallocate".equalsIgnoreCase(this.getModel().getValue("source").toString());
        if ((isElect && isElectTag) || ! isAllowmodifydate || ! issucwriteback || isDraftallocate) {
            // 电票接入
            logger.info("is elect");
            this.callDraftSave();
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cdm_bizfinishdate");
            para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParam("bizdate", (Date)this.getModel().getValue("bizdate"));
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "selectdraft":
                Object tradeType = getModel().getValue("tradetype");
                DynamicObjectCollection subEntrys = (DynamicObjectCollection)getModel().getValue("subentrys");
                if ("billsplit".equals(tradeType)) {
                    this.getView()
                        .showConfirm(
                            ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32",
                                "tmc-cdm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
                }
                break;
            // 授信占用前校验受理机构和票据金额
            case "creditlimited":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject recbody = dataEntity.getDynamicObject("recbody");
                BigDecimal amount = dataEntity.getBigDecimal("amount");
                if (EmptyUtil.isEmpty(recbody)) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("授信占用需要明确使用受理机构的授信额度，请先选择受理机构",
                            "TradeBillTplEdit_32_1", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if (BigDecimal.ZERO.compareTo(amount) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择贴现的票据",
                        "TradeBillTplEdit_32_2", "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("CONFIRM_UNAUDITBILLTRADE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SELECTDRAFT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("selectdraft");
        }
        if ("CONFIRM_SUBMIT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("submit");
        }

        if ("CONFIRM_SAVE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
            && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.confirm = false;
            this.getView().invokeOperation("save");
        }
    }

}
