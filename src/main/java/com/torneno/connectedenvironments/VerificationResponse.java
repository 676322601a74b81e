/*
 * Holds the outcome of a verification as an error flag, an error message and a status code.
 * Instances are created only through builder(), so nothing outside the class can change the fields
 * after build().
 */
package com.torneno.connectedenvironments;

public final class VerificationResponse {

    private boolean isError;
    private String errorMessage;
    private int statusCode;

    private VerificationResponse() {}

    /**
     * Copies the builder's current values, so changing the builder later does not affect instances
     * already built.
     */
    private VerificationResponse(Builder builder) {
        this.isError = builder.isError;
        this.errorMessage = builder.errorMessage;
        this.statusCode = builder.statusCode;
    }

    public static class Builder {

        /**
         * Stays false unless errorMessage is called. The status code defaults to 0 if statusCode
         * is never called.
         */
        private boolean isError = false;
        private String errorMessage;
        private int statusCode;

        /**
         * Setting a message also marks the response as an error, even when the message is null.
         */
        public Builder errorMessage(String errorMessage) {
            this.isError = true;
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }


        public VerificationResponse build() {
            return new VerificationResponse(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isError() {
        return this.isError;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getStatusCode() {
        return this.statusCode;
    }
}
