/*
 * Carries one parameter entry: an id, a GUID string and integer and decimal parameters. Both
 * parameters are held as strings, so any numeric parsing falls to the caller. RentalDocumentLines
 * keeps a list of these entries.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class Param_Data {
   private int _id;
   public int get_id() {
      return _id;
   }
   public void set_id(int _id) {
      this._id = _id;
   }
   private String GUID;
   public String getGUID() {
      return GUID;
   }
   public void setGUID(String gUID) {
      GUID = gUID;
   }
   private String IntParam;
   public String getIntParam() {
      return IntParam;
   }
   public void setIntParam(String intParam) {
      IntParam = intParam;
   }
   private String DecParam;
   public String getDecParam() {
      return DecParam;
   }
   public void setDecParam(String decParam) {
      DecParam = decParam;
   }

}
