/*
 * Builds a sample stock item with fixed field values and attaches a new warehouse, measure unit
 * and item group made by the three factory methods below. Every call creates fresh objects stamped
 * with the current time.
 */
package com.telbenor.lomag.lomagweb.test;

import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;

import java.util.Date;

public class CreateTestData {


  public static StockItem createTestStockItem() {
    StockItem si = new StockItem();
    si.setName("name");
    si.setBarcode("test");
    si.setBuyPrice(3.0);
    si.setCreationDate(new Date());
    si.setDefaultMargin(4.0);
    si.setExpirationPeriod(3);
    si.setInitialPrice(3.0);
    si.setInitialState(3.0);
    si.setMaximalState(3.0);
    si.setMeassureUnit(createMeasureUnitTask());
    si.setMinimalSellingPrice(2.0);
    si.setMinimalState(4.0);
    si.setPackageId(1L);
    si.setStock(createTestStock());
    si.setStockItemGroup(createTestStockItemGroups());
    // Points the group at the same warehouse instance the item holds, so the item and its group
    // share one warehouse object.
    si.getStockItemGroup().setStock(si.getStock());
    si.setSellPrice(3.0);
    si.setService(false);
    si.setPackageId(1L);
    return si;
  }

  public static Warehouse createTestStock() {
    return new Warehouse(20, "magazyn", new Date(), new Date(), null, false);
  }

  public static MeasureUnit createMeasureUnitTask() {
    return new MeasureUnit("test", new Date(), new Date());
  }

  public static StockItemGroups createTestStockItemGroups() {
    return new StockItemGroups(3, "asda", new Date(), new Date(), null);
  }
}
