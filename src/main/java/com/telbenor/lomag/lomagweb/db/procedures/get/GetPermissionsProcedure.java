/*
 * Reads the menu-permission names granted to a user through the user's role and saves them in
 * DefaultDataMemory under "perm_array". The query unions two selects over the same joins, both
 * limited to rows whose role permission value is 1. The first select appends a document-type
 * suffix to the menu name when Warunek matches a listed condition. The second returns the plain
 * menu names. executeProcedure fills the permissions list and then calls savePermissions, which
 * relies on that list being set. The procedure itself returns null.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetPermissionsProcedure implements Procedure {

    /**
     * UNION removes duplicate strings across the two selects. For example, a permitted menu named
     * X with Warunek 'Sprzedaz&False' contributes "X WZ" from the first select and "X" from the
     * second. Each select has one placeholder for the user id.
     */
    private static final String SELECT_PERMISSIONS_STATEMENT = "SELECT DISTINCT case when Warunek = 'Dostawa&False' " +
            "then dbo.Menu.Nazwa + ' PZ' " +
            "when Warunek = 'RozchodWewnetrzny&False' then dbo.Menu.Nazwa + ' RW' " +
            "when Warunek = 'PrzychodWewnetrzny&False' then dbo.Menu.Nazwa + ' PW' " +
            "when Warunek = 'Sprzedaz&False' then dbo.Menu.Nazwa + ' WZ' " +
            "when Warunek = 'ZwrotDoDostawcy&False' then dbo.Menu.Nazwa + ' kPZ' " +
            "when Warunek = 'ZwrotOdOdbiorcy&False' then dbo.Menu.Nazwa + ' kWZ' " +
            "when Warunek = 'PrzychodWewnetrzny&False' then dbo.Menu.Nazwa + ' PW' " +
            "when Warunek = 'PrzesuniecieMM&False' then dbo.Menu.Nazwa + ' MM' " +
            "when Warunek = 'ZamowienieOdOdbiorcy&False' then dbo.Menu.Nazwa + ' ZO' " +
            "when Warunek = 'Oferta&False' then dbo.Menu.Nazwa + ' OF' " +
            "when Warunek = 'Faktura&False' then dbo.Menu.Nazwa + ' FV' " +
            "when Warunek = 'KorektaFaktury&False' then dbo.Menu.Nazwa + ' FK' " +
            "when Warunek = 'FakturaProforma&False' then dbo.Menu.Nazwa + ' PRO' " +
            "when Warunek = 'ZamowienieDoDostawcy&False' then dbo.Menu.Nazwa + ' ZD' "+
            "when Warunek = 'ZmianaLokalizacji&False' then dbo.Menu.Nazwa + ' ZL' else " +
            "dbo.Menu.Nazwa end as Nazwa " +
            "FROM " + User.TABLE_NAME + " " +
            "INNER JOIN dbo.Rola ON " + User.ROLE_ID_NAME + " = dbo.Rola.IDRoli " +
            "INNER JOIN dbo.UprawnienieRoli ON " + User.ROLE_ID_NAME + " = dbo.UprawnienieRoli.IDRoli " +
            "INNER JOIN dbo.Menu ON dbo.UprawnienieRoli.IDMenu = dbo.Menu.IDMenu " +
            "WHERE IDUzytkownika = ? " +
            "AND dbo.UprawnienieRoli.Wartosc = 1 " +
            "union  "+
            "SELECT DISTINCT dbo.Menu.Nazwa " +
            "FROM " + User.TABLE_NAME + " " +
            "INNER JOIN dbo.Rola ON " + User.ROLE_ID_NAME + " = dbo.Rola.IDRoli " +
            "INNER JOIN dbo.UprawnienieRoli ON " + User.ROLE_ID_NAME + " = dbo.UprawnienieRoli.IDRoli " +
            "INNER JOIN dbo.Menu ON dbo.UprawnienieRoli.IDMenu = dbo.Menu.IDMenu " +
            "WHERE IDUzytkownika = ? " +
            "AND dbo.UprawnienieRoli.Wartosc = 1";


    private User user;
    /**
     * This list is filled only by executeProcedure; until then it is null, which is why
     * savePermissions is called only after the query.
     */
    private List<String> permissions;
    private PreparedStatement _statement;
    private Context context;


    public GetPermissionsProcedure(Context context,User user) {
        this.context = context;
        this.user = user;
    }




    /**
     * Copies the permissions into an array in list order and saves it under "perm_array". An empty
     * result saves an empty array. The list must already be filled by executeProcedure.
     */
    private void savePermissions() {

        int permissionsCount = permissions.size();
        Log.e("GetPermissionsProcedure permissionsCount ", ""+permissionsCount);

        String[] strArray = new String[permissionsCount];
        int y=0;
        for (String permission : permissions) {
            strArray[y] = permission;
            y++;
        }
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
        defaultDataMemory.saveArray(strArray,"perm_array");
    }

    @Override
    public ResultSet executeProcedure(Connection c) throws SQLException {
        Log.e("GetPermissionsProcedure SELECT_PERMISSIONS_STATEMENT ", GetPermissionsProcedure.SELECT_PERMISSIONS_STATEMENT);
        Log.e("GetPermissionsProcedure user.getId() ", ""+user.getId());
        _statement = c.prepareStatement(SELECT_PERMISSIONS_STATEMENT);
        try {
        // Both placeholders get the same user id, one for each half of the union.
        _statement.setInt(1,user.getId());
        _statement.setInt(2,user.getId());

        ResultSet result = _statement.executeQuery();
        // A new list is made on each run, so the saved array reflects only this query's rows.
        permissions = new ArrayList<>();
        if(result!=null){


            while(result.next()){
                permissions.add(result.getString(1));
            }


        }
        // This close runs only on the normal path; if reading throws, closing the statement in the
        // finally block releases the result set by JDBC rules.
        result.close();
        } finally {
            _statement.close();
        }
        // Saving happens only after the query succeeds, so an SQLException leaves the previously
        // stored array unchanged.
        savePermissions();
        return null;
    }
}
