/*
 * Checked exception whose message is later used as a resource-bundle key.
 */
package com.torneno.connectedenvironments.request;

public class DuplicateRequestException extends Exception {
    public DuplicateRequestException(String errorMessage) {
        super(errorMessage);
    }
}
