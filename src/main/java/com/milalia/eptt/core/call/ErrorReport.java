package com.milalia.eptt.core.call;

/**
 * Holder for the error details the call layer reports to the call manager's callbacks.
 * {@link Details.Severity} is what {@code CallManagerImpl.Callbacks.onFatalError} takes: the manager
 * passes {@link Details.Severity#FATAL} itself, and a call passes the
 * {@link FloorControl.Listener.ErrorType} its floor control reported, which is a Severity too.
 */
public final class ErrorReport {

    private ErrorReport() {
    }

    public static final class Details {

        private Details() {
        }

        /**
         * How bad an error is. {@link #isFatal()} tells whether the session can go on.
         */
        public interface Severity {
            /** A failure the call manager cannot recover from (e.g. no packet for a cancel). */
            Severity FATAL = new Severity() {
                @Override
                public String name() {
                    return "FATAL";
                }

                @Override
                public boolean isFatal() {
                    return true;
                }

                @Override
                public String toString() {
                    return name();
                }
            };

            String name();

            boolean isFatal();
        }
    }
}
