/*
 * Tests the fee entry of pledge bill 800 through a hosted form view, against the fixed records in
 * DATA. Each test adds fee rows with the newentryfee operation and picks fee bills from the
 * feenumber F7 list. The checks cover which fee bills and fee orgs each list offers, and how a
 * picked bill fills its row's fee org and fee amount. They also cover when a row's fee org is
 * cleared or kept as the fee number and right holder change. open() reopens bill 800 before every
 * test.
 */
package kd.tmc.gm.formplugin.pledgebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.tmc.gm.Forms;

/** The fee tab of the pledge bill. */
class PledgeBillFeeDetailEditTest {
    /** Signed in at 102 (no legal person), so the right holder is its company 101; 103 is unrelated. */
    private static final String DATA = String.join("\n",
            "bd_currency 1 number=CNY name=人民币 amtprecision=2",
            "bos_org 101 number=S01 name=华东公司 currency=1 functions=10",
            "bos_org 102 number=D01 name=华东财务部 currency=1 functions=08 parent=101",
            "bos_org 103 number=X01 name=华南公司 currency=1 functions=10",
            "tmc_feebill 701 billno=FB-1 org=102 billstatus=C enpayamt=100",
            "tmc_feebill 702 billno=FB-2 org=101 billstatus=C enpayamt=50",
            "  entry srcbillno=PB-009",
            "tmc_feebill 703 billno=FB-3 org=101 billstatus=C enpayamt=40",
            "tmc_feebill 704 billno=FB-4 org=102 billstatus=C enpayamt=0",
            "tmc_feebill 705 billno=FB-5 org=102 billstatus=A enpayamt=80",
            "tmc_feebill 706 billno=FB-6 org=101 billstatus=C enpayamt=30",
            "  entry srcbillno=PB-001",
            "tmc_feebill 707 billno=FB-7 org=103 billstatus=C enpayamt=60",
            "gm_pledgebill 800 billno=PB-001 org=102 realright=userorg realrightpersonid=101 originalvalue=1000 currencyid=1");

    private FormView view;

    @BeforeEach
    void open() {
        Forms.start(DATA, 102L);
        // Opens the saved bill 800, whose right holder starts as org 101, as each test's form.
        view = FormView.load(Forms.parameter("gm_pledgebill"), 800L);
    }

    /**
     * Reads the row's feeorg basedata and returns its id, or null when the row has no fee org.
     */
    private Object feeOrg(int row) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("feeorg", row);
        return org == null ? null : org.getPkValue();
    }

    /** Opens a fee row and picks fee bills on it. */
    private void newRowWith(Object... feeBills) {
        assertNotNull(view.runOperation("newentryfee"));
        assertTrue(view.openF7("feenumber"));
        assertTrue(view.pick(feeBills));
    }

    @Test
    void feeRowsTakeTheChosenFeeBillsAndTheirOrgs() {
        newRowWith(703L);
        assertEquals(101L, feeOrg(0));

        assertNotNull(view.runOperation("newentryfee"));
        assertTrue(view.openF7("feenumber", 1));
        assertTrue(view.getOpenList().isMultiSelect());
        // Each bill left out differs from the listed ones in one field: 704 has enpayamt 0, 705
        // has status A, 706 has an entry naming this bill, PB-001, and 707 has org 103, which is
        // neither 102 nor holder 101. 703 is still offered although row 0 already holds it.
        assertEquals(Arrays.asList(701L, 702L, 703L), Forms.ids(view.getListRows()));
        assertTrue(view.pick(701L, 702L, 703L));
        // Picking three bills from row 1 fills that row with the first and adds a row for each of
        // the others, so 2 rows become 4.
        assertEquals(4, view.getModel().getEntryRowCount("feedetail"));
        assertEquals(Arrays.asList(101L, 102L, 101L, 101L), Arrays.asList(feeOrg(0), feeOrg(1), feeOrg(2), feeOrg(3)));
        // Row 1 took 701 (org 102, 100), and rows 2 and 3 took 702 and 703 (org 101, 50 and 40);
        // each fee amount is its bill's enpayamt.
        for (int row = 0; row < 4; row++) {
            BigDecimal expected = new BigDecimal(new String[] {"40", "100", "50", "40"}[row]);
            // compareTo ignores scale, so 40 and 40.00 match where equals would not.
            assertEquals(0, expected.compareTo((BigDecimal) view.getModel().getValue("feeamount", row)), "row " + row);
        }

        assertTrue(view.post("org", ""));
        // With the header org emptied, newentryfee gives null and adds no row, and the view shows
        // only this one tip.
        assertNull(view.runOperation("newentryfee"));
        assertEquals(Collections.singletonList("基本信息中的资金组织不能为空。"), view.getTips());
        assertEquals(4, view.getModel().getEntryRowCount("feedetail"));
    }

    @Test
    void feeOrgListAndClearing() {
        newRowWith(701L, 702L);
        assertTrue(view.openF7("feeorg", 0));
        // The fee org list holds the right holder 101 and org 102.
        assertEquals(Arrays.asList(101L, 102L), Forms.ids(view.getListRows()));

        // Typing a fee number into row 0 clears that row's fee org only; row 1 keeps 101.
        assertTrue(view.post("feenumber", 0, "FB-3"));
        assertEquals(Arrays.asList(null, 101L), Arrays.asList(feeOrg(0), feeOrg(1)));

        assertTrue(view.openF7("feeorg", 0));
        assertTrue(view.pick(102L));
        assertTrue(view.post("realright", "other"));
        assertTrue(view.post("realrightpersonid", "103"));
        // Changing the holder from 101 to 103 clears every row's fee org, including the one picked
        // by hand on row 0.
        assertEquals(Arrays.asList(null, null), Arrays.asList(feeOrg(0), feeOrg(1)));
    }

    /** Both lists read the right holder as it is now. */
    @Test
    void listsFollowTheNewRightHolder() {
        assertTrue(view.post("realright", "other"));
        assertTrue(view.post("realrightpersonid", "103"));
        newRowWith(707L);
        assertEquals(103L, feeOrg(0));
        assertTrue(view.openF7("feenumber", 0));
        // Under holder 103, the list keeps 701 of org 102 and adds 707, while 702 and 703 of the
        // old holder 101 drop out.
        assertEquals(Arrays.asList(701L, 707L), Forms.ids(view.getListRows()));
        assertTrue(view.openF7("feeorg", 0));
        assertEquals(Arrays.asList(102L, 103L), Forms.ids(view.getListRows()));
    }

    /** Fee orgs stay when the fee number is cleared, the holder is posted unchanged or first set. */
    @Test
    void feeOrgsStayWithoutANewFeeNumberOrHolder() {
        newRowWith(701L);
        assertTrue(view.post("feenumber", 0, ""));
        // Emptying the fee number keeps the fee org, unlike typing a new number.
        assertEquals(102L, feeOrg(0));
        assertTrue(view.post("realright", "other"));
        assertTrue(view.post("realrightpersonid", "101"));
        // Posting 101 again does not change the holder, so row 0 keeps 102.
        assertEquals(102L, feeOrg(0));

        // A new bill, whose holder id 0 leaves no holder, so the later post of 101 is a first set.
        view = Forms.create("gm_pledgebill");
        // With &&, the holder id is posted only if the realright post succeeds.
        assertTrue(view.post("realright", "other") && view.post("realrightpersonid", "0"));
        assertTrue(view.post("originalvalue", "10"));
        newRowWith(701L);
        assertTrue(view.post("realrightpersonid", "101"));
        assertEquals(102L, feeOrg(0));
    }
}
