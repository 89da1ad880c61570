/*
 * OkHttp interceptor, built through its Builder, that repeats a request after an IOException and
 * pauses between tries, blocking the thread while it waits.
 */
package cn.priratra.gms.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retries a call that throws IOException, executionCount tries in all, retryInterval ms apart.
 * Any response, whatever its code, is returned as it is.
 */
public class OkhttpRetryInterceptor implements Interceptor {
    private int executionCount;
    private long retryInterval;

    private OkhttpRetryInterceptor(Builder builder) {
        this.executionCount = builder.executionCount;
        this.retryInterval = builder.retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Example: with executionCount 3 and retryInterval 500, try 1 fails and the thread sleeps
        // 500 ms, try 2 fails and it sleeps again, and the third IOException is rethrown. With a
        // count of 1 or less, the first IOException is rethrown.
        for (int tries = 1; ; tries++) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                if (tries >= executionCount) {
                    throw e;
                }
                LogUtils.e("Okhttp", "retry " + tries + ": " + e);
                try {
                    // The sleep blocks the thread running the call; an interrupt during it ends
                    // retrying by rethrowing the original IOException.
                    Thread.sleep(retryInterval);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public static class Builder {
        /**
         * The default of one try means no retry at all, and retryInterval defaults to 0 ms.
         */
        private int executionCount = 1;
        private long retryInterval;

        public Builder executionCount(int executionCount) {
            this.executionCount = executionCount;
            return this;
        }

        public Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public OkhttpRetryInterceptor build() {
            return new OkhttpRetryInterceptor(this);
        }
    }
}
