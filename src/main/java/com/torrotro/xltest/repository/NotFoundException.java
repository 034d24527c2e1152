/*
 * Unchecked exception whose message is the item id passed to it.
 */
package com.torrotro.xltest.repository;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String itemId) {
        super(itemId);
    }
}
