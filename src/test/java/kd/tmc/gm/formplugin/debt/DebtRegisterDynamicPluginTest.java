/*
 * Drives the batch debt registration form, where each row becomes one gm_debt_register record
 * under the batch's groupid. It covers both the new opening and the release opening. Tests pick
 * contracts and guaranteed parties from their lists, type amounts, and press save, submit, audit,
 * unaudit and unsubmit. They then check row values, locks, visible items, tips, errors and the
 * records stored under the groupid. Release mode opens on audited occupation 701 and checks what
 * is left after prior release 702. The traced amounts cover occupation as amount times rate, the
 * exchange rate, and the available amount of a contract party.
 */
package kd.tmc.gm.formplugin.debt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.gm.Forms;

/** The debt registration, driven through the host stand-in as a person would. */
class DebtRegisterDynamicPluginTest {
    /**
     * User 1 may use orgs 101 and 103; user 2 may use only 101. Contract 501 at org 101 lists
     * party 102 with a guaranteed amount of 600, plus a free-text other party. Contract 502 at org
     * 103 lists org 103 with 1000. Occupation 701 holds 2000 at 50% = 1000, and release 702 frees
     * 400 of it, leaving 600 to release. One USD converts at 7.1 to CNY.
     */
    private static final String DATA = String.join("\n",
            "bd_currency 1 number=CNY amtprecision=2",
            "bd_currency 2 number=USD amtprecision=2",
            "bd_exrate 11 fromcurrency=2 tocurrency=1 rate=7.1 effectdate=2020-01-01",
            "bos_org 101 name=华东公司",
            "bos_org 102 name=华东财务部",
            "bos_org 103 name=华南公司",
            "perm_userorg 201 user=1 org=101",
            "perm_userorg 202 user=1 org=103",
            "perm_userorg 203 user=2 org=101",
            "gm_guaranteecontract 501 billno=GC-001 org=101 currency=1 creditortext=工商银行",
            "  entry_guaranteedorg b_reguaranteetype=tmcorg b_guaranteedorg=102 b_guaranteedamount=600",
            "  entry_guaranteedorg b_reguaranteetype=other b_guaranteedorgtext=外部公司",
            "  entry_guaranteeorg a_guaranteeorg=101",
            "gm_guaranteecontract 502 billno=GC-002 org=103 currency=2 creditortext=建设银行",
            "  entry_guaranteedorg b_reguaranteetype=org b_guaranteedorg=103 b_guaranteedamount=1000",
            "  entry_guaranteeorg a_guaranteeorg=103",
            "gm_debt_register 701 billstatus=C org=103 bindid=9001 changetype=occupy gmbillno=502 reguaranteetype=tmcorg"
                    + " guaranteedorg=103 currency=2 convertrate=1 amount=2000 guaranteerate=50 occupyamount=1000",
            "gm_debt_register 702 billstatus=C org=103 rootid=701 changetype=release gmbillno=502 guaranteedorg=103"
                    + " releaseamount=400");
    private static final String FORM = "gm_debt_register_dynamic";
    private static final String ROWS = "debtregisterdetails";

    /**
     * A new batch as user 1 at org 101.
     */
    private static FormView newBatch() {
        Forms.start(DATA, 101L);
        return Forms.create(FORM, "operateType", "NEW");
    }

    /**
     * Release of occupation 701, opened at that record's org 103.
     */
    private static FormView release() {
        Forms.start(DATA, 103L);
        return Forms.create(FORM, "operateType", "RELEASE", "debtRegisterId", 701L);
    }

    /** Fills a row: contract GC-001 and party 102 picked from their lists, currency, amount and rate typed. */
    private static void fill(FormView view, int row, String currency, String amount, String rate) {
        // The contract comes from its F7, while the party list opens by clicking the text field.
        assertTrue(view.openF7("gmbillno", row) && view.pick(501L));
        assertTrue(view.click("guaranteedorgtext", row) && view.pick(102L));
        // A null currency leaves the row's currency empty, so the submit check on it can be
        // tested.
        assertTrue(currency == null || view.post("currency", row, currency));
        assertTrue(view.post("amount", row, amount) && view.post("guaranteerate", row, rate));
    }

    private static List<DynamicObject> records(FormView view) {
        // Every stored record of this form's batch, found by the groupid the form generated.
        return Store.query("gm_debt_register", new QFilter("groupid", "=", view.getModel().getValue("groupid")));
    }

    private static List<String> statuses(FormView view) {
        return records(view).stream().map(r -> r.getString("billstatus")).collect(Collectors.toList());
    }

    private static void amount(String expected, Object actual) {
        // compareTo ignores scale, so 600 and 600.00 match; the message shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static void visible(FormView view, boolean shown, String... keys) {
        // Each key is checked on its own, so a failure names the item.
        Arrays.stream(keys).forEach(key -> assertEquals(shown, view.isVisible(key), key));
    }

    @Test
    void newBatchSeedsHeaderAndRows() {
        FormView view = newBatch();
        IDataModel model = view.getModel();
        // The header takes the signed-in org and user; row 0 starts as an occupation with a
        // non-zero bind id.
        assertEquals(101L, ((DynamicObject) model.getValue("org")).getPkValue());
        assertEquals("张三", model.getValue("registerpeople"));
        assertNotNull(model.getValue("groupid"));
        assertEquals("occupy", model.getValue("changetype", 0));
        assertNotEquals(0L, model.getValue("bindid", 0));
        // Release columns and the buttons for later status steps stay hidden on an unsaved batch.
        visible(view, false, "releaseamount", "leftreleaseamount", "unsubmit", "audit", "unaudit");
        visible(view, true, "save", "submit");
        assertTrue(view.clickItem("newentry"));
        int row = model.getEntryRowCount(ROWS) - 1;
        assertEquals(1, row);
        assertEquals("occupy", model.getValue("changetype", row));
        // Each new row gets its own bind id and unique code, and its change type is locked.
        assertNotEquals(model.getValue("bindid", 0), model.getValue("bindid", row));
        assertNotEquals(model.getValue("uniquecode", 0), model.getValue("uniquecode", row));
        assertFalse(view.isEnabled("changetype", row));
    }

    @Test
    void releaseShowsWhatIsLeftAndSavesARelease() {
        FormView view = release();
        IDataModel model = view.getModel();
        assertEquals("release", model.getValue("changetype", 0));
        assertEquals(701L, model.getValue("rootid", 0));
        amount("2000", model.getValue("amount", 0));
        // What is left to release is occupation 1000 minus the 400 already released by 702.
        amount("600", model.getValue("leftreleaseamount", 0));
        // In release mode the row's source values, the header, the party pick and new rows are all
        // locked, and no list opens.
        assertFalse(view.isEnabled("amount", 0) || view.isEnabled("gmbillno", 0) || view.isEnabled("currency", 0));
        visible(view, false, "occupyamount", "advcontoolbarap");
        assertFalse(view.isEnabled("org", -1) || view.isEnabled("registerpeople", -1) || view.post("org", "101"));
        assertFalse(view.click("guaranteedorgtext", 0) || view.clickItem("newentry"));
        assertNull(view.getOpenList());
        assertEquals(1, model.getEntryRowCount(ROWS));
        // 700 exceeds the 600 left, so save is refused with an error.
        assertTrue(view.post("releaseamount", 0, "700"));
        assertFalse(view.clickItem("save"));
        assertEquals(Collections.singletonList("本次释放金额应小于或等于剩余可释放金额。"), view.getErrors());
        // 300 saves a release record rooted at 701, and what is left drops to 600 − 300 = 300.
        assertTrue(view.post("releaseamount", 0, "300") && view.clickItem("save"));
        DynamicObject saved = Store.query("gm_debt_register", new QFilter("uniquecode", "=", model.getValue("uniquecode", 0))).get(0);
        assertEquals("release", saved.getString("changetype"));
        assertEquals(701L, saved.getLong("rootid"));
        amount("300", saved.getBigDecimal("releaseamount"));
        amount("300", model.getValue("leftreleaseamount", 0));
    }

    @Test
    void pickListsFollowPermissionsAndTheOrg() {
        FormView view = newBatch();
        // With no org, the contract list is refused with a tip.
        assertTrue(view.post("org", ""));
        assertFalse(view.openF7("gmbillno", 0));
        assertEquals(Collections.singletonList("“登记组织”不能为空"), view.getTips());
        assertTrue(view.openF7("org"));
        // The org list holds user 1's orgs 101 and 103.
        assertEquals(Arrays.asList(101L, 103L), Forms.ids(view.getListRows()));
        assertTrue(view.pick(103L));
        // Changing the org empties the rows, so a row is added before picking.
        view.addRow(ROWS);
        assertTrue(view.openF7("gmbillno", 0));
        // Only contract 502 belongs to org 103.
        assertEquals(Collections.singletonList(502L), Forms.ids(view.getListRows()));
        assertTrue(view.pick(502L));
        IDataModel model = view.getModel();
        // Picking the contract fills the row's party type and creditor.
        assertEquals("tmcorg", model.getValue("reguaranteetype", 0));
        assertEquals("建设银行", model.getValue("creditortext", 0));
        assertTrue(view.click("guaranteedorgtext", 0) && view.pick(103L));
        // Picking the contract again clears the chosen party.
        assertTrue(view.openF7("gmbillno", 0) && view.pick(502L));
        assertEquals(0L, model.getValue("guaranteedorg", 0));
        assertEquals("", model.getValue("guaranteedorgtext", 0));
    }

    @Test
    void contractListAlsoNeedsTheContractOrgAmongTheUsersOrgs() {
        FormView view = newBatch();
        assertTrue(view.post("org", "103"));
        // Changing the org removes the seeded row.
        assertEquals(0, view.getModel().getEntryRowCount(ROWS));
        view.addRow(ROWS);
        assertTrue(view.openF7("gmbillno", 0));
        assertEquals(Collections.singletonList(502L), Forms.ids(view.getListRows()));
        // User 2 holds only org 101, so contract 502 at org 103 drops out of the list even though
        // the header org is still 103.
        RequestContext.set(new RequestContext(2L, "李四", 101L));
        assertTrue(view.openF7("gmbillno", 0));
        assertTrue(view.getListRows().isEmpty());
    }

    @Test
    void rowValuesFollowContractCurrencyAndAmounts() {
        FormView view = newBatch();
        IDataModel model = view.getModel();
        assertTrue(view.post("amount", 0, "1000") && view.post("guaranteerate", 0, "50"));
        // 1000 × 50% occupies 500.
        amount("500", model.getValue("occupyamount", 0));
        assertTrue(view.openF7("gmbillno", 0) && view.pick(501L));
        // USD against the contract's CNY takes the rate 7.1 and unlocks the rate field; CNY itself
        // gives 1 and locks it.
        assertTrue(view.post("currency", 0, "USD"));
        amount("7.1", model.getValue("convertrate", 0));
        assertTrue(view.isEnabled("convertrate", 0));
        assertTrue(view.post("currency", 0, "CNY"));
        amount("1", model.getValue("convertrate", 0));
        assertFalse(view.isEnabled("convertrate", 0));
    }

    @Test
    void contractFillsCreditorOfLaterRowsWithoutContractAndEmptyRateOccupiesNothing() {
        FormView view = newBatch();
        IDataModel model = view.getModel();
        view.addRow(ROWS);
        view.addRow(ROWS);
        // Rows 2 and 1 pick contract 501. Row 0, above them, keeps no creditor, while row 1 gets
        // 工商银行.
        assertTrue(view.openF7("gmbillno", 2) && view.pick(501L));
        assertTrue(view.openF7("gmbillno", 1) && view.pick(501L));
        assertNull(model.getValue("creditortext", 0));
        assertEquals("工商银行", model.getValue("creditortext", 1));
        assertTrue(view.post("amount", 1, "1000") && view.post("guaranteerate", 1, "50"));
        // Clearing the rate drops the occupation to 0 rather than leaving it at 500.
        assertTrue(view.post("guaranteerate", 1, ""));
        amount("0", model.getValue("occupyamount", 1));
    }

    @Test
    void guaranteedPartyComesFromTheContract() {
        FormView view = newBatch();
        IDataModel model = view.getModel();
        // Without a contract, clicking the party field only raises a tip.
        assertTrue(view.click("guaranteedorgtext", 0));
        assertEquals(Collections.singletonList("请先选择“担保单据编号”。"), view.getTips());
        assertNull(view.getOpenList());
        assertTrue(view.openF7("gmbillno", 0) && view.pick(501L));
        assertTrue(view.click("guaranteedorgtext", 0));
        assertEquals("bos_org", view.getOpenList().getFormId());
        // The org list shows only contract 501's org party 102; its free-text other party has no
        // org to list.
        assertEquals(Collections.singletonList(102L), Forms.ids(view.getListRows()));
        assertTrue(view.pick(102L));
        assertEquals(102L, model.getValue("guaranteedorg", 0));
        assertEquals("华东财务部", model.getValue("guaranteedorgtext", 0));
        assertTrue(view.post("guaranteedorgtext", 0, ""));
        // Clearing the text clears the party id to 0.
        assertEquals(0L, model.getValue("guaranteedorg", 0));
        view.getTips().clear();
        // Free text is refused for a non-other type. Type org is refused because GC-001 lists only
        // tmcorg and other parties.
        assertFalse(view.post("guaranteedorgtext", 0, "某公司"));
        assertFalse(view.post("reguaranteetype", 0, "org"));
        assertEquals(Arrays.asList("被担保人类型非“其他”时不能直接输入，请通过选择方式录入。",
                "担保合同“GC-001”不存在该被担保人类型。"), view.getTips());
        // Type other allows free text.
        assertTrue(view.post("reguaranteetype", 0, "other") && view.post("guaranteedorgtext", 0, "外部公司"));
        assertEquals("外部公司", model.getValue("guaranteedorgtext", 0));
    }

    @Test
    void partyPickerOnTheStoredRecordForm() {
        Forms.start(DATA, 103L);
        // The stored record form loads 701 at org 103 and lists party 103 of its contract 502.
        FormView record = FormView.load(Forms.parameter("gm_debt_register"), 701L);
        assertTrue(record.click("guaranteedorgtext"));
        assertEquals(Collections.singletonList(103L), Forms.ids(record.getListRows()));
        assertTrue(record.pick(103L));
        assertEquals("华南公司", record.getModel().getValue("guaranteedorgtext"));
        // Both attempts are refused with a tip: free text under tmcorg, and type other, which 502
        // lacks.
        assertFalse(record.post("guaranteedorgtext", "某公司") || record.post("reguaranteetype", "other"));
        assertEquals(2, record.getTips().size());
    }

    @Test
    void saveWritesOneRecordPerRowAndDeletesRemovedRows() {
        FormView view = newBatch();
        // Nothing has changed, so save is refused with a tip.
        assertFalse(view.clickItem("save"));
        assertEquals(Collections.singletonList("数据没有发生变化，不需要保存。"), view.getTips());
        view.addRow(ROWS);
        view.addRow(ROWS);
        // Amounts 100, 200 and 300 go into the three rows.
        for (int row = 0; row < 3; row++) {
            assertTrue(view.post("amount", row, String.valueOf(100 * (row + 1))));
        }
        assertTrue(view.clickItem("save"));
        List<DynamicObject> saved = records(view);
        assertEquals(3, saved.size());
        Object gone = view.getModel().getValue("uniquecode", 1);
        // Removing row 1 deletes its record on the next save. Rows 0 and 2 keep their record ids,
        // and row 0 takes the new amount.
        view.deleteRow(ROWS, 1);
        assertTrue(view.post("amount", 0, "150") && view.clickItem("save"));
        List<DynamicObject> kept = records(view);
        assertEquals(Arrays.asList(Forms.ids(saved).get(0), Forms.ids(saved).get(2)), Forms.ids(kept));
        assertTrue(kept.stream().noneMatch(r -> gone.equals(r.getString("uniquecode"))));
        amount("150", kept.get(0).getBigDecimal("amount"));
        // Four records remain in the store: 701, 702 and the two kept.
        assertEquals(4, Store.query("gm_debt_register").size());
        // A row inserted at position 1 adds a third record after the two kept ones.
        view.insertRow(ROWS, 1);
        assertTrue(view.post("amount", 1, "120") && view.clickItem("save"));
        assertEquals(Forms.ids(kept), Forms.ids(records(view)).subList(0, 2));
        assertEquals(3, records(view).size());
    }

    @Test
    void saveRefusesNoRowsAndReleaseWithoutAmountAndUpdatesASavedRelease() {
        FormView view = newBatch();
        // A batch with no rows is refused with an error.
        view.deleteRow(ROWS, 0);
        assertFalse(view.clickItem("save"));
        assertEquals(Collections.singletonList("请先录入分录数据。"), view.getErrors());
        view = release();
        // A release without an amount is refused.
        assertFalse(view.clickItem("save"));
        assertEquals(Collections.singletonList("请填写“释放担保金额”。"), view.getErrors());
        assertTrue(view.post("releaseamount", 0, "300") && view.clickItem("save"));
        // Saving 600 updates the same release rather than adding one, so the store holds three
        // records. What is left becomes 1000 − 400 − 600 = 0, since the row's own saved amount is
        // not counted against it. After that, 601 is refused.
        assertTrue(view.post("releaseamount", 0, "600") && view.clickItem("save"));
        amount("0", view.getModel().getValue("leftreleaseamount", 0));
        assertEquals(3, Store.query("gm_debt_register").size());
        assertTrue(view.post("releaseamount", 0, "601"));
        assertFalse(view.clickItem("save"));
    }

    @Test
    void submitChecksRowsAndAsksOverTheAvailableAmount() {
        FormView view = newBatch();
        fill(view, 0, null, "1000", "40");
        view.addRow(ROWS);
        fill(view, 1, null, "600", "50");
        assertFalse(view.clickItem("submit"));
        // One tip lists each row whose currency is missing.
        assertEquals(Collections.singletonList("第1行字段“币别”必录。\n第2行字段“币别”必录。\n"), view.getTips());
        assertTrue(view.post("currency", 0, "CNY") && view.post("currency", 1, "CNY"));
        assertTrue(view.clickItem("save"));
        // The rows occupy 1000 × 40% + 600 × 50% = 700 of party 102, over its available 600.00, so
        // submit asks first.
        assertFalse(view.clickItem("submit"));
        assertTrue(view.getConfirm().contains("担保合同GC-001的被担保人“华东财务部”可用额度为600.00。"));
        // Answering No keeps both records at status A; answering Yes submits both to B.
        view.answer(MessageBoxResult.No);
        assertEquals(Arrays.asList("A", "A"), statuses(view));
        assertFalse(view.clickItem("submit"));
        view.answer(MessageBoxResult.Yes);
        assertEquals(Arrays.asList("B", "B"), statuses(view));
        // Once submitted, save, submit and unaudit are hidden, and edits and new rows are refused.
        visible(view, false, "save", "submit", "unaudit");
        visible(view, true, "unsubmit", "audit");
        assertFalse(view.post("amount", 0, "900") || view.clickItem("newentry"));
    }

    @Test
    void auditUnauditUnsubmitMoveEveryRecord() {
        FormView view = newBatch();
        fill(view, 0, "CNY", "1000", "50");
        view.addRow(ROWS);
        fill(view, 1, "CNY", "100", "50");
        // 1000 × 50% + 100 × 50% = 550 stays within 600, so submit asks nothing.
        assertTrue(view.clickItem("submit"));
        assertNull(view.getConfirm());
        assertEquals(Arrays.asList("B", "B"), statuses(view));
        // Audit moves both records to C; unaudit brings them back to A and shows save and submit
        // again.
        assertTrue(view.clickItem("audit"));
        assertEquals(Arrays.asList("C", "C"), statuses(view));
        visible(view, true, "unaudit");
        visible(view, false, "audit", "unsubmit", "save", "submit");
        assertTrue(view.clickItem("unaudit"));
        assertEquals(Arrays.asList("A", "A"), statuses(view));
        visible(view, true, "save", "submit");
        visible(view, false, "unaudit");
        // Submit then unsubmit returns both records to A, and rows can be edited again.
        assertTrue(view.clickItem("submit") && view.clickItem("unsubmit"));
        assertEquals(Arrays.asList("A", "A"), statuses(view));
        visible(view, true, "save", "submit");
        visible(view, false, "unsubmit", "audit");
        assertTrue(view.post("amount", 0, "900"));
    }
}
