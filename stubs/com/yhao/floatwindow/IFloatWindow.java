// Part of a small replacement for the float-window library (not served here), written from this project's callers.
package com.yhao.floatwindow;

/** A window built by FloatWindow.B; positions and sizes are in px. */
public interface IFloatWindow {
    void show();

    void hide();

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void updateX(int x);

    void updateY(int y);

    void updateWidth(int width);

    void updateHeight(int height);
}
