/*
 * Converts between the names F1 to F12 and Android key codes in both directions, using two static
 * tables filled once when the class loads. Any other name or code maps to a fixed sentinel, "None"
 * or 0, which the isUnknown checks compare against. The private constructor keeps the class
 * static-only.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.view.KeyEvent;

import java.util.HashMap;

public class Keyboard {

    private static HashMap<String, Integer> keyToCode = new HashMap<>();
    private static HashMap<Integer, String> codeToKey;

    static {
        keyToCode.put("F1", KeyEvent.KEYCODE_F1);
        keyToCode.put("F2", KeyEvent.KEYCODE_F2);
        keyToCode.put("F3", KeyEvent.KEYCODE_F3);
        keyToCode.put("F4", KeyEvent.KEYCODE_F4);
        keyToCode.put("F5", KeyEvent.KEYCODE_F5);
        keyToCode.put("F6", KeyEvent.KEYCODE_F6);
        keyToCode.put("F7", KeyEvent.KEYCODE_F7);
        keyToCode.put("F8", KeyEvent.KEYCODE_F8);
        keyToCode.put("F9", KeyEvent.KEYCODE_F9);
        keyToCode.put("F10", KeyEvent.KEYCODE_F10);
        keyToCode.put("F11", KeyEvent.KEYCODE_F11);
        keyToCode.put("F12", KeyEvent.KEYCODE_F12);

        // This table mirrors keyToCode entry for entry; a key added to only one map would not
        // round-trip.
        codeToKey = new HashMap<>();
        codeToKey.put(KeyEvent.KEYCODE_F1, "F1");
        codeToKey.put(KeyEvent.KEYCODE_F2, "F2");
        codeToKey.put(KeyEvent.KEYCODE_F3, "F3");
        codeToKey.put(KeyEvent.KEYCODE_F4, "F4");
        codeToKey.put(KeyEvent.KEYCODE_F5, "F5");
        codeToKey.put(KeyEvent.KEYCODE_F6, "F6");
        codeToKey.put(KeyEvent.KEYCODE_F7, "F7");
        codeToKey.put(KeyEvent.KEYCODE_F8, "F8");
        codeToKey.put(KeyEvent.KEYCODE_F9, "F9");
        codeToKey.put(KeyEvent.KEYCODE_F10, "F10");
        codeToKey.put(KeyEvent.KEYCODE_F11, "F11");
        codeToKey.put(KeyEvent.KEYCODE_F12, "F12");

    }

    private Keyboard() {
    }

    public static boolean isUnknownKeyCode(int code) {
        // 0 equals KeyEvent.KEYCODE_UNKNOWN, so no real key code is taken for unassigned.
        return code == unknownKeyCode();
    }


    public static int getKeyCode(String key) {
        // Lookup is exact and case-sensitive: "F5" gives KEYCODE_F5, while "f5", "None" or null
        // give 0.
        if (keyToCode.containsKey(key)) {
            return keyToCode.get(key);
        } else {
            return unknownKeyCode();
        }
    }

    public static String unknownKey() {
        return "None";
    }

    public static int unknownKeyCode() {
        return 0;
    }


    public static boolean isUnknownKey(String key) {
        return key.equals(unknownKey());
    }

    public static String getKey(int code) {
        // Any code outside the table, 0 included, gives "None".
        if (codeToKey.containsKey(code)) {
            return codeToKey.get(code);
        } else {
            return unknownKey();
        }
    }

}
