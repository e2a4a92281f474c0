/*
 * Groups three one-method callback interfaces: two pass a String state, one passes an int state.
 */
package com.nortaria.client.fngxng;

public class CompleteCallBack {

    public interface OnDispCompleteInfo {
        void OnDispCompleteState(String data);
    }

    public interface OnAirCompleteInfo {
        void OnAirCompleteState(String data);
    }

    public interface OnDispPopWindowInfo {
        void OnDispPopWindowState(int data);
    }
}
