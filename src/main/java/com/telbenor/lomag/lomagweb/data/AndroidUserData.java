/*
 * Holds per-process session state in one shared instance: the chosen and logged-in user objects,
 * the active licence and a connection flag. The stored objects live only in memory, while getUser
 * ignores them and reads the logged user id from preferences through DefaultDataMemory on each
 * call. The instance is created when the class loads, so getInstance never returns null.
 */
package com.telbenor.lomag.lomagweb.data;

import android.content.Context;
import android.util.Log;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;
import com.telbenor.lomag.lomagweb.db.toobjects.User;

public class AndroidUserData {
    /**
     * Created at class load, so the same object is shared by every caller in the process.
     */
    private static AndroidUserData singleton = new AndroidUserData();

    private User user;
    private User loggedUser;
    private ActiveLicence licence;
    private boolean isConnected;

    private AndroidUserData() {

    }

    public static AndroidUserData getInstance() {
        Log.i(LomagApplication.APP_TAG,"AndroidUserData - getInstance"  );
        return singleton;
    }

    /**
     * Reads the id from preferences on every call, not from the user field, and returns -1 when no
     * id was saved.
     */
    public int getUser(Context context) {
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(context);
        Log.i(LomagApplication.APP_TAG,"AndroidUserData - getUser: "+ defaultDataMemory.getLoggedUserId()  );
        return defaultDataMemory.getLoggedUserId();
    }

    public void setUser(User user) {
        // The id is logged before storing, so user must not be null.
        Log.i(LomagApplication.APP_TAG,"AndroidUserData - setUser: "+ user.getId()  );
        this.user = user;
    }

    public ActiveLicence getLicence() {
        // Logs the connection ID, or "null" when no licence is set.
        Log.i(LomagApplication.APP_TAG,"AndroidUserData - getLicence: "+ (licence!=null?licence.getConnectionID():"null")  );
        return licence;
    }

    public void setLicence(ActiveLicence licence) {
        Log.i(LomagApplication.APP_TAG,"AndroidUserData - setLicence: "+ (licence==null?"null":licence.getConnectionID()) );
        this.licence = licence;
    }


    /**
     * false until setIsConnected is called with true.
     */
    public boolean isConnected() {
        return isConnected;
    }


    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setLoggedUser (User loggedUser){
        this.loggedUser = loggedUser;
    }

    public User getLoggedUser() {
        return loggedUser;
    }
}
