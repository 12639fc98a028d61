/*
 * Sends a request object to the server as JSON and returns the parsed response through a callback.
 * The URL is the _URLBase resource, then "json/", then the simple name of the request class. The
 * request is serialized with Gson, and a JsonRequestTask runs on the AsyncTask thread pool.
 * doInBackground posts the body and parses the answer. onPostExecute then calls the callback on
 * the main thread, exactly once per request, with either the result or the generic R10006 message.
 */
package com.zaltefen.cyberscript.networking;

import android.content.Context;
import android.os.AsyncTask;

import com.Muscogee.cyberscript.R;
import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.activities.base;

/**
 * Sends a JSON request to the server's endpoint named after the request class and hands the
 * parsed response to a callback on the main thread.
 */
public class JsonRequestMgr {
    public interface JsonResponseCallback<T> {
        void handleJsonResponse(T result, String error);
    }

    public Context context;

    public JsonRequestMgr(Context context) {
        this.context = context;
    }

    public <T> void jsonRequest(Object request, Class<T> responseClass, JsonResponseCallback<T> callback) {
        // Example: a DeleteAccountRequest goes to the base URL followed by
        // "json/DeleteAccountRequest", so renaming a request class changes its endpoint.
        String url = base.MsgOvr.getString(context, R.string._URLBase) + "json/" + request.getClass().getSimpleName();
        // The thread-pool executor lets several requests run in parallel instead of queuing on
        // AsyncTask's serial default.
        new JsonRequestTask<>(GsonSerializer.toJson(request), responseClass, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public class JsonRequestTask<T> extends AsyncTask<String, Void, T> {
        public String body;
        public Class<T> responseClass;
        public JsonResponseCallback<T> callback;

        public JsonRequestTask(String body, Class<T> responseClass, JsonResponseCallback<T> callback) {
            this.body = body;
            this.responseClass = responseClass;
            this.callback = callback;
        }

        @Override
        public T doInBackground(String... params) {
            try {
                // HttpObj returns "" on failure, and Gson yields null for empty input, so network
                // errors land in the generic error path below.
                return GsonSerializer.fromJson(new HttpObj().transmitRequest(params[0], body), responseClass);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * An empty or unreadable body is reported as the generic R10006 error.
         */
        @Override
        public void onPostExecute(T result) {
            // A parsed response that reports a server-side failure, such as IsSuccess false, still
            // arrives here with a null error for the caller to inspect.
            if (result != null) {
                callback.handleJsonResponse(result, null);
            } else {
                callback.handleJsonResponse(null, base.MsgOvr.getString(context, R.string.R10006));
            }
        }
    }
}
