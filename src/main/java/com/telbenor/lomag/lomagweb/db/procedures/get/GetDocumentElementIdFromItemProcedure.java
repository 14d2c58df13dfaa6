/*
 * Finds the ElementRuchuMagazynowego id for the element's item within its document and writes it
 * into the given DocumentElement. It also registers that element in the shared
 * SelectedWarehouseData map, keyed by item id. finishAfter is only stored and handed back through
 * getFinishAfter.
 */
package com.telbenor.lomag.lomagweb.db.procedures.get;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GetDocumentElementIdFromItemProcedure implements Procedure {

	private static final String SELECT_DOCUMENT_ELEMENT_FROM_ITEM_STATEMENT =
			"SELECT IDElementuRuchuMagazynowego FROM dbo.ElementRuchuMagazynowego WHERE IDTowaru=? AND IDRuchuMagazynowego=?";
	
	private PreparedStatement _statement;
	
	private DocumentElement documentElement;
	
	private boolean finishAfter;


	public GetDocumentElementIdFromItemProcedure(DocumentElement documentElement, boolean finishAfter) {
		this.documentElement = documentElement;
		this.finishAfter = finishAfter;
	}

	@Override
	public ResultSet executeProcedure(Connection cn) throws SQLException {
	
		_statement = cn.prepareStatement(SELECT_DOCUMENT_ELEMENT_FROM_ITEM_STATEMENT);
		
		_statement.setInt(1, documentElement.getItem().getId());
		
		_statement.setInt(2, documentElement.getDocument().getId());
		
		ResultSet rs = _statement.executeQuery();
		// With several matching rows, the last id wins and the map entry for the same item key is
		// put again. With no match, the element's id and the map are left unchanged.
		while (rs.next()) {
			int id = rs.getInt("IDElementuRuchuMagazynowego");
			documentElement.setId(id);
			SelectedWarehouseData.getInstance().getWasUsedOnInventory().put(documentElement.getItem().getId(), documentElement);
		}
		_statement.close();
		
		return rs;
	}
	
	public DocumentElement getDocumentElement() {
		return documentElement;
	}
	
	public boolean getFinishAfter() {
		return finishAfter;
	}

}
