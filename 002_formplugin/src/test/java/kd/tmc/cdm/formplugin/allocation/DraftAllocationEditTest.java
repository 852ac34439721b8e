/*
 * Scripts the draft allocation form on the apply-forms data and checks the printed trace and the
 * stored bills. The form helper builds one step as single-quoted JSON, adding an id to open a
 * stored bill and params to pass the business type, and always prints the same six fields. run
 * joins the steps into one launch.
 */
package kd.tmc.cdm.formplugin.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.formplugin.FormScenarios;

/** F10: the draft scheduling form (allocate down, up and between the pool's members). */
public class DraftAllocationEditTest {
    private static final String DATA = "apply-forms.json";

    private static String run(String... steps) {
        return FormScenarios.run(DATA, "[" + String.join(",", steps) + "]");
    }

    /**
     * A null params or a null id leaves that key out of the step.
     */
    private static String form(String params, Object id, String actions) {
        return "{'form':'cdm_draftallocation'" + (id == null ? "" : ",'id':" + id) + (params == null ? "" : ",'params':" + params)
                + ",'actions':[" + actions + "],'print':['company','outcompany','incompany','currency','amount','draftcount']}";
    }

    @Test
    public void allocatingDownPicksThePoolsDraftsOfThePoolCompanyAndSavesThem() {
        // Pool 61 and receiving company 2 are set before the picker opens, draft 1003 is confirmed
        // and the bill is saved; the expected filter keeps company 1's drafts and excludes company
        // 2.
        String out = run(form("{'biztype':'allocate_down'}", null, "{'set':'billpool','value':61},{'set':'incompany','value':2},"
                + "{'operate':'selectdraft'},{'select':[1003]},{'click':'btnok'},{'operate':'save'}"));
        assertTrue(out, out.contains("filtered by [(draftbillstatus = registered), (billpool = 61), (company = 1), (company != 2), (availableamount > 0), "
                + "(poollockstatus = 0), (rptype = receivebill)]"));
        assertTrue(out, out.contains("model: company=bos_org:1, outcompany=bos_org:1, incompany=bos_org:2, currency=bd_currency:1, amount=800.00, draftcount=1"));
        List<DynamicObject> saved = Store.all("cdm_draftallocation");
        // The last stored bill is taken to be the one this run saved.
        DynamicObject bill = saved.get(saved.size() - 1);
        assertEquals("allocate_down", bill.getString("biztype"));
        assertEquals(1003L, bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("e_draftbill").getPkValue());
    }

    @Test
    public void theSideTheBusinessTypeFixesTakesOnlyMembersOfThePool() {
        // Three runs set a company on one side: allocate_down on the receiving side, allocate_up
        // on the paying side, and both sides on bill 302. The expected tips and model lines record
        // how each run was answered, and the receiving F7 lists only members 2 and 3.
        String out = run(form("{'biztype':'allocate_down'}", null, "{'set':'billpool','value':61},{'set':'incompany','value':1},{'f7':'incompany'}"),
                form("{'biztype':'allocate_up'}", null, "{'set':'billpool','value':61},{'set':'outcompany','value':1}"),
                form(null, 302, "{'set':'outcompany','value':1},{'set':'incompany','value':1}"));
        assertTrue(out, out.contains("tip: 只能选择池成员组织。"));
        assertTrue(out, out.contains("F7 incompany shows the F7 list of bos_org filtered by [(id in [2, 3])]"));
        assertTrue(out, out.contains("[list bos_org] lists 2 bills [2, 3]"));
        assertTrue(out, out.contains("model: company=bos_org:1, outcompany=, incompany=bos_org:1"));
        assertTrue(out, out.contains("tip: 请使用票据下拨功能。"));
        assertTrue(out, out.contains("tip: 请使用票据归集功能。"));
        assertTrue(out, out.contains("model: company=bos_org:1, outcompany=, incompany=, currency=bd_currency:1"));
    }

    @Test
    public void aDraftOfTheReceivingCompanyIsNotSaved() {
        // Saving bill 302 unchanged is expected to raise the same-company error and cancel the
        // save.
        String out = run(form(null, 302, "{'operate':'save'}"));
        assertTrue(out, out.contains("error: 背书票据的调出资金组织不允许与调入资金组织相同。"));
        assertTrue(out, out.contains("operation save cancelled by the plug-ins"));
    }

    @Test
    public void noDraftsWithoutAPoolAndTheBackOfOneSelectedDraftOnly() {
        // Business type allocate with no pool refuses the picker. On bill 302 the back view is
        // refused until row 0 is selected, and then it opens modally for draft 1004.
        String out = run(form("{'biztype':'allocate'}", null, "{'operate':'selectdraft'}"),
                form(null, 302, "{'operate':'viewback'},{'selectrows':'entryentity','rows':[0]},{'operate':'viewback'}"));
        assertTrue(out, out.contains("tip: 请先选择票据池。"));
        assertTrue(out, out.contains("tip: 请选择一条分录数据查看背面信息。"));
        assertTrue(out, out.contains("shows form cdm_draftbillback, parameters {draftBillId=1004}, Modal"));
    }

    @Test
    public void failCancelRunsOnTheSelectedRows() {
        // Row 0 of bill 302 is entry 3021, which is passed as selectRowIds, while the bill id 302
        // is reported done.
        String out = run(form(null, 302, "{'selectrows':'entryentity','rows':[0]},{'item':'failcancel'}"));
        assertTrue(out, out.contains("operation failcancel cdm_draftallocation {selectRowIds=[3021]}: success, done for ids [302]"));
    }
}
