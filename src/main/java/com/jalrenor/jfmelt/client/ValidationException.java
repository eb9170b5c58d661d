package com.jalrenor.jfmelt.client;

import lombok.Getter;

/**
 * Thrown when an emitted event is rejected; {@code field} names what was wrong with it.
 */
@Getter
public class ValidationException extends JFMeltException {

    private final String field;

    public ValidationException(String field, String message) {
        super(message);
        this.field = field;
    }
}
