// Part of a small replacement for the float-window library (not served here), written from this project's callers.
package com.yhao.floatwindow;

/** The outcome of the overlay permission, reported when the window is first shown. */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
