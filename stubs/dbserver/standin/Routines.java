// The project's stand-in for the desktop program's SQL Server database (a test/try tool, not part of the app):
// its stored procedures and functions, each registered in H2 as an alias under the method's name.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Stock is the sum of line quantities times the document's Operator. A line that adds stock is a delivery; a line that
 * takes stock is linked to the deliveries it used in ZaleznosciPZWZ (FIFO or LIFO per MetodaLiczeniaWartosci). A shift
 * (ZL, MM) is a negative line of the source item and a positive line (IDRodzic = the negative one) of the target item,
 * the latter on the linked PrzesunieciaMM target document. Too little stock fails with the item id as the message.
 */
public class Routines {
    /** Receipt lines with what is left of them at date ?1 (lines and issues dated later do not count). */
    private static final String DETAIL = "SELECT e.IDElementuRuchuMagazynowego AS IDElementuPZ, t.IDTowaru, t.Nazwa, t.KodKreskowy,"
            + " j.Nazwa AS Jednostka, CAST(e.Ilosc * r.Operator - COALESCE((SELECT SUM(z.Ilosc) FROM ZaleznosciPZWZ z"
            + " JOIN ElementRuchuMagazynowego w ON w.IDElementuRuchuMagazynowego = z.IDElementuWZ"
            + " JOIN RuchMagazynowy rw ON rw.IDRuchuMagazynowego = w.IDRuchuMagazynowego"
            + " WHERE z.IDElementuPZ = e.IDElementuRuchuMagazynowego AND rw.Data <= ?1), 0) AS DECIMAL(18,6)) AS ilosc,"
            + " e.CenaJednostkowa, e.NumerSerii, e.DataWaznosci, r.NrDokumentu, r.Data AS DataDokumentu, r.IDRuchuMagazynowego,"
            + " t.IDMagazynu, e.IDWarehouseLocation, l.LocationCode, l.LocationName FROM ElementRuchuMagazynowego e"
            + " JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego JOIN Towar t ON t.IDTowaru = e.IDTowaru"
            + " LEFT JOIN JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary"
            + " LEFT JOIN WarehouseLocations l ON l.IDWarehouseLocation = e.IDWarehouseLocation"
            + " WHERE e.Ilosc * r.Operator > 0 AND r.Data <= ?1";
    private static final String STOCK = "SELECT * FROM (" + DETAIL + ") s WHERE s.ilosc > 0";
    private static final Timestamp EVER = Timestamp.valueOf("9999-12-31 00:00:00");
    private static final String ITEM_COLUMNS = "Nazwa, KodKreskowy, IDJednostkiMiary, IDVatRate, StanMinimalny, StanMaksymalny, Uwagi,"
            + " Zdjecie, Usluga, Produkt, UseSerialNumbers, Archiwalny, CenaZakupu, CenaSprzedazy, DomyslnaMarza, RentUnitID,"
            + " RentPriceNet, RentPriceGross, RentDepositNet, RentDepositGross";

    // Stored procedures

    public static void UtworzRuchMagazynowy(Connection c, String date, String remarks, Integer type, Integer warehouse,
            String number, Integer account, Integer id) throws SQLException {
        ProcOut.out(6, newDocument(c, date, remarks, type, warehouse, number, account, null));
    }

    public static void CreateDocument(Connection c, String date, String remarks, Integer type, Integer warehouse, String number,
            Integer account, Integer user, Integer algorithm, Integer invoice, Integer id) throws SQLException {
        int doc = newDocument(c, date, remarks, type, warehouse, number, account, user);
        Timestamp d = date(date);
        update(c, "INSERT INTO RentalDocuments (IDDocument, IssuedDate, DateFrom, DateTo, IDStatus, Created, Modified) VALUES (?, ?, ?, ?,"
                + " (SELECT MIN(IDRentalStatus) FROM RentalStatus WHERE BITAND(SetUpAction, 1) > 0), NOW(), NOW())", doc, d, d, d);
        if (invoice != null) {
            update(c, "INSERT INTO DocumentRelations (ID1, IDType1, ID2, IDType2) VALUES (?, ?, ?, 17)", doc, type, invoice);
        }
        ProcOut.out(9, doc);
    }

    public static int UtworzElement(Connection c, Integer doc, Integer item, Double quantity, Double price, String remarks,
            Integer parent, Integer user) throws SQLException {
        return line(c, doc, item, decimal(quantity), price, remarks, parent, user, null, null);
    }

    public static void SaveElement(Connection c, Integer doc, Integer id, Integer item, BigDecimal quantity, Double price,
            String remarks, Integer user, String guid, String unused, Integer unused2) throws SQLException {
        ProcOut.out(1, line(c, doc, item, decimal(quantity), price, remarks, null, user, null, guid));
    }

    public static void SaveArticleShiftElement(Connection c, Integer srcId, Integer dstId, Integer doc, Integer srcItem,
            Integer dstItem, BigDecimal quantity, String remarks, String lot, String expiry, Integer user, Integer location,
            String guid) throws SQLException {
        int[] ids = shift(c, doc, srcItem, dstItem, decimal(quantity), remarks, lot, date(expiry), user, location, guid);
        ProcOut.out(0, ids[0]);
        ProcOut.out(1, ids[1]);
    }

    /** A rental line takes stock; a return line adds it and records which rented lines it returns (Parameters rows). */
    public static void SaveRentalDocumentElement(Connection c, Integer id, Integer doc, Integer item, Double quantity,
            Double priceNet, Double priceGross, Integer vat, Double depositNet, Double depositGross, Integer unit,
            String remarks, Integer user, Integer location, String unused, String guid) throws SQLException {
        boolean isReturn = operator(c, doc) > 0 && guid != null;
        if (isReturn) {
            for (Object[] p : rows(c, "SELECT IntParam, DecParam FROM Parameters WHERE GUID = ?", guid)) {
                Object left = one(c, "SELECT e.Ilosc - COALESCE((SELECT SUM(Amount) FROM RentalElementsRelations"
                        + " WHERE IDRentElement = e.IDElementuRuchuMagazynowego), 0) FROM ElementRuchuMagazynowego e"
                        + " WHERE e.IDElementuRuchuMagazynowego = ?", p[0]);
                if (decimal(p[1]).compareTo(decimal(left)) > 0) throw new SQLException(String.valueOf(item));
            }
        }
        int line = line(c, doc, item, decimal(quantity), priceNet, remarks, null, user, location, null);
        if (isReturn) {
            update(c, "INSERT INTO RentalElementsRelations (IDRentElement, IDReturnElement, Amount)"
                    + " SELECT IntParam, ?, DecParam FROM Parameters WHERE GUID = ?", line, guid);
        }
        update(c, "INSERT INTO RentalDocumentLines (IDRelatedDocumentLine, PriceNet, PriceGross, IDVat, IDRentalUnit, DepositNet,"
                + " DepositGross, Created, Modified) VALUES (?, ?, ?, ?, ?, ?, ?, NOW(), NOW())",
                line, priceNet, priceGross, vat, unit, depositNet, depositGross);
        ProcOut.out(0, line);
    }

    /** A correction line brings the stock to the counted quantity. */
    public static void SaveCorrectionElement(Connection c, Integer id, Integer doc, Integer item, Double quantity, Double price,
            String remarks, String lot, Timestamp expiry, String unused, Integer user) throws SQLException {
        BigDecimal diff = decimal(quantity).subtract(decimal(one(c, "SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = ?", item)));
        List<Object[]> used = diff.signum() < 0 ? allocate(c, item, diff.negate(), null) : Collections.<Object[]>emptyList();
        link(c, addLine(c, doc, item, diff, price, remarks, null, user, blank(lot), expiry, null), used);
    }

    /** A stock-taking line records the counted quantity; a recount (id > 0) replaces the earlier line. */
    public static void SaveInventoryElement(Connection c, Integer id, Integer doc, Integer item, Double quantity, Double price,
            String remarks, String lot, Timestamp expiry, String unused, Integer user) throws SQLException {
        if (quantity != null && quantity < 0) throw new SQLException(String.valueOf(item));
        if (id != null && id > 0) removeLines(c, String.valueOf(id));
        addLine(c, doc, item, decimal(quantity), price, remarks, null, user, blank(lot), expiry, null);
    }

    /** Moves the serial named in the Parameters row to the transfer's target warehouse (copying the item if needed). */
    public static void AddSerialsToInterbranchTransferDocument(Connection c, Integer doc, Integer srcWarehouse,
            Integer dstWarehouse, Integer location, String guid, Integer user) throws SQLException {
        Object[] p = serialParameter(c, guid);
        int item = ((Number) p[2]).intValue();
        Object target = one(c, "SELECT MIN(d.IDTowaru) FROM Towar s JOIN Towar d ON d.Nazwa = s.Nazwa"
                + " AND COALESCE(d.KodKreskowy, '') = COALESCE(s.KodKreskowy, '') WHERE s.IDTowaru = ? AND d.IDMagazynu = ?", item, dstWarehouse);
        serialShift(c, doc, item, target == null ? KopiujTowar(c, item, dstWarehouse) : ((Number) target).intValue(), location, guid, user, p);
    }

    public static void AddSerialsToLocationChangeDocument(Connection c, Integer doc, Integer location, String guid, Integer user)
            throws SQLException {
        Object[] p = serialParameter(c, guid);
        int item = ((Number) p[2]).intValue();
        serialShift(c, doc, item, item, location, guid, user, p);
    }

    /** Creates an item (unit and group found or created by name) and returns its id. */
    public static int DodajTowar(Connection c, String name, String barcode, String unit, Integer warehouse, String group,
            Double buyPrice, Double sellPrice, Double margin, Double minimum, Double maximum, Boolean service, Integer packageId)
            throws SQLException {
        Object unitId = blank(unit) == null ? one(c, "SELECT MIN(IDJednostkiMiary) FROM JednostkaMiary")
                : one(c, "SELECT MIN(IDJednostkiMiary) FROM JednostkaMiary WHERE Nazwa = ?", unit);
        if (unitId == null) unitId = insert(c, "INSERT INTO JednostkaMiary (Nazwa) VALUES (?)", unit);
        return insert(c, "INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDGrupyTowarow, CenaZakupu, CenaSprzedazy,"
                + " DomyslnaMarza, StanMinimalny, StanMaksymalny, Usluga) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", name, barcode, unitId,
                warehouse, group(c, group, warehouse), buyPrice, sellPrice, margin, minimum, maximum, Boolean.TRUE.equals(service) ? 1 : 0);
    }

    /** Copies an item into another warehouse and returns the copy's id. */
    public static int KopiujTowar(Connection c, Integer item, Integer warehouse) throws SQLException {
        Object group = one(c, "SELECT g.Nazwa FROM Towar t JOIN GrupyTowarow g ON g.IDGrupyTowarow = t.IDGrupyTowarow WHERE t.IDTowaru = ?", item);
        return insert(c, "INSERT INTO Towar (IDMagazynu, IDGrupyTowarow, " + ITEM_COLUMNS + ") SELECT ?, ?, " + ITEM_COLUMNS
                + " FROM Towar WHERE IDTowaru = ?", warehouse, group(c, (String) group, warehouse), item);
    }

    public static void EnableSerialNumbers(Connection c, Integer item) throws SQLException {
        update(c, "UPDATE Towar SET UseSerialNumbers = 1 WHERE IDTowaru = ?", item);
    }

    /** Deletes a line (both lines of a shift), unless goods it received have been issued since. */
    public static void UsunElement(Connection c, Integer id) throws SQLException {
        String ids = list(c, "SELECT IDElementuRuchuMagazynowego FROM ElementRuchuMagazynowego WHERE ? IN (IDElementuRuchuMagazynowego, IDRodzic)"
                + " OR IDElementuRuchuMagazynowego = (SELECT IDRodzic FROM ElementRuchuMagazynowego WHERE IDElementuRuchuMagazynowego = ?)", id, id);
        String docs = list(c, "SELECT DISTINCT IDRuchuMagazynowego FROM ElementRuchuMagazynowego WHERE IDElementuRuchuMagazynowego IN (" + ids + ")");
        checkUnused(c, ids);
        removeLines(c, ids);
        revalue(c, docs);
    }

    /** Deletes a document; one a transfer (PrzesunieciaMM) refers to fails on FK_PrzesunieciaMM_RuchMagazynowy. */
    public static void UsunRuchMagazynowy(Connection c, Integer doc) throws SQLException {
        String ids = list(c, "SELECT IDElementuRuchuMagazynowego FROM ElementRuchuMagazynowego WHERE IDRuchuMagazynowego = ?", doc);
        checkUnused(c, ids);
        update(c, "DELETE FROM RuchMagazynowy WHERE IDRuchuMagazynowego = ?", doc);
        removeLines(c, ids);
        update(c, "DELETE FROM RentalDocuments WHERE IDDocument = ?", doc);
    }

    // Scalar functions

    public static Double OrderValue(Connection c, Integer order, Integer rate) throws SQLException {
        return number(one(c, "SELECT SUM(Quantity * PriceNet) FROM OrderLines WHERE IDOrder = ?", order));
    }

    /** Quantity issued for an order line on the issue documents related to its order. */
    public static Double OrderLineRealization(Connection c, Integer orderLine) throws SQLException {
        return number(one(c, "SELECT SUM(e.Ilosc) FROM OrderLines ol JOIN DocumentRelations d ON d.ID2 = ol.IDOrder AND d.IDType2 IN (14, 15, 16)"
                + " JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = d.ID1 AND r.IDRodzajuRuchuMagazynowego = d.IDType1"
                + " JOIN ElementRuchuMagazynowego e ON e.IDRuchuMagazynowego = r.IDRuchuMagazynowego AND e.IDTowaru = ol.IDItem"
                + " WHERE ol.IDOrderLine = ?", orderLine));
    }

    public static Double InvoiceValue(Connection c, Integer invoice, Integer rate, Integer rounded) throws SQLException {
        return number(one(c, "SELECT SUM(Quantity * PriceNet) FROM InvoiceLines WHERE IDInvoice = ?", invoice));
    }

    public static Double InvoiceGrossValue(Connection c, Integer invoice, Integer rate, Integer rounded) throws SQLException {
        return number(one(c, "SELECT SUM(Quantity * PriceGross) FROM InvoiceLines WHERE IDInvoice = ?", invoice));
    }

    public static Double InvoiceVatValue(Connection c, Integer invoice, Integer rate, Integer rounded) throws SQLException {
        return InvoiceGrossValue(c, invoice, rate, rounded) - InvoiceValue(c, invoice, rate, rounded);
    }

    public static Integer GetBaseDocumentTypeID(Connection c, Integer type) throws SQLException {
        Object base = one(c, "SELECT COALESCE(IDBaseType, IDRodzajuRuchuMagazynowego) FROM RodzajRuchuMagazynowego"
                + " WHERE IDRodzajuRuchuMagazynowego = ?", type);
        return base == null ? type : Integer.valueOf(((Number) base).intValue());
    }

    /** What the given quantity of an item would take out of its deliveries (the rest at the purchase price). */
    public static Double WartoscTowaruDlaIlosci(Connection c, Integer item, BigDecimal quantity, Timestamp date) throws SQLException {
        BigDecimal need = decimal(quantity), value = BigDecimal.ZERO;
        for (Object[] d : deliveries(c, item)) {
            BigDecimal q = need.min((BigDecimal) d[1]);
            value = value.add(q.multiply(decimal(d[2])));
            need = need.subtract(q);
        }
        return value.add(need.multiply(decimal(one(c, "SELECT CenaZakupu FROM Towar WHERE IDTowaru = ?", item)))).doubleValue();
    }

    /**
     * Only text that BigDecimal can parse after trimming gives 1 here, so a lone sign or currency
     * sign such as '+' or '$' gives 0, unlike SQL Server's ISNUMERIC, which gives 1 for those.
     */
    public static Integer ISNUMERIC(Connection c, String text) {
        try {
            new BigDecimal(text.trim());
            return 1;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Table functions

    /** Stock per delivery at a date. */
    public static ResultSet StanySzczegolowo(Connection c, Timestamp date) throws SQLException {
        return table(c, STOCK, date != null ? date : now());
    }

    /** Stock per item at a date. */
    public static ResultSet StanyWDniu(Connection c, Timestamp date) throws SQLException {
        return table(c, "SELECT t.IDTowaru AS IdTowaru, t.Nazwa, t.KodKreskowy, j.Nazwa AS Jednostka,"
                + " CAST(COALESCE(q.ilosc, 0) AS DECIMAL(18,6)) AS ilosc, CAST(COALESCE(q.ilosc, 0) AS DECIMAL(18,6)) AS SumaIlosci,"
                + " CAST(COALESCE(v.wartosc, 0) AS DECIMAL(18,4)) AS SumaWartosci, t.IDMagazynu FROM Towar t"
                + " LEFT JOIN JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary LEFT JOIN (SELECT e.IDTowaru, SUM(e.Ilosc * r.Operator) AS ilosc"
                + " FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.Data <= ?1"
                + " GROUP BY e.IDTowaru) q ON q.IDTowaru = t.IDTowaru LEFT JOIN (SELECT IDTowaru, SUM(ilosc * CenaJednostkowa) AS wartosc"
                + " FROM (" + STOCK + ") d GROUP BY IDTowaru) v ON v.IDTowaru = t.IDTowaru", date != null ? date : now());
    }

    /** Every line of an item with its document's type and date. */
    public static ResultSet HistoriaTowaru(Connection c, Integer item) throws SQLException {
        return table(c, "SELECT e.IDElementuRuchuMagazynowego, e.CenaJednostkowa, e.Ilosc, r.IDRodzajuRuchuMagazynowego, r.Data, r.NrDokumentu"
                + " FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego"
                + " WHERE e.IDTowaru = ?1", item);
    }

    // Helpers

    private static int newDocument(Connection c, String date, String remarks, Integer type, Integer warehouse, String number,
            Integer account, Integer user) throws SQLException {
        Object op = one(c, "SELECT Operator FROM RodzajRuchuMagazynowego WHERE IDRodzajuRuchuMagazynowego = ?", type);
        if (op == null) throw new SQLException("Unknown document type " + type);
        Timestamp d = date(date) != null ? date(date) : now();
        return insert(c, "INSERT INTO RuchMagazynowy (IDRodzajuRuchuMagazynowego, NrDokumentu, Data, Uwagi, IDMagazynu, IDKontrahenta,"
                + " IDCompany, IDUzytkownika, Utworzono, Zmodyfikowano, Operator) VALUES (?, ?, ?, ?, ?, ?,"
                + " (SELECT MIN(IDKontrahenta) FROM Kontrahent WHERE CzyGlownaFirma = 1), ?, NOW(), NOW(), ?)",
                type, blank(number) != null ? number : number(c, type, warehouse, d), d, remarks, warehouse, account, user, op);
    }

    /** The first free number made from the type's NumberTemplate ($ run = counter; yyyy, yy, mm, dd, MAG). */
    private static String number(Connection c, Integer type, Integer warehouse, Timestamp date) throws SQLException {
        Object template = one(c, "SELECT NumberTemplate FROM RodzajRuchuMagazynowego WHERE IDRodzajuRuchuMagazynowego = ?", type);
        Object symbol = one(c, "SELECT Symbol FROM Magazyn WHERE IDMagazynu = ?", warehouse);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String y = String.valueOf(cal.get(Calendar.YEAR));
        String t = (template == null ? "$$$$" : template.toString()).replace("yyyy", y).replace("yy", y.substring(2))
                .replace("mm", String.format("%02d", cal.get(Calendar.MONTH) + 1))
                .replace("dd", String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))).replace("MAG", symbol == null ? "" : symbol.toString());
        int at = t.indexOf('$'), n = 0;
        if (at < 0) return t;
        while (at + n < t.length() && t.charAt(at + n) == '$') n++;
        for (int k = 1; ; k++) {
            String nr = t.substring(0, at) + String.format("%0" + n + "d", k) + t.substring(at + n);
            if (one(c, "SELECT 1 FROM RuchMagazynowy WHERE NrDokumentu = ?", nr) == null) return nr;
        }
    }

    /** Adds a line; on a document that takes stock, links it to the deliveries it uses. */
    private static int line(Connection c, Integer doc, Integer item, BigDecimal quantity, Double price, String remarks,
            Integer parent, Integer user, Integer location, String guid) throws SQLException {
        List<Object[]> used = operator(c, doc) < 0 ? allocate(c, item, quantity, guid) : Collections.<Object[]>emptyList();
        int id = addLine(c, doc, item, quantity, price, remarks, parent, user, null, null, location);
        link(c, id, used);
        return id;
    }

    /** Moves stock from one item (or location) to another; returns the ids of the negative and the positive line. */
    private static int[] shift(Connection c, Integer doc, Integer srcItem, Integer dstItem, BigDecimal quantity, String remarks,
            String lot, Timestamp expiry, Integer user, Integer location, String guid) throws SQLException {
        List<Object[]> used = allocate(c, srcItem, quantity, guid);
        BigDecimal value = BigDecimal.ZERO;
        for (Object[] u : used) value = value.add(((BigDecimal) u[1]).multiply(decimal(u[2])));
        BigDecimal price = quantity.signum() > 0 ? value.divide(quantity, 4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        Object[] first = used.isEmpty() ? new Object[6] : used.get(0);
        lot = blank(lot) != null ? lot : (String) first[4];
        expiry = expiry != null ? expiry : (Timestamp) first[5];
        int out = addLine(c, doc, srcItem, quantity.negate(), price, remarks, null, user, lot, expiry, (Integer) first[3]);
        link(c, out, used);
        Object target = one(c, "SELECT MAX(IDRuchuMagazynowegoDo) FROM PrzesunieciaMM WHERE IDRuchuMagazynowegoZ = ?", doc);
        int in = addLine(c, target == null ? doc : ((Number) target).intValue(), dstItem, quantity, price, remarks, out, user, lot, expiry, location);
        return new int[] {out, in};
    }

    /** {IntParam = line holding the serial, StringParam = serial, that line's item} of a serial hand-over. */
    private static Object[] serialParameter(Connection c, String guid) throws SQLException {
        List<Object[]> p = rows(c, "SELECT p.IntParam, p.StringParam, e.IDTowaru FROM Parameters p"
                + " JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = p.IntParam WHERE p.GUID = ?", guid);
        if (p.isEmpty()) throw new SQLException("No serial number passed for " + guid);
        return p.get(0);
    }

    private static void serialShift(Connection c, Integer doc, int srcItem, int dstItem, Integer location, String guid, Integer user,
            Object[] p) throws SQLException {
        for (int id : shift(c, doc, srcItem, dstItem, BigDecimal.ONE, "", null, null, user, location, guid)) {
            update(c, "INSERT INTO SerialNumbers (IDElementuRuchuMagazynowego, Number) VALUES (?, ?)", id, p[1]);
        }
    }

    private static int addLine(Connection c, Integer doc, Integer item, BigDecimal quantity, Object price, String remarks,
            Integer parent, Integer user, String lot, Timestamp expiry, Integer location) throws SQLException {
        int id = insert(c, "INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, IDRodzic,"
                + " Uzytkownik, NumerSerii, DataWaznosci, IDWarehouseLocation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                doc, item, quantity, price, remarks, parent, user, lot, expiry, location);
        revalue(c, String.valueOf(doc));
        return id;
    }

    private static void revalue(Connection c, String docs) throws SQLException {
        update(c, "UPDATE RuchMagazynowy SET WartoscDokumentu = (SELECT COALESCE(SUM(ABS(Ilosc) * CenaJednostkowa), 0) FROM ElementRuchuMagazynowego e"
                + " WHERE e.IDRuchuMagazynowego = RuchMagazynowy.IDRuchuMagazynowego), Zmodyfikowano = NOW() WHERE IDRuchuMagazynowego IN (" + docs + ")");
    }

    private static int operator(Connection c, Integer doc) throws SQLException {
        Object op = one(c, "SELECT Operator FROM RuchMagazynowy WHERE IDRuchuMagazynowego = ?", doc);
        if (op == null) throw new SQLException("No document " + doc);
        return ((Number) op).intValue();
    }

    /** Deliveries of an item with stock left, in issue order: {line id, left, price, location, lot, expiry}. */
    private static List<Object[]> deliveries(Connection c, Integer item) throws SQLException {
        String order = "LIFO".equalsIgnoreCase(String.valueOf(one(c, "SELECT Wartosc FROM Ustawienia WHERE Nazwa = 'MetodaLiczeniaWartosci'")))
                ? " DESC" : "";
        return rows(c, "SELECT IDElementuPZ, ilosc, CenaJednostkowa, IDWarehouseLocation, NumerSerii, DataWaznosci FROM (" + STOCK
                + ") s WHERE IDTowaru = ?2 ORDER BY DataDokumentu" + order + ", IDElementuPZ" + order, EVER, item);
    }

    /** Picks the deliveries an issue uses: those named in the Parameters rows of guid first, then FIFO/LIFO. */
    private static List<Object[]> allocate(Connection c, Integer item, BigDecimal quantity, String guid) throws SQLException {
        List<Object[]> used = new ArrayList<>();
        Object service = one(c, "SELECT Usluga FROM Towar WHERE IDTowaru = ?", item);
        if (quantity.signum() <= 0 || service != null && ((Number) service).intValue() == 1) return used;
        List<Object[]> all = deliveries(c, item);
        BigDecimal need = quantity;
        if (guid != null) {
            for (Object[] p : rows(c, "SELECT IntParam, DecParam FROM Parameters WHERE GUID = ? ORDER BY IDParameter", guid)) {
                for (Object[] d : all) if (d[0].equals(p[0])) need = take(used, d, need, decimal(p[1]).min(need));
            }
        }
        for (Object[] d : all) need = take(used, d, need, need);
        if (need.signum() > 0) throw new SQLException(String.valueOf(item));
        return used;
    }

    private static BigDecimal take(List<Object[]> used, Object[] delivery, BigDecimal need, BigDecimal wanted) {
        BigDecimal q = wanted.min((BigDecimal) delivery[1]);
        if (q.signum() <= 0) return need;
        delivery[1] = ((BigDecimal) delivery[1]).subtract(q);
        Object[] u = delivery.clone();
        u[1] = q;
        used.add(u);
        return need.subtract(q);
    }

    private static void link(Connection c, int line, List<Object[]> used) throws SQLException {
        for (Object[] u : used) {
            update(c, "INSERT INTO ZaleznosciPZWZ (IDElementuPZ, IDElementuWZ, Ilosc) VALUES (?, ?, ?)", u[0], line, u[1]);
        }
    }

    private static void checkUnused(Connection c, String ids) throws SQLException {
        if (one(c, "SELECT 1 FROM ZaleznosciPZWZ WHERE IDElementuPZ IN (" + ids + ") AND IDElementuWZ NOT IN (" + ids + ")") != null) {
            throw new SQLException("Goods of this document have already been issued");
        }
    }

    private static void removeLines(Connection c, String ids) throws SQLException {
        String in = " IN (" + ids + ")";
        update(c, "DELETE FROM ZaleznosciPZWZ WHERE IDElementuPZ" + in + " OR IDElementuWZ" + in);
        update(c, "DELETE FROM SerialNumbers WHERE IDElementuRuchuMagazynowego" + in);
        update(c, "DELETE FROM RentalDocumentLines WHERE IDRelatedDocumentLine" + in);
        update(c, "DELETE FROM RentalElementsRelations WHERE IDRentElement" + in + " OR IDReturnElement" + in);
        update(c, "DELETE FROM ElementRuchuMagazynowego WHERE IDElementuRuchuMagazynowego" + in);
    }

    private static Integer group(Connection c, String name, Integer warehouse) throws SQLException {
        if (blank(name) == null) return null;
        Object id = one(c, "SELECT MIN(IDGrupyTowarow) FROM GrupyTowarow WHERE Nazwa = ? AND IDMagazynu = ?", name, warehouse);
        return id != null ? ((Number) id).intValue() : insert(c, "INSERT INTO GrupyTowarow (Nazwa, IDMagazynu) VALUES (?, ?)", name, warehouse);
    }

    private static String blank(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    private static Double number(Object o) {
        return decimal(o).doubleValue();
    }

    /** Rounded to the quantity columns' 6 decimals: the app sends new BigDecimal(double), e.g. 0.1000000000000000055... */
    private static BigDecimal decimal(Object o) {
        return (o == null ? BigDecimal.ZERO : new BigDecimal(o.toString())).setScale(6, RoundingMode.HALF_UP);
    }

    /** 'yyyy-MM-dd', 'yyyy-MM-ddTHH:mm:ss[.SSS]' as the app sends dates. */
    private static Timestamp date(String s) {
        if (blank(s) == null) return null;
        s = s.trim().replace('T', ' ');
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static PreparedStatement bind(PreparedStatement p, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
        return p;
    }

    private static List<Object[]> rows(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement p = bind(c.prepareStatement(sql), args); ResultSet r = p.executeQuery()) {
            int n = r.getMetaData().getColumnCount();
            while (r.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = r.getObject(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    private static Object one(Connection c, String sql, Object... args) throws SQLException {
        List<Object[]> rows = rows(c, sql, args);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** The first column of all rows as a comma list (or NULL), for IN (...). */
    private static String list(Connection c, String sql, Object... args) throws SQLException {
        StringBuilder b = new StringBuilder();
        for (Object[] r : rows(c, sql, args)) b.append(b.length() > 0 ? "," : "").append(r[0]);
        return b.length() > 0 ? b.toString() : "NULL";
    }

    private static void update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement p = bind(c.prepareStatement(sql), args)) {
            p.executeUpdate();
        }
    }

    private static int insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement p = bind(c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS), args)) {
            p.executeUpdate();
            try (ResultSet k = p.getGeneratedKeys()) {
                if (!k.next()) throw new SQLException("Nothing inserted");
                return k.getInt(1);
            }
        }
    }

    /** A table function's rows; H2 first asks for the columns only, over a jdbc:columnlist connection. */
    private static ResultSet table(Connection c, String sql, Object arg) throws SQLException {
        boolean columnsOnly = c.getMetaData().getURL().startsWith("jdbc:columnlist");
        PreparedStatement p = c.prepareStatement(columnsOnly ? "SELECT * FROM (" + sql + ") q WHERE 1 = 0" : sql);
        p.setObject(1, arg);
        return p.executeQuery();
    }
}
