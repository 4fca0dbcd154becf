/*
 * Lets the SDK deliver JSON replies and events back to the game.
 */
package com.zenmerel.boan.pub;

/**
 * Implemented by the Unity game: receives the result of an asynchronous call.
 */
public interface UnityCallBack {
    void onResult(String result);
}
