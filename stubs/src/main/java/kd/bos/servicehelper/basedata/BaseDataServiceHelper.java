// Stand-in for the host platform: base-data helpers from the store: use range by organisation; unit conversions
// (bd_measureunitconv objects: material (empty = any material), srcunit, desunit, numerator, denominator; a row
// also converts the other way); a company's accounting info (its bos_org object's basecurrency and exratetable);
// exchange rates (bd_exrate objects: exratetable, srccurrency, tarcurrency, excval = direct rate (1 source =
// excval target), indirectexcval = indirect rate (1 target = indirectexcval source; 1/excval when empty),
// quotetype = true when the table quotes the pair indirectly, effectdate; the latest row in effect on the date).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

public class BaseDataServiceHelper {

    /** Base data an organisation may use: shared data (no create org), its own, or data assigned to it (useorg). */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return QFilter.isNull("createorg").or("createorg", "=", orgId).or("useorg", "=", orgId);
    }

    /** The same for several organisations; the third argument is not applied in the stand-in. */
    public static QFilter getBaseDataFilter(String entityId, List<Long> orgIds, Boolean flag) {
        return QFilter.isNull("createorg").or("createorg", "in", orgIds).or("useorg", "in", orgIds);
    }

    /** The conversion between two units of a material (a bd_measureunitconv object holding numerator and
     * denominator), or null when none is kept. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (Object material : new Object[] {materialId, null}) {
            for (boolean inverse : new boolean[] {false, true}) {
                QFilter filter = (material == null ? QFilter.isNull("material") : new QFilter("material", "=", material))
                        .and("srcunit", "=", inverse ? desUnitId : srcUnitId)
                        .and("desunit", "=", inverse ? srcUnitId : desUnitId);
                List<DynamicObject> rows = Store.load("bd_measureunitconv", filter.toArray(), null);
                if (!rows.isEmpty()) {
                    DynamicObject row = rows.get(0);
                    DynamicObject conv = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_measureunitconv"));
                    conv.set("numerator", inverse ? row.getInt("denominator") : row.getInt("numerator"));
                    conv.set("denominator", inverse ? row.getInt("numerator") : row.getInt("denominator"));
                    return conv;
                }
            }
        }
        return null;
    }

    /** The units a material's base unit converts to (its own or any material's conversions); the conversion type
     * is not applied in the stand-in. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convType) {
        List<Long> units = new ArrayList<>();
        QFilter material = QFilter.isNull("material").or("material", "=", materialId);
        for (DynamicObject row : Store.load("bd_measureunitconv", new QFilter[] {material}, null)) {
            Long src = (Long) Values.refPk(row, "srcunit");
            Long des = (Long) Values.refPk(row, "desunit");
            Long other = baseUnitId.equals(src) ? des : baseUnitId.equals(des) ? src : null;
            if (other != null && !units.contains(other)) {
                units.add(other);
            }
        }
        return units;
    }

    /** The same, with the base unit itself first when includeBaseUnit is true. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convType,
            Boolean includeBaseUnit) {
        List<Long> units = getAssistMUListResult(materialId, baseUnitId, convType);
        if (Boolean.TRUE.equals(includeBaseUnit) && !units.contains(baseUnitId)) {
            units.add(0, baseUnitId);
        }
        return units;
    }

    /** Keys baseCurrencyID and exchangeRateTableID of a company (those it has); null when no such org. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        DynamicObject company = companyId == null ? null : Store.reference("bos_org", companyId);
        if (company == null) {
            return null;
        }
        Map<String, Long> info = new HashMap<>(4);
        if (Values.refPk(company, "basecurrency") != null) {
            info.put("baseCurrencyID", (Long) Values.refPk(company, "basecurrency"));
        }
        if (Values.refPk(company, "exratetable") != null) {
            info.put("exchangeRateTableID", (Long) Values.refPk(company, "exratetable"));
        }
        return info;
    }

    /** The direct rate (1 source = rate target), null when none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        DynamicObject rate = findRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /** The direct or the indirect rate, null when none. */
    public static BigDecimal getExchangeRateByQuoteType(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId,
            Date date, boolean isIndirect) {
        DynamicObject rate = findRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rate == null) {
            return null;
        }
        return isIndirect ? indirect(rate) : rate.getBigDecimal("excval");
    }

    /** Keys exchangeRate (in the table's quotation) and quoteType (true = indirect); empty when none. */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tarCurrencyId, Long exRateTableId,
            Date date) {
        Map<String, Object> map = new HashMap<>(4);
        DynamicObject rate = findRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rate != null) {
            boolean quoteType = rate.getBoolean("quotetype");
            map.put("exchangeRate", quoteType ? indirect(rate) : rate.getBigDecimal("excval"));
            map.put("quoteType", quoteType);
        }
        return map;
    }

    private static BigDecimal indirect(DynamicObject rate) {
        BigDecimal indirect = rate.getBigDecimal("indirectexcval");
        if (indirect != null && indirect.signum() != 0) {
            return indirect;
        }
        BigDecimal direct = rate.getBigDecimal("excval");
        return direct == null || direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject findRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("srccurrency", "=", srcCurrencyId)
                .and("tarcurrency", "=", tarCurrencyId);
        if (date != null) {
            filter.and(QFilter.isNull("effectdate").or("effectdate", "<=", date));
        }
        List<DynamicObject> rates = Store.load("bd_exrate", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}
