/*
 * Fetches one counterparty row flagged as the main company and turns it into a ContactPerson with
 * ID, name, account name and NIP, with nulls replaced by empty strings. executeProcedure fills a
 * list and returns null. getGetMainCompanyList reads that list afterwards.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.util.Log;

import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetMainCompanyProcedure implements Procedure{

    /**
     * TOP 1 without ORDER BY returns at most one row, and the database decides which one when
     * several rows carry the flag.
     */
    private static String SELECT_MainCompany_STATEMENT =
            "SELECT TOP 1 * FROM dbo.Kontrahent WHERE CzyGlownaFirma=1";

    private PreparedStatement preparedStatement;

    /**
     * Starts as an empty list, so the getter does not return null before executeProcedure runs.
     */
    private ArrayList<ContactPerson> contactPersonArrayList=new ArrayList<ContactPerson>();

    private String str_key;

    public GetMainCompanyProcedure() {

    }

    public GetMainCompanyProcedure(String str_key) {
        this.str_key = str_key;
    }


    @Override
    public ResultSet executeProcedure(Connection connection) throws SQLException {

        Log.e("GetMainCompanyDefaultProcedure SELECT_MainCompany_STATEMENT ", SELECT_MainCompany_STATEMENT);

        preparedStatement = connection.prepareStatement(SELECT_MainCompany_STATEMENT);
        try {
        ResultSet resultSet = preparedStatement.executeQuery();

        // Replaced on every run, so the list holds at most the one row from the latest call.
        contactPersonArrayList = new ArrayList<ContactPerson>();
        if (resultSet != null) {
            while (resultSet.next()) {
                // A failure while reading one row is logged, that row is skipped and the loop goes
                // on, while errors from next() or the query itself still propagate.
                try {
                    ContactPerson contactPerson = new ContactPerson();
                    int id = resultSet.getInt("IDKontrahenta");

                    String nameCompany = resultSet.getString("Nazwa");
                    String nip = resultSet.getString("NIP");
                    String nameAccount = resultSet.getString("NazwaKonta");

                    // The blank defaults keep the ContactPerson's text fields non-null for
                    // callers.
                    if (nameCompany == null)nameCompany = "";
                    contactPerson.setName(nameCompany);

                    if (nameAccount == null)nameAccount = "";
                    contactPerson.setNameAccount(nameAccount);
                    contactPerson.setId(id);

                    if (nip == null)nip = "";
                    contactPerson.setNIP(nip);

                    Log.e("GetMainCompanyDefaultProcedure getId() ", ""+contactPerson.getId());

                    contactPersonArrayList.add(contactPerson);

                }catch (Exception e){
                    Log.e("GetMainCompanyDefaultProcedure ",""+e.toString());
                }
            }
            // The result set is closed here on the normal path, and closing the statement in
            // finally covers the paths that skip this line.
            resultSet.close();
        }
        } finally {
            preparedStatement.close();
        }

        return null;
    }

    public ArrayList<ContactPerson> getGetMainCompanyList() {
        return contactPersonArrayList;
    }
}
