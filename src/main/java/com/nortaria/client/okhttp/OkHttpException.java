package com.nortaria.client.okhttp;

/**
 * Failure handed to DisposeDataListener.onFailure by the download callbacks: a code (-1 network,
 * -2 IO) and the reason, which is either an exception (kept as the cause) or a message.
 */
public class OkHttpException extends Exception {

    public OkHttpException(int ecode, Object emsg) {
        super("[" + ecode + "] " + emsg, (emsg instanceof Throwable) ? (Throwable) emsg : null);
    }
}
