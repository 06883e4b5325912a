/*
 * One callback for success and one that carries an error message as text.
 */
package com.elviza.android.ads;

/**
 * Told once how an init attempt ended.
 */
interface InitCallback {
    void onSuccess();

    void onError(String message);
}
