package com.amazon.identity.auth.device;

/**
 * Stand-in for Login with Amazon's AuthError: a failed call and its type.
 */
public class AuthError extends Exception {
    public enum ERROR_TYPE {
        /**
         * Only one error type in this stub; Login with Amazon defines many.
         */
        ERROR_ACCESS_DENIED(1);

        private final int value;

        ERROR_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }
}
