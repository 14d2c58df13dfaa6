/*
 * Adds one account row to the Kontrahent table, optionally refusing to add it when the name or TIN
 * is already present. All data is given to the constructor, and executeProcedure runs at most two
 * lookups before one insert. The outcome is kept in executionResult, so callers must call
 * executeProcedure first and then read doesAccountExist or doesTINExist. The return value is
 * always null and carries no information.
 */
package com.telbenor.lomag.lomagweb.db.procedures.add;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.Country;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**Adds account procedure, checks TIN etc*/
public class AddAccountProcedure implements Procedure {
    private String accountName;
    private boolean customer;
    private boolean supplier;
    private boolean employee;
    private String streetAndNumber;
    private String town;
    private String postcode;
    private Country country;
    private String contactPerson;
    private String phone;
    private String fax;
    private String wwwAddress;
    private String email;
    private String tin;
    private String businessRegistryNumber;
    private String remarks;
    /**
     * UNKNOWN is the state before a run finishes; each run ends in exactly one of the other three
     * values.
     */
    private enum ExecutionResult{UNKNOWN, ACCOUNT_EXIST, TIN_EXIST, ACCOUNT_ADDED};
    private ExecutionResult executionResult = ExecutionResult.UNKNOWN;
    /**
     * When false, both uniqueness lookups are skipped and the insert always runs.
     */
    boolean checkAccountNameAndTIN;

    /**
     *
     * @param checkAccountNameAndTIN
     * @param accountName Name of the account
     * @param customer
     * @param supplier
     * @param employee
     * @param streetAndNumber
     * @param town
     * @param postcode
     * @param country
     * @param contactPerson
     * @param phone
     * @param fax
     * @param wwwAddress
     * @param email
     * @param tin
     * @param businessRegistryNumber
     * @param remarks
     */
    public AddAccountProcedure(boolean checkAccountNameAndTIN,String accountName, boolean customer, boolean supplier, boolean employee, String streetAndNumber, String town, String postcode, Country country, String contactPerson, String phone, String fax, String wwwAddress, String email, String tin, String businessRegistryNumber, String remarks) {
        this.checkAccountNameAndTIN=checkAccountNameAndTIN;
        this.accountName = accountName;
        this.customer = customer;
        this.supplier = supplier;
        this.employee = employee;
        this.streetAndNumber = streetAndNumber;
        this.town = town;
        this.postcode = postcode;
        this.country = country;
        this.contactPerson = contactPerson;
        this.phone = phone;
        this.fax = fax;
        this.wwwAddress = wwwAddress;
        this.email = email;
        this.tin = tin;
        this.businessRegistryNumber = businessRegistryNumber;
        this.remarks = remarks;
    }

    @Override
    public ResultSet executeProcedure(Connection sqlConnection) throws SQLException {
        // Resets the outcome so a reused instance never reports the previous run's result.
        executionResult = ExecutionResult.UNKNOWN;
        //check if account name & tin is unique.
        if (checkAccountNameAndTIN) {
            // Any matching name is enough, so TOP 1 stops at the first hit; the name check runs
            // before the TIN check, so a duplicate name is reported even when the TIN also exists.
            PreparedStatement preparedStatement = sqlConnection.prepareStatement("select top 1 IDKontrahenta from Kontrahent where Nazwa = ?;");
            preparedStatement.setString(1, accountName);
            ResultSet accountCount = preparedStatement.executeQuery();
            if (accountCount.next()) {
                //account exist
                executionResult = ExecutionResult.ACCOUNT_EXIST;
                preparedStatement.close();
                return null;
            } else {
                preparedStatement.close();
                // An empty TIN skips the TIN lookup, so several accounts may be inserted with an
                // empty NIP; tin must not be null here.
                if (tin.length() > 0) {
                    preparedStatement = sqlConnection.prepareStatement("select top 1 IDKontrahenta from Kontrahent where  NIP = ?;");
                    preparedStatement.setString(1, tin);
                    ResultSet tinCount = preparedStatement.executeQuery();
                    if (tinCount.next()) {
                        //tin exist
                        executionResult = ExecutionResult.TIN_EXIST;
                        preparedStatement.close();
                        return null;
                    }
                    preparedStatement.close();
                }
            }

        }
        // The sixteen placeholders follow the column list order, and the setters below must keep
        // that order.
        PreparedStatement insertNewContractorStatement = sqlConnection.prepareStatement("insert into Kontrahent(Nazwa, Odbiorca, Dostawca, Pracownik, UlicaLokal, Miejscowosc, KodPocztowy, IDKraju, OsobaKontaktowa, Telefon, Fax, AdresWWW, Email, NIP, Regon, Uwagi) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        insertNewContractorStatement.setString(1, accountName);
        insertNewContractorStatement.setBoolean(2, customer);
        insertNewContractorStatement.setBoolean(3, supplier);
        insertNewContractorStatement.setBoolean(4, employee);
        insertNewContractorStatement.setString(5, streetAndNumber);
        insertNewContractorStatement.setString(6, town);
        insertNewContractorStatement.setString(7, postcode);
        // Only the country's id is stored, in IDKraju.
        insertNewContractorStatement.setInt(8, country.id);
        insertNewContractorStatement.setString(9, contactPerson);
        insertNewContractorStatement.setString(10, phone);
        insertNewContractorStatement.setString(11, fax);
        insertNewContractorStatement.setString(12, wwwAddress);
        insertNewContractorStatement.setString(13, email);
        insertNewContractorStatement.setString(14, tin);
        insertNewContractorStatement.setString(15, businessRegistryNumber);
        insertNewContractorStatement.setString(16, remarks);
        // The statement is closed even if the insert throws, and in that case executionResult
        // stays UNKNOWN.
        try {
            insertNewContractorStatement.execute();
        } finally {
            insertNewContractorStatement.close();
        }
        // ACCOUNT_ADDED is set only after execute returns without an exception.
        executionResult = ExecutionResult.ACCOUNT_ADDED;
        return null;
    }
    /**Is account exists in DB*/
    public boolean doesAccountExist(){
        // True only when the last run stopped at the name lookup.
        return executionResult== ExecutionResult.ACCOUNT_EXIST;
    }
    /**Is tin exists in DB*/
    public boolean doesTINExist(){
        // True only when the name was free but the TIN lookup found a row.
        return executionResult== ExecutionResult.TIN_EXIST;
    }

}
