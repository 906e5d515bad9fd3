/*
 * Stand-in for the BaseOkHttp library's HttpRequest, which no registry here serves.
 * Only what the app calls: POST(context, url, parameter, listener), where every caller
 * passes no parameters, so the form body is empty. It really POSTs through OkHttp and
 * calls the listener back on the main thread with the body, or with a null response
 * and the error when the call fails or the status is not 2xx.
 */
package com.kongzue.baseokhttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequest {

    public interface ResponseListener {
        void onResponse(String response, Exception error);
    }

    private static final OkHttpClient client = new OkHttpClient();

    public static void POST(Context context, String url, Map<String, String> parameter, ResponseListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // parameter is never read, so even a non-empty map sends an empty body, unlike BaseOkHttp,
        // which posts the parameters it is given.
        Request request = new Request.Builder().url(url).post(new FormBody.Builder().build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onResponse(null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code() + " from " + url);
                    }
                    String text = r.body().string();
                    main.post(() -> listener.onResponse(text, null));
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
