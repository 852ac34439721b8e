/*
 * On creation of a new form, reads an id from the show parameters, loads that electronic draft
 * record from "cdm_electronic_sign_deal", and copies its header fields into the form model. Each
 * row of the record's "entryentry" collection then becomes a row of the "backinfoentry" grid
 * holding endorsement date, endorser and endorsee, and the grid is refreshed.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 转让信息
 */
public class EleDraftBillBackInfoEdit extends AbstractTmcBillEdit {

    /**
     * Runs once the new data model exists, so values set here become the form's initial content;
     * the form stays as created when no id is passed or no record is found.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object eleBillId = map.get("eleBillId");
        // A null or empty id skips loading entirely.
        if(!ObjectUtils.isEmpty(eleBillId)) {
            MainEntityType loadEntity = MetadataServiceHelper.getDataEntityType("cdm_electronic_sign_deal");
            // Loading by primary key returns an array that is empty when no record matches, which
            // the length check below guards.
            DynamicObject[] eleBill = BusinessDataServiceHelper.load(new Object[]{eleBillId}, loadEntity);
            if(eleBill.length>0) {
                DynamicObject electBill = eleBill[0];
                this.getModel().setValue("drafttype", electBill.getString("drafttype"));
                this.getModel().setValue("ticketstatus", electBill.getString("ticketstatus"));
                this.getModel().setValue("billno", electBill.getString("billno"));
                // With no connection channel referenced, the field receives the literal "0"
                // instead of a channel name, so the null reference is never dereferenced.
                this.getModel().setValue("connchannel", electBill.getDynamicObject("connchannel")==null?"0":electBill.getDynamicObject("connchannel").getString("name"));
                this.getModel().setValue("conectno", electBill.getString("conectno"));
                this.getModel().setValue("issueticketertext", electBill.getString("issueticketertext"));
                this.getModel().setValue("collectionertext", electBill.getString("collectionertext"));
                this.getModel().setValue("promisertext", electBill.getString("promisertext"));
                this.getModel().setValue("preholdername", electBill.getString("preholdername"));
                this.getModel().setValue("exchangebillexpiredate", electBill.getString("exchangebillexpiredate"));
                this.getModel().setValue("amount", electBill.getString("amount"));
                this.getModel().setValue("notestatus", electBill.getString("notestatus"));
                this.getModel().setValue("cirstatus", electBill.getString("cirstatus"));
                DynamicObjectCollection entityentrys = electBill.getDynamicObjectCollection("entryentity");
                for(DynamicObject entityentry :entityentrys) {
                    // The returned index addresses the new row, so the three values below land on
                    // it.
                    int e1=getModel().createNewEntryRow("backinfoentry");
                    getModel().setValue("endorsedate",entityentry.getString("endorsedate"),e1);
                    getModel().setValue("endorser",entityentry.getString("endorser"),e1);
                    getModel().setValue("endorsee",entityentry.getString("endorsee"),e1);
                }
                // Refreshes the grid on screen so the rows built above become visible.
                this.getView().updateView("backinfoentry");
            }
        }
    }
}
