// Stand-in for Fast Android Networking's request, which no registry serves: hands the POST on to
// OkHttp and the reply to the listener on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Builds one OkHttp POST from the builder's url, tag, content type and bytes, using the builder's
 * client or else one shared default, and answers the listener on the main thread: status 400 or
 * above goes to onError, a failed call to onError with code 0.
 */
public class ANRequest {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private final j builder;

    ANRequest(j builder) {
        this.builder = builder;
    }

    public void getAsString(StringRequestListener listener) {
        Request request = new Request.Builder()
                .url(builder.url)
                .tag(builder.tag)
                .post(RequestBody.create(builder.body, MediaType.parse(builder.contentType)))
                .build();
        Handler main = new Handler(Looper.getMainLooper());
        OkHttpClient client = builder.client != null ? builder.client : DEFAULT_CLIENT;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(null, 0, "no answer: " + e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                int code = response.code();
                main.post(() -> {
                    if (code >= 400) {
                        listener.onError(new ANError(body, code, "HTTP " + code));
                    } else {
                        listener.onResponse(body);
                    }
                });
            }
        });
    }

    public void p(StringRequestListener listener) {
        getAsString(listener);
    }

    /** The builder of a POST request. */
    public static class j {
        private final String url;
        private String contentType = "application/octet-stream";
        private byte[] body = new byte[0];
        private Object tag;
        private OkHttpClient client;

        public j(String url) {
            this.url = url;
        }

        public j w(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public j addByteBody(byte[] bytes) {
            this.body = bytes;
            return this;
        }

        public j u(byte[] bytes) {
            return addByteBody(bytes);
        }

        public j z(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored here.
         */
        public j setPriority(Priority priority) {
            return this;
        }

        public j y(Priority priority) {
            return setPriority(priority);
        }

        public j setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public j x(OkHttpClient client) {
            return setOkHttpClient(client);
        }

        public ANRequest v() {
            return new ANRequest(this);
        }
    }
}
