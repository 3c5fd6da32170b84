/*
 * Stand-in for xUtils 2's HttpHandler: the handle of one running request, which can be cancelled.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {

    private volatile boolean cancelled;

    /**
     * Only raises a flag that the copy loop polls; xUtils also aborts the request.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
