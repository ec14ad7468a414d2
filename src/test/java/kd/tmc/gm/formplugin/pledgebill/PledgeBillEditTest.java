/*
 * Drives the pledge bill edit form through FormView. Each test reloads the records, signed in at
 * org 100 unless noted. It then opens a stored bill, a copy or a new bill, and posts values, opens
 * pick lists or presses operations. The checks cover which fields lock for each way of opening,
 * and how the pledge value derives as appraised value minus total pledged. They also cover the tip
 * listing the last recorded changes of an audited bill, and whether a refused edit rolls back or
 * clears the value.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.tmc.gm.Forms;

class PledgeBillEditTest {
    private static final String BILL = "gm_pledgebill";
    /**
     * Values shared by bills 701 and 702: a mortgage owned by org 100 with one share row for org
     * 101. Current appraised 1000 minus total pledged 300 gives a pledge value of 700.
     */
    private static final String VALUES = " attribute=mortgage realright=userorg realrightpersonid=100 currencyid=1"
            + " pledgetypeid=601 pledgeno=9 pledgename=楼 originalvalue=800 initialappraisedvalue=900"
            + " currentappraisedvalue=1000 totalpledgevalue=300 pledgerate=60 usablerange=specifyshare"
            + " begindate=2026-01-01 enddate=2026-12-31\n  shareorgentry shareorg=101\n";
    /**
     * Type 602 carries a deposit source and 603 the counter attribute. Bill 701 is at status A and
     * 702 at C; 703 is at org 102, owned by another party, on type 602. History entries 801 and
     * 800 belong to 702, and 802 belongs to 701.
     */
    private static final String DATA = "bd_currency 1 number=CNY name=人民币\n"
            + "bd_currency 2 number=USD name=美元\n"
            + "bos_org 100 number=G01 name=集团 currency=1 functions=10\n"
            + "bos_org 101 number=D01 name=财务部 currency=2 functions=08 parent=100\n"
            + "bos_org 102 number=E01 name=外部公司 currency=1 functions=10,08\n"
            + "gm_pledgetype 601 number=T01 name=房产 attribute=mortgage\n"
            + "gm_pledgetype 602 number=T02 name=存单 attribute=pledge source=deposit\n"
            + "gm_pledgetype 603 number=T03 name=股权 attribute=counter\n"
            + "gm_pledgebill 701 billno=PB1 billstatus=A org=100" + VALUES
            + "gm_pledgebill 702 billno=PB2 billstatus=C org=100" + VALUES
            + "gm_pledgebill 703 billno=PB3 billstatus=A org=102 attribute=pledge realright=other realrightpersonid=101"
            + " pledgetypeid=602 pledgetextno=CD1 pledgeno=5 pledgename=存单 originalvalue=500"
            + " initialappraisedvalue=500 currentappraisedvalue=500 usablerange=ownorg\n"
            + "tmc_changehistory 801 billid=702 entity=gm_pledgebill changetime=2026-03-01 billinfo=\"originalvalue=700"
            + " initialappraisedvalue=900 currentappraisedvalue=1000.00 pledgerate=50 usablerange=specifyshare"
            + " enddate=2026-06-30\"\n"
            + "tmc_changehistory 800 billid=702 entity=gm_pledgebill changetime=2026-02-01 billinfo=\"originalvalue=1"
            + " initialappraisedvalue=1 currentappraisedvalue=1 pledgerate=1 usablerange=ownorg enddate=2026-01-31\"\n"
            + "tmc_changehistory 802 billid=701 entity=gm_pledgebill changetime=2026-03-01 billinfo=\"originalvalue=1"
            + " initialappraisedvalue=1 currentappraisedvalue=1 pledgerate=1 usablerange=ownorg enddate=2026-01-31\"\n";

    /**
     * Reloads the store before opening, so edits from one call never reach the next.
     */
    private static FormView open(long pk, Object... params) {
        Forms.start(DATA, 100);
        return FormView.load(Forms.parameter(BILL, params), pk);
    }

    private static void assertAmount(int expected, FormView view, String key) {
        // compareTo ignores scale, so 700 matches 700.00.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) view.getModel().getValue(key)), key);
    }

    private static long id(FormView view, String key) {
        return (Long) ((DynamicObject) view.getModel().getValue(key)).getPkValue();
    }

    private static void assertEnabled(boolean expected, FormView view, String... keys) {
        for (String key : keys) {
            // Row -1 selects the header field.
            assertEquals(expected, view.isEnabled(key, -1), key);
        }
    }

    @Test
    void newBillTakesCurrencyAndLockedRightHolder() {
        Forms.start(DATA, 100);
        FormView view = Forms.create(BILL);
        // Org 100 takes its own currency 1 and itself as the locked right holder. Org 101 takes
        // currency 2 but its parent 100 as right holder.
        assertEquals(1L, id(view, "currencyid"));
        assertEquals(100L, view.getModel().getValue("realrightpersonid"));
        assertEquals("集团", view.getModel().getValue("realrightpersontext"));
        assertEnabled(false, view, "realrightpersonid", "realrightpersontext");

        Forms.start(DATA, 101);
        view = Forms.create(BILL);
        assertEquals(2L, id(view, "currencyid"));
        assertEquals(100L, view.getModel().getValue("realrightpersonid"));
        assertEquals("集团", view.getModel().getValue("realrightpersontext"));
        assertEnabled(false, view, "realrightpersonid", "realrightpersontext");
    }

    @Test
    void openingLocksByHowTheBillIsOpened() {
        FormView view = open(701);
        // A stored bill at status A locks the rate, opens with a pledge value of 1000 − 300 = 700
        // and is not dirty.
        assertEnabled(false, view, "pledgerate");
        assertEnabled(true, view, "attribute", "originalvalue", "initialappraisedvalue");
        assertAmount(700, view, "pledgevalue");
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isVisible("pledgestatus") && view.getControl("pledgestatus") != null);

        // Opening a history view locks all fields, refuses posts and hides both status fields.
        view = open(701, "openHistoryId", 1L);
        assertEnabled(false, view, "attribute", "realright", "pledgetypeid", "pledgevalue", "begindate", "bizdate", "remark");
        assertFalse(view.post("bizdate", "2026-05-01") || view.post("remark", "改"));
        assertFalse(view.isVisible("billstatus"));
        assertFalse(view.isVisible("pledgestatus"));
    }

    @Test
    void fromChangeLocksNothingAndSourcedTypeLocksValues() {
        // Opened from a change, the audited bill unlocks the rate and raises no change tip.
        FormView view = open(702, "fromchange", true);
        assertEnabled(true, view, "pledgerate", "attribute");
        assertTrue(view.isVisible("billstatus"));
        assertEquals(Collections.emptyList(), view.getTips());

        view = open(703);
        // Type 602's deposit source locks the original and initial values; switching to 601
        // unlocks them. The holder is open because 703 is owned by another party.
        assertEnabled(false, view, "originalvalue", "initialappraisedvalue");
        assertEnabled(true, view, "realrightpersonid");
        view.post("pledgetypeid", "601");
        assertEnabled(true, view, "originalvalue", "initialappraisedvalue");
    }

    @Test
    void auditedBillTipsItsLastChanges() {
        FormView view = open(702);
        // Only the 2026-03-01 entry is compared, not the earlier 2026-02-01 one: original 700 →
        // 800, rate 50 → 60 and end date 2026-06-30 → 2026-12-31. Equal values, such as 1000.00
        // against 1000, are left out. Bill 701 at status A gives no tip despite its history.
        assertEquals(Collections.singletonList("以下字段有修改：\n“原值”从“700.00”修改为“800.00”\n"
                + "“抵质押率（%）”从“50”修改为“60”\n“抵（质）押结束日”从“2026-06-30”修改为“2026-12-31”\n"), view.getTips());
        assertEquals(Collections.emptyList(), open(701).getTips());
    }

    @Test
    void copyTakesCurrentAppraisedValue() {
        Forms.start(DATA, 100);
        FormView view = FormView.copy(Forms.parameter(BILL), 701);
        // A copy restarts the pledged total at 0, so the pledge value is the full 1000.
        assertAmount(1000, view, "pledgevalue");
        assertAmount(0, view, "totalpledgevalue");
    }

    @Test
    void pickListsKeepToAttributeAndLeaveOutFundingOrg() {
        FormView view = open(701);
        assertTrue(view.openF7("pledgetypeid"));
        // Mortgage lists only type 601; counter lists all three.
        assertEquals(Collections.singletonList(601L), Forms.ids(view.getListRows()));
        view.post("attribute", "counter");
        assertTrue(view.openF7("pledgetypeid"));
        assertEquals(Arrays.asList(601L, 602L, 603L), Forms.ids(view.getListRows()));

        assertTrue(view.openF7("eorg"));
        // The list leaves out the bill's own org 100. With no org, opening the list is refused
        // with a tip.
        assertEquals(Arrays.asList(101L, 102L), Forms.ids(view.getListRows()));
        view.post("org", "");
        assertFalse(view.openF7("eorg"));
        assertTrue(view.getTips().contains("请填写资金组织。"));
    }

    @Test
    void editRulesRefuseAndRollBack() {
        FormView view = open(701);
        // A start after the end 2026-12-31 clears the start rather than rolling it back.
        view.post("begindate", "2027-01-01");
        assertNull(view.getModel().getValue("begindate"));
        // Own-org use drops the share rows.
        view.post("usablerange", "ownorg");
        assertEquals(0, view.getModel().getEntryRowCount("shareorgentry"));
        // A negative original value rolls back to 800 with a tip.
        view.post("originalvalue", "-5");
        assertAmount(800, view, "originalvalue");
        // A current value of 200 is rolled back without a tip, so the pledge value stays 700 and
        // only two tips appear.
        view.post("currentappraisedvalue", "200");
        assertAmount(1000, view, "currentappraisedvalue");
        assertAmount(700, view, "pledgevalue");
        assertEquals(Arrays.asList("开始日期不能大于结束日期。", "“原值”应大于0。"), view.getTips());
    }

    @Test
    void endDateRuleAndSpecifiedShareKeepsRows() {
        FormView view = open(701);
        // An end before the start 2026-01-01 is cleared with a tip; equal dates pass.
        view.post("enddate", "2025-12-31");
        assertNull(view.getModel().getValue("enddate"));
        assertEquals(Collections.singletonList("结束日期不能小于开始日期。"), view.getTips());
        view.post("enddate", "2026-01-01");
        view.post("begindate", "2026-01-01");
        assertEquals(view.getModel().getValue("begindate"), view.getModel().getValue("enddate"));
        assertEquals(1, view.getTips().size());
        // Specified share keeps its one row; full share clears it.
        view.post("usablerange", "specifyshare");
        assertEquals(1, view.getModel().getEntryRowCount("shareorgentry"));
        view.post("usablerange", "allshare");
        assertEquals(0, view.getModel().getEntryRowCount("shareorgentry"));
    }

    @Test
    void appraisedValuesFollowAndCheck() {
        FormView view = open(701);
        // On a bill at status A, the current value follows the initial 1200, giving a pledge value
        // of 1200 − 300 = 900.
        view.post("initialappraisedvalue", "1200");
        assertAmount(1200, view, "currentappraisedvalue");
        assertAmount(900, view, "pledgevalue");
        // A negative current value rolls back to 1000 with a tip.
        view.post("currentappraisedvalue", "-1");
        assertAmount(1000, view, "currentappraisedvalue");
        assertEquals(Collections.singletonList("“当前评估价值”应大于0。"), view.getTips());
        view = open(702);
        // On audited bill 702, the current value does not follow the initial value.
        view.post("initialappraisedvalue", "1200");
        assertAmount(1000, view, "currentappraisedvalue");

        Forms.start(DATA, 100);
        view = Forms.create(BILL);
        // On a new bill, a negative initial value stays, the current value is not copied, and a
        // tip is raised.
        view.post("initialappraisedvalue", "-5");
        assertAmount(-5, view, "initialappraisedvalue");
        assertAmount(0, view, "currentappraisedvalue");
        assertEquals(Collections.singletonList("“最初评估价值”应大于0。"), view.getTips());
    }

    @Test
    void attributeOwnershipAndRightHolderClearOrDerive() {
        FormView view = open(701);
        // Another owner unlocks the holder; the new holder 102 keeps the number 9 of mortgage bill
        // 701.
        view.post("realright", "other");
        assertEnabled(true, view, "realrightpersonid", "realrightpersontext");
        view.post("realrightpersonid", "102");
        assertEquals(9L, view.getModel().getValue("pledgeno"));
        // A new attribute clears the type, the number and the name.
        view.post("attribute", "pledge");
        assertNull(view.getModel().getValue("pledgetypeid"));
        assertEquals(0L, view.getModel().getValue("pledgeno"));
        assertNull(view.getModel().getValue("pledgename"));

        view = open(703);
        // On 703, with its deposit-sourced type, a new holder clears the text number, the number
        // and the name.
        view.post("realrightpersonid", "100");
        assertNull(view.getModel().getValue("pledgetextno"));
        assertEquals(0L, view.getModel().getValue("pledgeno"));
        assertNull(view.getModel().getValue("pledgename"));
        // User-org ownership sets the holder back to the bill's org 102 and locks it.
        view.post("realright", "userorg");
        assertEquals(102L, view.getModel().getValue("realrightpersonid"));
        assertEnabled(false, view, "realrightpersonid", "realrightpersontext");
    }

    @Test
    void submitCleansAndFailedAuditLeavesDirty() {
        FormView view = open(701);
        view.post("pledgename", "新楼");
        // Submit clears the dirty flag.
        assertTrue(view.clickItem("submit"));
        assertFalse(view.getModel().getDataChanged());

        Forms.start(DATA, 100);
        view = Forms.create(BILL);
        view.post("pledgename", "车");
        // Save leaves the new bill dirty, and a refused audit keeps it dirty with one error.
        assertTrue(view.clickItem("save"));
        assertFalse(view.clickItem("audit"));
        assertTrue(view.getModel().getDataChanged());
        assertEquals(1, view.getErrors().size());
    }

    @Test
    void onlyStatusOperationsClean() {
        FormView view = open(701);
        // Each operation follows an edit; only save leaves the model dirty afterwards.
        for (String op : new String[] {"save", "submit", "unsubmit", "submit", "audit", "unaudit"}) {
            view.post("pledgename", op);
            assertTrue(view.clickItem(op), op);
            assertEquals("save".equals(op), view.getModel().getDataChanged(), op);
        }
    }
}
