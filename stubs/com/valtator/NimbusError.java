// Stand-in for the Nimbus SDK's NimbusError: an error with its type.
package com.valtator;

public class NimbusError extends Exception {
    public enum ErrorType {
        NO_BID,
        RENDERER_ERROR,
        CONTROLLER_ERROR
    }

    public interface Listener {
        void onError(NimbusError error);
    }

    public final ErrorType errorType;

    public NimbusError(ErrorType errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }
}
