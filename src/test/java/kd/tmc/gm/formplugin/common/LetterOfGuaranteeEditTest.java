/*
 * Drives the letter-of-guarantee form through FormView. Each test starts from the shared records,
 * signed in at org 100, and opens a new letter. It then posts values, opens pick lists and picks
 * rows as a user would, and checks the model, the listed rows and the tips. A refused post returns
 * false, keeps the old value and adds a tip, so tests check all three. Derived values are traced
 * with their numbers: expiry from start and term, term from both dates, and fee from amount and
 * rate at the currency's amount scale.
 */
package kd.tmc.gm.formplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.gm.Forms;

class LetterOfGuaranteeEditTest {
    /**
     * Currency 1 has amount scale 2 and currency 2 has scale 4, held by orgs 100 and 101. User 1
     * may use orgs 100 and 101 but not 102, which only user 2 holds. Three banks let the reissue
     * bank list leave one out.
     */
    private static final String DATA = String.join("\n",
            "bd_currency 1 number=CNY name=人民币 amtprecision=2",
            "bd_currency 2 number=JPY name=日元 amtprecision=4",
            "bos_org 100 number=G01 name=集团 currency=1",
            "bos_org 101 number=S01 name=东京公司 currency=2",
            "bos_org 102 number=S02 name=他人公司 currency=1",
            "perm_userorg 201 user=1 org=100",
            "perm_userorg 202 user=1 org=101",
            "perm_userorg 203 user=2 org=102",
            "bd_finorginfo 301 number=B01 name=工商银行",
            "bd_finorginfo 302 number=B02 name=建设银行",
            "bd_finorginfo 303 number=B03 name=农业银行",
            "gm_guaranteevariety 401 number=V01 name=履约保函");
    /**
     * Tip expected when the start date would fall after the expiry date.
     */
    private static final String START_AFTER_EXPIRY = "开函起始日不能晚于开函到期日。";

    /**
     * Recreated before each test, so no form state passes from one test to the next.
     */
    private FormView view;

    @BeforeEach
    void open() {
        // Clearing and reloading the store here keeps records from one test out of the next.
        Forms.start(DATA, 100L);
        view = Forms.create("gm_letterofguarantee");
    }

    private Object value(String key) {
        return view.getModel().getValue(key);
    }

    /**
     * The pk, as a long, of the base data record held by a reference field.
     */
    private long id(String key) {
        return ((Number) ((DynamicObject) value(key)).getPkValue()).longValue();
    }

    /**
     * Parses the same yyyy-MM-dd text the tests post, so model dates compare equal.
     */
    private static Object date(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    @Test
    void newLetterTakesOrgCurrencyAndOrgChangeSetsItAgain() {
        // Org 100's currency is 1; picking org 101 swaps it to that org's currency 2.
        assertEquals(1L, id("currency"));
        assertTrue(view.openF7("org"));
        assertTrue(view.pick(101L));
        assertEquals(2L, id("currency"));
    }

    @Test
    void pickListsAreCaptionedAndLimited() {
        // The variety list opens with its caption and F7 style 2.
        assertTrue(view.openF7("guaranteevariety"));
        ListShowParameter list = view.getOpenList();
        assertEquals("担保品种", list.getCaption());
        assertEquals(2, list.getF7Style());
        assertTrue(view.openF7("applyorg"));
        // Outside reissue, the applying org list holds only user 1's orgs 100 and 101; once
        // reissue is on it also lists 102.
        assertEquals(Arrays.asList(100L, 101L), Forms.ids(view.getListRows()));
        assertTrue(view.pick(101L));
        assertTrue(view.post("isreissue", "true"));
        assertTrue(view.openF7("applyorg"));
        assertEquals(Arrays.asList(100L, 101L, 102L), Forms.ids(view.getListRows()));
        // The local reissue bank list leaves out the picked financing org 301.
        assertTrue(view.post("finorginfo", "301"));
        assertTrue(view.openF7("localreissuebank"));
        assertEquals(Arrays.asList(302L, 303L), Forms.ids(view.getListRows()));
        assertTrue(view.openF7("org"));
        // In reissue mode, opening the org list clears the applying org.
        assertNull(value("applyorg"));
    }

    @Test
    void pickListsAreOpenOutsideReissueAndKeepApplyOrg() {
        // Outside reissue, the bank list keeps all three banks even with 301 picked, and opening
        // the org list keeps the applying org. In reissue with no financing org, the list is again
        // complete.
        assertTrue(view.post("finorginfo", "301"));
        assertTrue(view.openF7("localreissuebank"));
        assertEquals(3, view.getListRows().size());
        assertTrue(view.post("applyorg", "101"));
        assertTrue(view.openF7("org"));
        assertEquals(101L, id("applyorg"));
        assertTrue(view.post("isreissue", "true"));
        assertTrue(view.post("finorginfo", ""));
        assertTrue(view.openF7("localreissuebank"));
        assertEquals(3, view.getListRows().size());
    }

    @Test
    void startAfterExpiryIsRefusedWithTip() {
        assertTrue(view.post("startdate", "2026-03-01"));
        assertTrue(view.post("expiredate", "2026-12-31"));
        // 2027-01-01 is after the expiry 2026-12-31, so the post is refused and the start rolls
        // back to 2026-03-01.
        assertFalse(view.post("startdate", "2027-01-01"));
        assertEquals(Collections.singletonList(START_AFTER_EXPIRY), view.getTips());
        assertEquals(date("2026-03-01"), value("startdate"));
    }

    @Test
    void dateCheckRefusesEarlyExpiryAndPassesEqualAndEmptyDates() {
        assertTrue(view.post("expiredate", "2026-12-31"));
        assertTrue(view.post("startdate", "2026-06-01"));
        // An expiry of 2026-05-31, before the start 2026-06-01, is refused with its own tip, and
        // the old expiry 2026-12-31 stays.
        assertFalse(view.post("expiredate", "2026-05-31"));
        assertEquals(Collections.singletonList("开函到期日不能早于开函起始日。"), view.getTips());
        assertEquals(date("2026-12-31"), value("expiredate"));
        // Equal dates pass, and a date paired with an empty one is not checked, so the tip count
        // stays at one.
        assertTrue(view.post("expiredate", "2026-06-01"));
        assertTrue(view.post("startdate", "2026-06-01"));
        assertTrue(view.post("expiredate", ""));
        assertTrue(view.post("startdate", "2027-01-01"));
        assertTrue(view.post("expiredate", "2028-01-01"));
        assertTrue(view.post("startdate", ""));
        assertEquals(1, view.getTips().size());
    }

    @Test
    void startTermAndExpiryDeriveEachOther() {
        assertTrue(view.post("startdate", "2026-01-15"));
        // 2026-01-15 plus 1y6m gives 2027-07-15. An expiry of 2027-01-20 is one year and five days
        // after the start, so the term reads 1y5d.
        assertTrue(view.post("guaranteeterm", "1y6m"));
        assertEquals(date("2027-07-15"), value("expiredate"));
        assertTrue(view.post("expiredate", "2027-01-20"));
        assertEquals("1y5d", value("guaranteeterm"));
        // Clearing the start clears both the term and the expiry.
        assertTrue(view.post("startdate", ""));
        assertNull(value("guaranteeterm"));
        assertNull(value("expiredate"));
    }

    @Test
    void newStartKeepsOrDerivesExpiryAndClearedExpiryClearsTerm() {
        assertTrue(view.post("expiredate", "2026-12-31"));
        // With no term, a new start keeps the typed expiry and derives no term.
        assertTrue(view.post("startdate", "2026-02-01"));
        assertEquals(date("2026-12-31"), value("expiredate"));
        assertNull(value("guaranteeterm"));
        assertTrue(view.post("guaranteeterm", "6m"));
        // With term 6m, start 2026-03-10 gives expiry 2026-09-10. Clearing the term keeps that
        // expiry, while clearing the expiry clears the term.
        assertTrue(view.post("startdate", "2026-03-10"));
        assertEquals(date("2026-09-10"), value("expiredate"));
        assertTrue(view.post("guaranteeterm", ""));
        assertEquals(date("2026-09-10"), value("expiredate"));
        assertTrue(view.post("guaranteeterm", "1y"));
        assertTrue(view.post("expiredate", ""));
        assertNull(value("guaranteeterm"));
    }

    @Test
    void amountRateAndFeeDeriveEachOther() {
        // 10000 × 1.5% = 150, shown at scale 2 of currency 1. A fee of 300 gives back 300 / 10000
        // × 100 = 3.00 percent.
        assertTrue(view.post("amount", "10000"));
        assertTrue(view.post("comprehfeerate", "1.5"));
        assertEquals(new BigDecimal("150.00"), value("estimatedtotalfee"));
        assertTrue(view.post("estimatedtotalfee", "300"));
        assertEquals(new BigDecimal("3.00"), value("comprehfeerate"));
    }

    @Test
    void feeScaleFollowsCurrencyElseSixAndEmptyAmountLeavesRate() {
        // With no amount, a fee of 300 leaves the rate at 2.
        assertTrue(view.post("comprehfeerate", "2"));
        assertTrue(view.post("estimatedtotalfee", "300"));
        assertEquals(new BigDecimal("2"), value("comprehfeerate"));
        // Org 101 brings currency 2 with scale 4, so 3 × 2% = 0.06 shows as 0.0600.
        assertTrue(view.post("org", "101"));
        assertTrue(view.post("amount", "3"));
        assertEquals(new BigDecimal("0.0600"), value("estimatedtotalfee"));
        // Without a currency the scale is 6: a fee of 1 on amount 3 gives 1 / 3 × 100 = 33.333333,
        // and an empty rate gives a fee of 0.000000.
        assertTrue(view.post("currency", ""));
        assertTrue(view.post("estimatedtotalfee", "1"));
        assertEquals(new BigDecimal("33.333333"), value("comprehfeerate"));
        assertTrue(view.post("comprehfeerate", ""));
        assertEquals(new BigDecimal("0.000000"), value("estimatedtotalfee"));
    }

    @Test
    void newFinancingOrgClearsLocalReissueBank() {
        // Picking another financing org clears the local reissue bank chosen under the old one.
        assertTrue(view.post("finorginfo", "301"));
        assertTrue(view.openF7("localreissuebank"));
        assertTrue(view.pick(302L));
        assertEquals(302L, id("localreissuebank"));
        assertTrue(view.openF7("finorginfo"));
        assertTrue(view.pick(303L));
        assertNull(value("localreissuebank"));
    }
}
