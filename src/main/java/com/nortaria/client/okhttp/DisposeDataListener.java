/*
 * Receives request outcomes; the second argument returns the caller's optional tag object.
 */
package com.nortaria.client.okhttp;

public interface DisposeDataListener {
    public void onFailure(Object reasonObj, Object obj);
    public void onSuccess(Object responseObj, Object obj);
}
