// Replacement of the shared treasury library: an org's base currency and the exchange rate between currencies.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {
    /** The org's currency record. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org").getDynamicObject("currency");
    }

    /**
     * The rate of the latest bd_exrate record from the one currency to the other effective on or before the date;
     * else 1 / the rate of the latest reverse record (scale 10); else null.
     */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        Optional<DynamicObject> direct = latestRate(fromCurrencyId, toCurrencyId, date);
        if (direct.isPresent()) {
            return direct.get().getBigDecimal("rate");
        }
        return latestRate(toCurrencyId, fromCurrencyId, date)
                .map(reverse -> BigDecimal.ONE.divide(reverse.getBigDecimal("rate"), 10, RoundingMode.HALF_UP))
                .orElse(null);
    }

    private static Optional<DynamicObject> latestRate(Long fromCurrencyId, Long toCurrencyId, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId);
        return Stream.of(BusinessDataServiceHelper.load("bd_exrate", "rate,effectdate", filter.toArray()))
                .filter(rate -> !rate.getDate("effectdate").after(date))
                .max(Comparator.comparing(rate -> rate.getDate("effectdate")));
    }
}
