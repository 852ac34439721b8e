package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
    private boolean isSplitType = false,
            isPayInterestType = false;

    private void initPayBillEntry() {
        if (!DraftTradeTypeEnum.REFUND.getValue().equals(this.getModel().getDataEntity().getString("tradetype")))
            return;
        String entryName = "paybillentry";
        this.getModel().deleteEntryData(entryName);    // 清空付款单分录

        List<Long> paybillIds = new ArrayList<Long>(0);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        boolean isrejectrefundgen = (Boolean) this.getModel().getValue("isrejectrefundgen");
        long draftTradeBillId = this.getModel().getDataEntity().getLong("id");
        if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
            Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper.findSourceBills("cdm_drafttradebill", new Long[]{draftTradeBillId});
            if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
                HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
                if (EmptyUtil.isNoEmpty(payBillIds))
                    paybillIds.addAll(payBillIds);
            }
        } else {
            entrys.stream()
                    .map(item -> item.getDynamicObject("draftbill").getLong("id"))
                    .forEach(
                            draftBillId -> paybillIds.addAll(DraftHelper.getBillIds(draftBillId, true, "cas_paybill"))
                    );
        }
        if (paybillIds.size() > 0) {
            DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
            List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
            // newest pay bill first
            Collections.sort(paybillList, new Comparator<DynamicObject>() {
                public int compare(DynamicObject o1, DynamicObject o2) {
                    Date createtime1 = o1.getDate("createtime");
                    Date createtime2 = o2.getDate("createtime");
                    return createtime2.compareTo(createtime1);
                }
            });
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            String doid = ".id";
            model.beginInit();

            TableValueSetter vs = getTableValueSetter(paybillList.get(0), doid);
            model.batchCreateNewEntryRow(entryName, vs);

            model.endInit();
            this.getView().updateView(entryName);
        }
    }

    private TableValueSetter getTableValueSetter(DynamicObject paybill, String doid) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField(String.join("", "pay", "orgname"));
        vs.addField(String.join("", "pay", "billno"));
        vs.addField(String.join("", "pay", "billstatus"));
        vs.addField(String.join("", "pay", "priority"));
        vs.addField(String.join("", "pay", "bizdate"));
        vs.addField(String.join("", "pay", "paymenttypename"));
        vs.addField(String.join("", "pay", "payeenumber"));
        vs.addField(String.join("", "pay", "payeracctbank"));
        vs.addField(String.join("", "pay", "payeracctcash"));
        vs.addField(String.join("", "pay", "payerbankname"));
        vs.addField(String.join("", "pay", "actpayamt"));
        vs.addField(String.join("", "pay", "currency"));
        vs.addField(String.join("", "pay", "exchangerate"));
        vs.addField(String.join("", "pay", "basecurrency"));
        vs.addField(String.join("", "pay", "localamt"));
        vs.addField(String.join("", "pay", "payeename"));
        vs.addField(String.join("", "pay", "payeebanknum"));
        vs.addField(String.join("", "pay", "payeebankname"));
        vs.addField(String.join("", "pay", "settletypename"));
        vs.addField(String.join("", "pay", "settletnumber"));
        vs.addField(String.join("", "pay", "draftbill"));
        vs.addField(String.join("", "pay", "description"));
        vs.addField(String.join("", "pay", "auditorname"));
        vs.addField(String.join("", "pay", "auditdate"));
        vs.addField(String.join("", "pay", "cashiername"));
        vs.addField(String.join("", "pay", "paydate"));
        vs.addField(String.join("", "pay", "iscommitbe"));
        vs.addField(String.join("", "pay", "commitbetime"));
        vs.addField(String.join("", "pay", "bankpaystatus"));
        vs.addField(String.join("", "pay", "bankreturnmsg"));
        vs.addField(String.join("", "pay", "isrefund"));
        vs.addField(String.join("", "pay", "bankcheckflag"));
        vs.addField(String.join("", "pay", "sourcetype"));
        vs.addField(String.join("", "pay", "sourcebilltype"));
        vs.addField(String.join("", "pay", "sourcebillnumber"));
        vs.addField(String.join("", "pay", "isvoucher"));
        vs.addField(String.join("", "pay", "isarchive"));
        vs.addField(String.join("", "pay", "entrance"));
        vs.addField(String.join("", "pay", "expectdate"));
        vs.addField(String.join("", "pay", "creatorname"));
        vs.addField(String.join("", "pay", "createtime"));
        vs.addField(String.join("", "pay", "vouchernum"));
        vs.addField(String.join("", "pay", "iscrosspay"));
        vs.addField(String.join("", "pay", "isdiffcur"));
        vs.addField(String.join("", "pay", "crosstrantypename"));
        vs.addField(String.join("", "pay", "agreedrate"));
        vs.addField(String.join("", "pay", "contractno"));
        vs.addField(String.join("", "pay", "feepayer"));
        vs.addField(String.join("", "pay", "feeactbankname"));
        vs.addField(String.join("", "pay", "feecurrency"));
        vs.addField(String.join("", "pay", "fee"));
        vs.addField(String.join("", "pay", "dpcurrency"));
        vs.addField(String.join("", "pay", "totalpayamt"));
        vs.addField(String.join("", "pay", "iswaitsche"));
        vs.addField(String.join("", "pay", "payernumber"));
        vs.addField(String.join("", "pay", "uniformsocialcredit"));
        vs.addField(String.join("", "pay", "settleorgname"));
        vs.addField(String.join("", "pay", "billid"));
        vs.addRow(new Object[]{paybill.getString("org.name"),
                paybill.getString("billno"), paybill.getString("billstatus"), paybill.getString("priority"),
                paybill.getDate("bizdate"), paybill.getString("paymenttype.name"),
                paybill.getString("payeenumber"), paybill.getString("payeracctbank" + doid),
                paybill.getString("payeracctcash" + doid), paybill.getString("payerbank.name"),
                paybill.getBigDecimal("actpayamt"), paybill.getString("currency" + doid), paybill.getBigDecimal("exchangerate"),
                paybill.getString("basecurrency" + doid), paybill.getBigDecimal("localamt"), paybill.getString("payeename"),
                paybill.getString("payeebanknum"), paybill.getString("payeebankname"), paybill.getString("settletype.name"),
                paybill.getString("settletnumber"), paybill.getDynamicObjectCollection("draftbill"),
                paybill.getString("description"), paybill.getString("auditor.name"),
                paybill.getDate("auditdate"), paybill.getString("cashier.name"),
                paybill.getDate("paydate"), paybill.getBoolean("iscommitbe"),
                paybill.getDate("commitbetime"), paybill.getString("bankpaystatus"),
                paybill.getString("bankreturnmsg"), paybill.getString("isrefund"),
                paybill.getString("bankcheckflag"), paybill.getString("sourcetype"),
                paybill.getString("sourcebilltype"), paybill.getString("sourcebillnumber"),
                paybill.getString("isvoucher"), paybill.getString("isarchive"), paybill.getString("entrance"),
                paybill.getDate("expectdate"), paybill.getString("creator.name"), paybill.getDate("createtime"),
                paybill.getString("vouchernum"), paybill.getString("iscrosspay"), paybill.getString("isdiffcur"),
                paybill.getString("crosstrantype.name"), paybill.getBigDecimal("agreedrate"), paybill.getString("contractno"),
                paybill.getString("feepayer"),
                paybill.getString("feeactbank.name"), paybill.getString("feecurrency" + doid), paybill.getString("fee"),
                paybill.getString("dpcurrency" + doid), paybill.getBigDecimal("totalpayamt"), paybill.getString("iswaitsche"),
                paybill.getString("payernumber"), paybill.getString("uniformsocialcreditcode"),
                paybill.getString("entry.settleorg.name"), paybill.getPkValue()
        });
        return vs;
    }

    private void selectTradeType(DynamicObject drafttype) {
        Object draftTypeNumber = drafttype.get("number");
        List<ComboItem> draftComboItems = new ArrayList<>(10);
        ComboEdit paymentChannel = this.getControl("tradetype");
        List<ValueMapItem> comboItems = ((ComboProp) paymentChannel.getProperty()).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            String comboItemValue = comboItem.getValue();

            if (("105".equals(draftTypeNumber) || "106".equals(draftTypeNumber)) &&
                    (DraftTradeTypeEnum.DISCOUNT.getValue().equals(comboItemValue) || DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(comboItemValue) || DraftTradeTypeEnum.BILLSPLIT.getValue().equals(comboItemValue)
                            || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(comboItemValue) || DraftTradeTypeEnum.RETRIEVE.getValue().equals(comboItemValue))
            )
                continue;
            ComboItem newComboItem = new ComboItem();
            newComboItem.setValue(comboItemValue);
            newComboItem.setCaption(comboItem.getName());
            draftComboItems.add(newComboItem);
        }
        paymentChannel.setComboItems(draftComboItems);
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billAmtChange = this.getPageCache().get("billamtChange");
        if (!StringUtils.isEmpty(billAmtChange)) {
            e.setCheckDataChange(false);
        }
    }
}
