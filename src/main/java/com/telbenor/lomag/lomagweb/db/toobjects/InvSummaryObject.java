/*
 * Pairs two DocumentElement instances, an old and a new one, with plain accessors; both start null
 * and are neither compared nor copied here.
 */
package com.telbenor.lomag.lomagweb.db.toobjects;

public class InvSummaryObject  {

    private DocumentElement oldElement,newElement;

    public DocumentElement getOldElement() {
        return oldElement;
    }

    public void setOldElement(DocumentElement oldElement) {
        this.oldElement = oldElement;
    }

    public DocumentElement getNewElement() {
        return newElement;
    }

    public void setNewElement(DocumentElement newElement) {
        this.newElement = newElement;
    }
}
