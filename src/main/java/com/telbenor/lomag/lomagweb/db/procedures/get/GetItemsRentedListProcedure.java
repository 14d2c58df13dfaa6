/*
 * Loads, for one stock item, the rental lines that are still open at a given date and turns them
 * into Return_Rental_Item_Data objects. The constructor only stores the filters. executeProcedure
 * binds them into one SQL query, reads each grouped row into an object and stores the objects in a
 * field instead of returning them. Callers must therefore call executeProcedure first and then
 * read the rows with getRental_items on the same instance.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Return_Rental_Item_Data;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class GetItemsRentedListProcedure implements Procedure {

    /**
     * The three UNION ALL branches yield signed amounts for each rental line. The first adds the
     * rented quantity, the second subtracts amounts returned up to the date, and the third adds
     * back the amounts linked to the return element being edited, also counting them in Edycja.
     * Example: 10 rented and 10 returned, 3 of them through the edited element, gives Ilość 10 -
     * 10 + 3 = 3 and Edycja 3, so the row stays. Without an edited return it gives 0 and 0, and
     * HAVING drops it.
     */
    private static final String SELECT_ALL_ITEMS_Rented_STATEMENT =
            "SELECT\n" +
                    "IDR,\n" +
                    "IDElementuRuchuMagazynowego as 'ID',\n" +
                    "sum(Edycja) as 'Edycja',\n" +
                    "sum(Ilość) as 'Ilość',\n" +
                    "line.PriceNet as 'Cena netto',\n" +
                    "line.PriceGross as 'Cena brutto',\n" +
                    "units.Name as 'Jednostka rozliczeniowa',\n" +
                    "NrDokumentu as 'Nr dokumentu',\n" +
                    "Data as 'Data dokumentu',\n" +
                    "d.DateFrom , d.DateTo,\n" + //daty zwrotu i wypożyczenia
                    "Kontrahent " +
                    "FROM(" +
                    "-- wypożyczenia\n" +
                    "select r.IDRuchuMagazynowego as IDR, e.IDElementuRuchuMagazynowego, 0 as 'Edycja', e.ilosc as 'Ilość', r.NrDokumentu, r.Data, k.Nazwa as 'Kontrahent'\n" +
                    "FROM ElementRuchuMagazynowego e\n" +
                    "INNER JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego " +
                    "LEFT JOIN Kontrahent k ON k.IDKontrahenta = r.IDKontrahenta\n" +
                    "WHERE r.IDRodzajuRuchuMagazynowego = 25 AND e.IDTowaru = ? AND r.Data < ? AND (? IS NULL OR ? = r.IDKontrahenta)\n" +
                    "UNION ALL\n" +
                    "-- minus te które zostały już oddane\n" +
                    "SELECT rent.IDRuchuMagazynowego as IDR,el_rent.IDElementuRuchuMagazynowego, 0 as 'Edycja', -rel.Amount as 'Ilość', rent.NrDokumentu, rent.Data, k.Nazwa as 'Kontrahent'\n" +
                    "FROM dbo.RentalElementsRelations rel\n" +
                    "INNER JOIN ElementRuchuMagazynowego el_rent ON el_rent.IDElementuRuchuMagazynowego = rel.IDRentElement\n" +
                    "INNER JOIN RuchMagazynowy rent ON rent.IDRuchuMagazynowego = el_rent.IDRuchuMagazynowego\n" +
                    "INNER JOIN ElementRuchuMagazynowego el_return ON el_return.IDElementuRuchuMagazynowego = rel.IDReturnElement\n" +
                    "INNER JOIN RuchMagazynowy rentReturn ON rentReturn.IDRuchuMagazynowego = el_return.IDRuchuMagazynowego\n" +
                    "LEFT JOIN Kontrahent k ON k.IDKontrahenta = rent.IDKontrahenta\n"+
                    "WHERE rent.IDRodzajuRuchuMagazynowego = 25 AND el_rent.IDTowaru = ? AND rentReturn.Data <= ? AND (? IS NULL OR ? = rent.IDKontrahenta)\n"+
                    "UNION ALL\n"+
                    "-- z uwzględnieniem zwrotu edytowanego elementu\n"+
                    "SELECT r.IDRuchuMagazynowego as IDR,e.IDElementuRuchuMagazynowego, rel.Amount as 'Edycja', rel.Amount as 'Ilość', r.NrDokumentu, r.Data, k.Nazwa as 'Kontrahent'\n"+
                    "FROM dbo.RentalElementsRelations rel\n"+
                    "INNER JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = rel.IDRentElement\n"+
                    "INNER JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego\n"+
                    "LEFT JOIN Kontrahent k ON k.IDKontrahenta = r.IDKontrahenta\n"+
                    "WHERE rel.IDReturnElement = ?\n"+
                    ") Q INNER JOIN dbo.RentalDocumentLines line ON line.IDRelatedDocumentLine = IDElementuRuchuMagazynowego\n" +
                    "INNER JOIN dbo.RentalDocuments d ON Q.IDR = d.IDDocument\n"+
                    "LEFT JOIN dbo.RentalUnits units ON units.IDRentalUnit = line.IDRentalUnit\n"+
                    "GROUP BY IDR,IDElementuRuchuMagazynowego, line.PriceNet, line.PriceGross, units.Name, NrDokumentu, Data, d.DateFrom , d.DateTo, Kontrahent\n"+
                    "HAVING sum(Edycja) > 0 OR sum(Ilość) > 0";
    /**
     * Starts empty so that getRental_items returns an empty list, not null, before any execution.
     */
    private ArrayList<Return_Rental_Item_Data> rental_item_dataArrayList = new ArrayList<>();
    private Date date;
    /**
     * Bound to both placeholders of each "? IS NULL OR ? =" pair. A null value turns the
     * contractor filter off.
     */
    private String str_accountID;
    /**
     * When this is null, "rel.IDReturnElement = ?" is never true in SQL, so the third branch adds
     * no rows.
     */
    private String element_ID;
    private PreparedStatement _statement;
    private int item_id;

    /**
     * date must not be null, because executeProcedure formats it before it does anything else.
     */
    public GetItemsRentedListProcedure(String element_ID, int item_id, Date date, String str_accountID) {
        this.date = date;
        this.str_accountID = str_accountID;
        this.element_ID = element_ID;
        this.item_id = item_id;
    }

    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {
        // The date is bound as text built by Constants_Data.dateFormatter. Rentals must be
        // strictly before it (r.Data < ?), while returns on the same date still count
        // (rentReturn.Data <= ?).
        String str_date = Constants_Data.dateFormatter.format(date);
        Log.e("GetItemsRentedListProcedure SELECT_ALL_ITEMS_Rented_STATEMENT ", SELECT_ALL_ITEMS_Rented_STATEMENT);
        Log.e("GetItemsRentedListProcedure item_id ", "" + item_id);
        Log.e("GetItemsRentedListProcedure str_date ", "" + str_date);
        // The optional filters are logged only when they are non-empty.
        if (!TextUtils.isEmpty(element_ID))
            Log.e("GetItemsRentedListProcedure element_ID ", "" + element_ID);
        if (!TextUtils.isEmpty(str_accountID))
            Log.e("GetItemsRentedListProcedure str_accountID ", "" + str_accountID);

        // The statement is prepared before the try, so the finally block closes it whenever it
        // exists, even if binding or the query throws.
        _statement = connection.prepareStatement(SELECT_ALL_ITEMS_Rented_STATEMENT);
        try {

        // rentals
        _statement.setInt(1, item_id);
        _statement.setString(2, str_date);
        // The same account value fills both placeholders of the null-or-equal test.
        _statement.setString(3, str_accountID);
        _statement.setString(4, str_accountID);

        // already returned
        _statement.setInt(5, item_id);
        _statement.setString(6, str_date);
        _statement.setString(7, str_accountID);
        _statement.setString(8, str_accountID);

        // return element being edited
        _statement.setString(9, element_ID);

        Return_Rental_Item_Data rental_item_data;
        // The list is replaced on every execution, so rows do not pile up across calls. A list
        // that an earlier getter call returned keeps its old contents.
        rental_item_dataArrayList = new ArrayList<>();

        ResultSet rs = _statement.executeQuery();


        if (rs != null) {
            while (rs.next()) {
                // Each row has its own try, so one bad row is logged and skipped while the rest
                // are still read.
                try {
                    rental_item_data = new Return_Rental_Item_Data();
                    // The column labels are the aliases given in the query's outer SELECT. They
                    // must stay in step with it.
                    int _id = rs.getInt("ID");
                    double _edit_value = rs.getDouble("Edycja");
                    double _quantity = rs.getDouble("Ilość");
                    double _net_price = rs.getDouble("Cena netto");
                    double _gross_price = rs.getDouble("Cena brutto");
                    String _units_name = rs.getString("Jednostka rozliczeniowa");
                    String _nr_document = rs.getString("Nr dokumentu");
                    String _account_id = rs.getString("Kontrahent");

                    rental_item_data.setId(_id);
                    rental_item_data.setEdit_value(_edit_value);
                    rental_item_data.setQuantity(_quantity);
                    rental_item_data.setNet_price(_net_price);
                    rental_item_data.setGross_price(_gross_price);
                    rental_item_data.setUnit_name(_units_name);
                    rental_item_data.setDocument_number(_nr_document);
                    rental_item_data.setAcount_id(_account_id);

                    // Each of the three dates is read and converted in separate try blocks. A
                    // failure leaves only that date null and the row is still added.
                    Timestamp date_document = null;
                    try {
                        date_document = rs.getTimestamp("Data dokumentu");
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setDocument_date " + e.toString());
                    }
                    try {
                        Date new_date = null;
                        // The date is set to null first, so a failed conversion leaves null rather
                        // than a value from before.
                        rental_item_data.setDocument_date(new_date);
                        if (date_document != null) {
                            new_date = new Date(date_document.getTime());
                            rental_item_data.setDocument_date(new_date);
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setDocument_date " + e.toString());
                    }

                    // DateTo of the rental document is stored as the return date.
                    date_document = null;
                    try {
                        date_document = rs.getTimestamp("DateTo");
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setReturn_rental_date " + e.toString());
                    }
                    try {
                        Date new_date = null;
                        rental_item_data.setReturn_rental_date(new_date);
                        if (date_document != null) {
                            new_date = new Date(date_document.getTime());
                            rental_item_data.setReturn_rental_date(new_date);
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setReturn_rental_date " + e.toString());
                    }

                    // DateFrom of the rental document is stored as the rental date.
                    date_document = null;
                    try {
                        date_document = rs.getTimestamp("DateFrom");
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setRental_date " + e.toString());
                    }
                    try {
                        Date new_date = null;
                        rental_item_data.setRental_date(new_date);
                        if (date_document != null) {
                            new_date = new Date(date_document.getTime());
                            rental_item_data.setRental_date(new_date);
                        }
                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "GetItemsRentedListProcedure setRental_date " + e.toString());
                    }

                    rental_item_dataArrayList.add(rental_item_data);
                } catch (Exception ex) {
                    Log.e("GetItemsRentedListProcedure ", ex.toString());
                }
            }
        }


        } finally {
            // Closing the statement also closes its result set.
            _statement.close();
        }

        // Always null, because the results are only reachable through getRental_items.
        return null;
    }

    /**
     * Returns the list field itself, not a copy.
     */
    public ArrayList<Return_Rental_Item_Data> getRental_items() {
        Log.e("GetItemsRentedListProcedure rental_item_dataArrayList.size ", "" + rental_item_dataArrayList.size());
        return rental_item_dataArrayList;
    }

}
