package com.seltetor.sdk;

/** Called on the main thread with the backend's answer. */
public interface HttpCallback {
    void onSuccess(ModelResult modelResult);

    /** code is the HTTP status, or 0 when no answer came. */
    void onFailure(int code, String message);
}
