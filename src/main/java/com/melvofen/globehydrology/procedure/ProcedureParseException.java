/*
 * A checked exception carrying only a message; fromXMLString throws it for every parse failure.
 */
package com.melvofen.globehydrology.procedure;

/**
 * Thrown when an exercise's XML can't be read into pages of elements.
 */
public class ProcedureParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcedureParseException(String msg) {
        super(msg);
    }
}
