/*
 * NotFoundException for a repository item that keeps the missing item's id for getItemId and also
 * carries the XltestException marker type.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xltest.domain.XltestException;

public class XltNotFoundException extends NotFoundException implements XltestException {
    private final String itemId;

    public XltNotFoundException(String itemId) {
        super("Repository entity [%s] not found", itemId);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
