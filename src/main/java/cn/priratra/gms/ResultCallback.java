/*
 * Receives the outcome of an asynchronous SDK call: a typed result or an ErrorInfo.
 */
package cn.priratra.gms;

public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
