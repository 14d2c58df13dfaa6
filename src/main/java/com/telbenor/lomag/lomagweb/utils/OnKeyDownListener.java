/*
 * Declares a handler that takes a key code with its KeyEvent and returns a boolean.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.view.KeyEvent;

public interface OnKeyDownListener {
    public boolean onKeyDown(int keyCode, KeyEvent event);
}
