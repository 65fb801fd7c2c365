/*
 * Callback with one no-argument notification method, onDataChanged.
 */
package com.example.mod_robots;

public interface DataChangeListener {
    void onDataChanged();
}
