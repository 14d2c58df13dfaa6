/*
 * Callbacks through which the result-reading tasks deliver their rows on the main thread; each
 * list argument may be null when reading failed.
 */
package com.telbenor.lomag.lomagweb.db.resultAsyncTasks;

import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;

import java.util.ArrayList;

public interface GetResultInterface{
    void onGetContactPersonsGotResult(ArrayList<ContactPerson> result);
    void onGetGroupItemsGotResult(ArrayList<StockItemGroups> result);
    void onGetMatchingDocNrProcedureResult(ArrayList<Document> result);
    void onGetItemsNamesAndCodesGotResult();
}
