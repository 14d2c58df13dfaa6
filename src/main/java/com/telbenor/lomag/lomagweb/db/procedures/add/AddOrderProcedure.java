/*
 * Inserts orders into dbo.Orders and keeps the key the database generates, so a caller can read it
 * once executeProcedure returns. insertOrder walks the list and picks the ten- or eleven-column
 * INSERT depending on whether the order has a positive account ID. It binds the fields, executes,
 * then reads the generated key from that same statement before closing it. getGetInsertedOrderId
 * returns 0 until an insert has run, and afterwards reflects only the order handled last.
 * executeProcedure itself always returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderData;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 *  WSTAWIAM ZAMÓWIENIA DO BAZY DANYCH
 */
public class AddOrderProcedure implements Procedure {

    /**
     * Eleven placeholders in column order; IDAccount sits at index 4.
     */
    private static final String INSERT_OrderData_STATEMENT = "" +
            "INSERT INTO dbo.Orders(IDOrderType,IDOrderStatus,IDPaymentType,IDAccount,Number,Remarks,IDUser,IDWarehouse,Date,IDCurrency,IDCompany) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Same as the statement above but with IDAccount left out, so every later index is one lower.
     */
    private static final String INSERT_OrderData_without_IDAccount_STATEMENT = "" +
            "INSERT INTO dbo.Orders(IDOrderType,IDOrderStatus,IDPaymentType,Number,Remarks,IDUser,IDWarehouse,Date,IDCurrency,IDCompany) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Shared between insertOrder and getInsertedElementId: the key reader relies on this field
     * still holding the statement that was just executed.
     */
    private PreparedStatement _serialStatement;

    public static final String Order_IDcurrency = "IDcurrency";
    public static final String Order_IDVatCurrency = "IDCompany";


    // ID ostatnio wstawionego zamówienia
    private int getInsertedOrderId;

    private Context context;
    // zamówienia do wstawienia
    private ArrayList<OrderData> orderDataArrayList;
    /**
     * Leaves the list null, so executeProcedure then inserts nothing and the stored ID stays 0.
     */
    public AddOrderProcedure() {
    }
    public AddOrderProcedure(ArrayList<OrderData> orderDataArrayList, Context context) {
       this.orderDataArrayList = orderDataArrayList;
       this.context = context;
    }

    @Override
    public ResultSet executeProcedure(Connection con) throws SQLException {

        insertOrder(con, orderDataArrayList);
        return null;
    }

    /**
     * Inserts orders one by one and reads back the new ID after each; only the ID of the last
     * order read is kept. An SQLException is logged and passed on to the caller; other exceptions
     * are logged and swallowed. Orders after a failing one are skipped.
     */
    private void insertOrder(Connection con, ArrayList<OrderData> orderDataArrayList) throws SQLException {

        try{
            if(orderDataArrayList != null){

                for(OrderData orderData : orderDataArrayList){
                    // bez kontrahenta kolumna IDAccount jest pomijana
                    if(orderData.get_idAccount() <= 0){
                        Log.e("AddOrderProcedure INSERT_OrderData_without_IDAccount_STATEMENT ", INSERT_OrderData_without_IDAccount_STATEMENT);

                        // RETURN_GENERATED_KEYS is what lets getInsertedElementId read the new ID
                        // from this statement afterwards.
                        _serialStatement = con.prepareStatement(INSERT_OrderData_without_IDAccount_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                        _serialStatement.setInt(1, orderData.get_idOrder_type());
                        _serialStatement.setInt(2, orderData.get_idOrder_status());
                        _serialStatement.setInt(3, orderData.get_idPayment_Type());
                        _serialStatement.setString(4, orderData.get_number());
                        _serialStatement.setString(5, orderData.get_remarks());
                        _serialStatement.setInt(6, orderData.get_idUser());
                        _serialStatement.setInt(7, orderData.get_idWarehouse());
                        // The date is sent as text produced by Constants_Data.dateFormatter, not
                        // as a SQL date value, so the server converts that string for the Date
                        // column.
                        _serialStatement.setString(8, Constants_Data.dateFormatter.format(orderData.get_date_sql()));
                        _serialStatement.setInt(9, orderData.get_idCurrency());
                        _serialStatement.setInt(10, orderData.get_idCompany());

                    }
                    else {
                        Log.e("AddOrderProcedure INSERT_OrderData_STATEMENT ", INSERT_OrderData_STATEMENT);

                        // Example: with get_idAccount() = 15, this statement binds 15 at index 4
                        // and the number moves to index 5; with 0 or -1, the other branch binds
                        // the number at 4 instead.
                        _serialStatement = con.prepareStatement(INSERT_OrderData_STATEMENT, Statement.RETURN_GENERATED_KEYS);
                        _serialStatement.setInt(1, orderData.get_idOrder_type());
                        _serialStatement.setInt(2, orderData.get_idOrder_status());
                        _serialStatement.setInt(3, orderData.get_idPayment_Type());
                        _serialStatement.setInt(4, orderData.get_idAccount());
                        _serialStatement.setString(5, orderData.get_number());
                        _serialStatement.setString(6, orderData.get_remarks());
                        _serialStatement.setInt(7, orderData.get_idUser());
                        _serialStatement.setInt(8, orderData.get_idWarehouse());
                        _serialStatement.setString(9, Constants_Data.dateFormatter.format(orderData.get_date_sql()));
                        _serialStatement.setInt(10, orderData.get_idCurrency());
                        _serialStatement.setInt(11, orderData.get_idCompany());
                    }

                    // Failures while logging are caught here so they cannot stop the insert.
                    try{
                        Log.e("AddOrderProcedure get_idOrder_type ", orderData.get_idOrder_type()+" ");
                        Log.e("AddOrderProcedure get_idOrder_status ", orderData.get_idOrder_status()+" ");
                        Log.e("AddOrderProcedure get_idPayment_Type ", orderData.get_idPayment_Type()+" ");
                        Log.e("AddOrderProcedure get_idAccount ", orderData.get_idAccount()+" ");
                        Log.e("AddOrderProcedure get_number ", orderData.get_number()+" ");
                        Log.e("AddOrderProcedure get_remarks ", orderData.get_remarks()+" ");
                        Log.e("AddOrderProcedure get_idUser ", orderData.get_idUser()+" ");
                        Log.e("AddOrderProcedure get_idWarehouse ", orderData.get_idWarehouse()+" ");
                        Log.e("AddOrderProcedure get_idWarehouse ", Constants_Data.dateFormatter.format(orderData.get_date_sql())+" ");
                    }catch (Exception e){
                        Log.e("AddOrderProcedure for inside insertOrder ", e.toString());
                    }
                    _serialStatement.execute();
                    int ID_element = -1;
                    // The -1 above is always overwritten; getInsertedElementId yields 0 when the
                    // driver returns no key.
                    ID_element = getInsertedElementId(con);
                    // The field is overwritten on each pass: for three orders that get keys 101,
                    // 102 and 103, the getter afterwards returns 103.
                    setGetInsertedOrderId(ID_element);
                    // The statement is closed only after the key has been read, since closing it
                    // first would also close its generated-keys result set.
                    _serialStatement.close();
                }
            }
        }catch (SQLException e){
            Log.e("AddOrderProcedure insertOrder ", e.toString());
            // Rethrown so the caller learns of the failure; the stored ID still holds the key of
            // the last order that succeeded, or 0.
            throw e;
        }catch (Exception e){
            // Anything else, such as a null element in the list, ends the loop here, and the
            // caller sees a normal return.
            Log.e("AddOrderProcedure insertOrder ", e.toString());
        }

    }
    /**
     * Meaningful only after executeProcedure has run; before that it returns the field's default
     * of 0.
     */
    public int getGetInsertedOrderId() {
        return getInsertedOrderId;
    }

    public void setGetInsertedOrderId(int getInsertedOrderId) {
        this.getInsertedOrderId = getInsertedOrderId;
    }


    /**
     * @param connection - obecne połączenie
     * @return ID_element - id elementu inserta
     * @throws SQLException - wyjątek związany z sql
     */
    private int getInsertedElementId(Connection connection) throws SQLException {
        // The key is read from the insert statement just executed, so it belongs to that order.
        ResultSet resultSet = _serialStatement.getGeneratedKeys();
        int ID_element = 0;

        // If no key was returned, the result is 0.
        if (resultSet.next()) {
            // Column 1 of the generated-keys row is the new identity value.
            ID_element = resultSet.getInt(1);
        }
        resultSet.close();

        return ID_element;
    }
}
