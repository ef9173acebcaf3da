package com.vellavo.christmas.persistence;

/**
 * Failure of the persistence layer. The error code is the id of the string resource that
 * describes it to the user.
 */
public class PersistenceException extends Exception {

    private int errorCode;

    public PersistenceException(int errorCode) {
        super("Persistence error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
