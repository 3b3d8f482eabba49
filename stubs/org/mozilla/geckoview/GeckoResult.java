/*
 * Stand-in for GeckoView's GeckoResult: no registry serves the browser engine. A value that is
 * completed once, at once or later.
 */
package org.mozilla.geckoview;

public class GeckoResult<T> {
    private boolean complete;
    private T value;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(T value) {
        if (complete) {
            throw new IllegalStateException("result is already complete");
        }
        this.value = value;
        complete = true;
    }

    /** The value; throws when the result is not complete yet. */
    public synchronized T poll(long timeoutMillis) {
        // Ignores the timeout and throws at once; GeckoView's poll waits up to it.
        if (!complete) {
            throw new IllegalStateException("result is not complete");
        }
        return value;
    }
}
