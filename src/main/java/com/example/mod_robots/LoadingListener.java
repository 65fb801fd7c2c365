/*
 * Result callback: loadingFinished after unpacking succeeds, onFailure when downloads, copies or
 * unpacking fail.
 */
package com.example.mod_robots;

public interface LoadingListener {
    void loadingFinished();

    void onFailure();
}
