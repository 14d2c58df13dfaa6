/*
 * Updates one existing stock item row in one of three modes chosen at construction. Mode 1 writes
 * only the archive flag and mode 2 only the serial-number flag. Any other mode first resolves the
 * measure unit and item group by name, inserting a row for either when none matches. It then binds
 * every field, streams an image file when there is one, and issues a second UPDATE for the
 * dedicated column values, after which it may run EnableSerialNumbers. The statement fields are
 * reassigned on each prepare, and executeProcedure returns null, so callers see only the side
 * effects on the database and on the item.
 */
package com.telbenor.lomag.lomagweb.db.procedures.edit;

import android.text.TextUtils;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DedicatedColumn;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Besides writing the database, this changes the stock item passed in: checkLength truncates its
 * fields and the add methods store new ids on its unit or group.
 */
public class EditWarehouseItemProcedure implements Procedure {
    /**
     * Fifteen placeholders: 1 to 14 are the SET values in this order and 15 is the item id;
     * executeProcedure binds them by these positions, so reordering the columns here means
     * changing the set calls there.
     */
    private final static String EDIT_ITEM_STATEMENT =
            "UPDATE " + StockItem.TABLE_NAME +
                    " SET " +StockItem.NAME_NAME + " = ?, " +
                    StockItem.BARCODE_NAME +" = ?, "+
                    StockItem.UNITS_ID_NAME + " = ?, " +
                    StockItem.WAREHOUSE_ID+" = ?, " +
                    StockItem.STOCK_ITEM_GROUPS_ID_NAME+" = ?, "+
                    StockItem.VAT_RATES_ID_NAME+"=?, "+
                    StockItem.MINIMAL_STATE_NAME+"=?, "+
                    StockItem.MAXIMAL_STATE_NAME+"=?, "+
                    StockItem.REMARKS_NAME+"=?, "+
                    StockItem.IMAGE_NAME+"=?, "+
                    StockItem.PRODUCT_SERVICE+"=?, "+
                    StockItem.PRODUCT_ARCHIV+"=?, "+
                    StockItem.PRODUCT_PROD+"=?, "+
                    StockItem.PRODUCT_SN+"=? WHERE " +
                    StockItem.ID_NAME+"=? ;";

    /**
     * Bound as flag at 1 and item id at 2; the serial-number statement below uses the same layout.
     */
    private final static String EDIT_ITEM_STATEMENT_ARCHIVE =
            "UPDATE " + StockItem.TABLE_NAME +
                    " SET " + StockItem.PRODUCT_ARCHIV + "=? WHERE " +
                    StockItem.ID_NAME+"=? ;";

    private final static String EDIT_ITEM_STATEMENT_SERIAL =
            "UPDATE " + StockItem.TABLE_NAME +
                    " SET " + StockItem.PRODUCT_SN + "=? WHERE " +
                    StockItem.ID_NAME+"=? ;";

    private final static String GET_UNIT_FROM_NAME_STATEMENT =
            "SELECT IDJednostkiMiary FROM JednostkaMiary WHERE Nazwa= ?;";

    private final static String INSERT_UNIT =
            "INSERT INTO JednostkaMiary(Nazwa) VALUES (?);";

    /**
     * The lookup is scoped to the selected warehouse, so the same group name in another warehouse
     * does not match and leads to an insert.
     */
    private final static String GET_GROUP_ITEMS_FROM_NAME_STATEMENT =
            "SELECT IDGrupyTowarow FROM dbo.GrupyTowarow WHERE Nazwa= ? AND IDMagazynu=?;";

    private final static String INSERT_GROUP_ITEMS =
            "INSERT INTO dbo.GrupyTowarow(Nazwa,IDMagazynu) VALUES (?,?);";
    /**
     * The item being written; checkLength, addUnit and addStockItemGroups change it in place.
     */
    private StockItem stockItem;

    /**
     * Truncates fields in place to fixed maximum lengths: name 255, barcode 100, remarks 2000,
     * group name 100 characters. A 300-character name keeps its first 255. Name and barcode are
     * read without a null check, so they must be non-null; remarks and group may be null.
     */
    private void checkLength(StockItem stockItem){
        if (stockItem.getName().length() >255){
            stockItem.setName(stockItem.getName().substring(0,255));
        }
        if (stockItem.getBarcode().length()>100){
            stockItem.setBarcode(stockItem.getBarcode().substring(0,100));
        }
        if (stockItem.getRemarks() != null && stockItem.getRemarks().length()>2000){
            stockItem.setRemarks(stockItem.getRemarks().substring(0,2000));
        }

        if (stockItem.getStockItemGroup() != null && stockItem.getStockItemGroup().getName().length() >100) {
            stockItem.getStockItemGroup().setName(stockItem.getStockItemGroup().getName().substring(0, 100));
        }
    }

    /**
     * Any value other than 1 or 2 takes the full edit path.
     */
    private int mode = 0; //0- edit 1- archive 2- serial numbers

    /**
     * Truncation runs here, before any SQL is prepared.
     */
    public EditWarehouseItemProcedure(StockItem stockItem) {
        this.stockItem = stockItem;
        checkLength(this.stockItem);
    }

    /**
     * Sets the mode without calling checkLength.
     */
    public EditWarehouseItemProcedure(StockItem stockItem, int mode) {
        this.stockItem = stockItem;
        this.mode = mode;
    }

    public StockItem getStockItem() {
        return stockItem;
    }

    /**
     * _isUnit and _isGroupItem each hold the lookup statement first and then, if an insert
     * follows, the insert statement.
     */
    private PreparedStatement _statement;
    private PreparedStatement _isUnit;
    private PreparedStatement _isGroupItem;
    private PreparedStatement _statementAddUnit;
    private PreparedStatement _statementAddGroupItem;

    /**
     * Inserts the group with its name and the selected warehouse id, reads the generated key,
     * stores it on the group and returns it. If no key comes back, it throws SQLException, which
     * ends executeProcedure before the item update.
     */
    private int addStockItemGroups(Connection con, StockItemGroups stockItemgroup) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure INSERT_GROUP_ITEMS " + INSERT_GROUP_ITEMS);
        _isGroupItem = con.prepareStatement(INSERT_GROUP_ITEMS, Statement.RETURN_GENERATED_KEYS);
        _isGroupItem.setString(1, stockItemgroup.getName());
        _isGroupItem.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        _isGroupItem.executeUpdate();
        ResultSet resultSet = _isGroupItem.getGeneratedKeys();
        if (resultSet.next()) {
            int id = resultSet.getInt(1);
            stockItemgroup.setId(id);
            return id;
        } else {
            throw new SQLException("failed to add itemGroups " + stockItemgroup.getName());
        }
    }
    /**
     * Same pattern as addStockItemGroups for the measure unit, but without a warehouse id.
     */
    private int addUnit(Connection con,MeasureUnit meassureUnit) throws SQLException {
        Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure INSERT_UNIT " + INSERT_UNIT);
        _isUnit = con.prepareStatement(INSERT_UNIT, Statement.RETURN_GENERATED_KEYS);
        _isUnit.setString(1, meassureUnit.getName());
        _isUnit.executeUpdate();
        ResultSet resultSet = _isUnit.getGeneratedKeys();
        if (resultSet.next()) {
            int id = resultSet.getInt(1);
            meassureUnit.setId(id);
            return id;
        } else {
            throw new SQLException("failed to add unit " + meassureUnit.getName());
        }
    }

    /**
     * Uses -1 as the "not found" mark: a matching row gives its id, otherwise a new group is
     * inserted and its generated id returned. A null group is looked up under an empty name.
     */
    private int getStockItemsGroupsId(Connection con) throws SQLException {
        String id_name = "IDGrupyTowarow";
        Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure GET_GROUP_ITEMS_FROM_NAME_STATEMENT " + GET_GROUP_ITEMS_FROM_NAME_STATEMENT);
        _isGroupItem = con.prepareStatement(GET_GROUP_ITEMS_FROM_NAME_STATEMENT);
        _isGroupItem.setString(1, stockItem.getStockItemGroup()!=null ? stockItem.getStockItemGroup().getName() : "");
        _isGroupItem.setInt(2, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
        ResultSet results = _isGroupItem.executeQuery();
        int id = -1;
        // When several rows share the name, the first returned row is used.
        if (results != null && results.next()) {
            id = results.getInt(id_name);
        }
        if (id == -1) {
           id = addStockItemGroups(con,stockItem.getStockItemGroup());
        }
        return id;
    }

    /**
     * Resolves the unit id the same way as the group id, but the lookup ignores the warehouse.
     */
    private int getUnitId(Connection con) throws SQLException {
        String id_name = "IDJednostkiMiary";
        Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure GET_UNIT_FROM_NAME_STATEMENT " + GET_UNIT_FROM_NAME_STATEMENT);
        _isUnit = con.prepareStatement(GET_UNIT_FROM_NAME_STATEMENT);
        _isUnit.setString(1, stockItem.getMeassureUnit()!=null ? stockItem.getMeassureUnit().getName() : "");
        ResultSet results = _isUnit.executeQuery();
        int id = -1;
        if (results != null && results.next()) {
            id = results.getInt(id_name);
        }
        if (id == -1) {
            id = addUnit(con, stockItem.getMeassureUnit());
        }
        return id;
    }

    @Override
    public ResultSet executeProcedure(Connection con) throws SQLException {
        // These stay -1 only in modes 1 and 2, where they are not used.
        int unitId = -1;
        int stockItemGroupId = -1;
        if (mode == 1) {
            Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure EDIT_ITEM_STATEMENT_ARCHIVE " + EDIT_ITEM_STATEMENT_ARCHIVE);
            _statement = con.prepareStatement(EDIT_ITEM_STATEMENT_ARCHIVE);
            _statement.setBoolean(1, stockItem.isArchiv());
            _statement.setInt(2, stockItem.getId());
            _statement.executeUpdate();
        } else if (mode == 2) {
            Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure EDIT_ITEM_STATEMENT_SERIAL " + EDIT_ITEM_STATEMENT_SERIAL);
            _statement = con.prepareStatement(EDIT_ITEM_STATEMENT_SERIAL);
            _statement.setBoolean(1, stockItem.isSerialNumber());
            _statement.setInt(2, stockItem.getId());
            _statement.executeUpdate();
        } else {
            Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure EDIT_ITEM_STATEMENT " + EDIT_ITEM_STATEMENT);
            // Unit and group are resolved before the update is prepared because these lookups may
            // insert rows whose new ids are bound at 3 and 5.
            unitId = getUnitId(con);
            stockItemGroupId = getStockItemsGroupsId(con);
            _statement = con.prepareStatement(EDIT_ITEM_STATEMENT);
            _statement.setString(1, stockItem.getName());
            _statement.setString(2, stockItem.getBarcode());
            _statement.setInt(3, unitId);
            // The warehouse id comes from the current selection, not from the item.
            _statement.setInt(4, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            _statement.setInt(5, stockItemGroupId);
            _statement.setInt(6, stockItem.getVatRate().getId());
            _statement.setDouble(7, stockItem.getMinimalState());
            _statement.setDouble(8, stockItem.getMaximalState());
            _statement.setString(9, stockItem.getRemarks());
            // Parameter 10 is NULL unless a non-empty image file replaces it with a stream below.
            _statement.setNull(10, java.sql.Types.BINARY);
            _statement.setBoolean(11, stockItem.isService());
            _statement.setBoolean(12, stockItem.isArchiv());
            _statement.setBoolean(13, stockItem.isProduct());
            _statement.setBoolean(14, stockItem.isSerialNumber());
            _statement.setInt(15, stockItem.getId());
            // The update runs in the finally block, so a missing image file still writes all other
            // fields, with a NULL image.
            if (stockItem.getImage() != null) {
                Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure stockItem.getImage() " + stockItem.getImage());
                try {
                    // File.length returns 0 for a file that does not exist, so such a file skips
                    // FileInputStream and keeps the NULL image.
                    int fileSize = (int) stockItem.getImage().length();
                    if (fileSize != 0) {
                        InputStream inputStream = new FileInputStream(stockItem.getImage());
                        _statement.setBinaryStream(10, inputStream, fileSize);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e(LomagApplication.APP_TAG, "file not found", e);
                } finally {
                    _statement.executeUpdate();
                }
            } else {
                Log.e(LomagApplication.APP_TAG, "EditWarehouseItemProcedure null " + stockItem.getImage());
            }

            // Dedicated column values are written in a separate UPDATE after the main one.
            if (stockItem.getStockItems_values_list() != null) {
                try {
                    ArrayList<Object> list = stockItem.getStockItems_values_list();
                    ArrayList<DedicatedColumn> dedicatedValuesTypeName = stockItem.getDedicatedColumnArrayList();
                    // Values pair with columns by index; if the two lists differ in size, the
                    // whole dedicated update is skipped.
                    if (list.size() == dedicatedValuesTypeName.size()) {
                        String str_set = "";
                        // values bound as parameters, in the order of their placeholders
                        ArrayList<String> setValues = new ArrayList<>();
                        // Builds one SET fragment per dedicated column and collects a value for
                        // each "=?". For three columns a, b, c this gives "a=?, b=?, c=?" with
                        // values bound at 1 to 3 and the id at 4. An empty value of a
                        // non-string column becomes "= null" with no parameter, as on add.
                        for (int i = 0; i < dedicatedValuesTypeName.size(); i++) {
                            DedicatedColumn dedicatedColumn = dedicatedValuesTypeName.get(i);
                            String str_column = dedicatedColumn.get_column();
                            Object str_values = list.get(i);
                            Log.e(LomagApplication.APP_TAG, "executeProcedure str_get_column " + str_column);
                            Log.e(LomagApplication.APP_TAG, "executeProcedure str_getStockItems_values " + str_values);
                            String one = "";
                            // The type check trims and ignores case, so " String " also counts as
                            // a string column and gets "=?" even when empty.
                            if ((str_values == null || TextUtils.isEmpty(str_values.toString())) && !dedicatedColumn.get_type().trim().equalsIgnoreCase("string")) {
                                one = str_column + " = null";
                            } else {
                                one = str_column + "=?";
                                // Every value is bound as text through String.valueOf, so the
                                // database must convert it to the column's type.
                                setValues.add(String.valueOf(str_values));
                            }
                            if (TextUtils.isEmpty(str_set)) {
                                str_set = one;
                            } else {
                                str_set += ", " + one;
                            }
                        }
                        // Column names from DedicatedColumn go into the SQL text; only values and
                        // the id are parameters.
                        String INSERT_DEDICATED_VALUES = "UPDATE " + StockItem.TABLE_NAME + " SET " + str_set + " WHERE " + StockItem.ID_NAME + "=?";
                        Log.e(LomagApplication.APP_TAG, "executeProcedure INSERT_DEDICATED_VALUES " + INSERT_DEDICATED_VALUES);
                        _statement = con.prepareStatement(INSERT_DEDICATED_VALUES);
                        for (int j = 0; j < setValues.size(); j++) {
                            _statement.setString(j + 1, setValues.get(j));
                        }
                        // The id takes the position after the last bound value, e.g. 3 when two
                        // values were bound.
                        _statement.setInt(setValues.size() + 1, stockItem.getId());
                        _statement.executeUpdate();
                    }
                } catch (Exception e) {
                    // Any failure in the dedicated update is only logged, so the main update stays
                    // and the serial-number step below still runs.
                    Log.e(LomagApplication.APP_TAG, "executeProcedure getStockItems_values_list " + e.toString());
                }

                // Runs EnableSerialNumbers only when the item has the serial flag set but not yet
                // serial numbers, such as when the flag is first switched on; errors are logged
                // and not rethrown.
                if (stockItem.isSerialNumber() && !stockItem.isHasSerialNumber()) {
                    try {
                        // The id is an int formatted with %d, so only digits go into the EXEC
                        // text.
                        String sql = String.format("EXEC EnableSerialNumbers %d;", stockItem.getId());
                        Log.e(LomagApplication.APP_TAG, "EnableSerialNumbers -- execute : " + sql);

                        PreparedStatement statement = con.prepareStatement(sql);
                        statement.execute();

                    } catch (Exception e) {
                        Log.e(LomagApplication.APP_TAG, "executeProcedure getStockItems_values_list " + e.toString());
                    }
                }
            }
        }
        // Results are only the database writes and changes to stockItem; callers get no result
        // set.
        return null;
    }
}
