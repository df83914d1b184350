/*
 * Callback pair that reports success, or failure with an error message.
 */
package com.ralnoro.basis;

public interface MyCallback{


    public void onSuccess();

    public void onFail(String error);
}
