/*
 * Stand-in for the game's native engine library, which is not part of this repository.
 * Robolectric turns the native methods of com.zalvovan.sknightsgb into methods a shadow can take
 * over (instrumentedPackages in robolectric.properties), and the shadows listed there
 * (ShadowMainActivity, ShadowGLES2Renderer, ShadowAdsHelper) hand every call to this record. It records each call,
 * in order, as a readable line, prints it, and keeps the text typed through the IME.
 */
package com.zalvovan.sknightsgb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineStandIn {
    private static final List<String> calls = new ArrayList<String>();
    private static final StringBuilder text = new StringBuilder();

    static synchronized void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            Object a = args[i];
            if (a instanceof int[]) line.append(Arrays.toString((int[]) a));
            else if (a instanceof float[]) line.append(Arrays.toString((float[]) a));
            else line.append(a);
        }
        String s = line.append(')').toString();
        calls.add(s);
        System.out.println("[engine] " + s.replace("\r", "\\r").replace("\n", "\\n"));
    }

    public static synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    public static synchronized void reset() {
        calls.clear();
        text.setLength(0);
    }

    static synchronized void insertText(String s) {
        record("nativeInsertText", s);
        text.append(s);
    }

    static synchronized void deleteBackward() {
        record("nativeDeleteBackward");
        if (text.length() > 0) text.setLength(text.length() - 1);
    }

    public static synchronized String contentText() {
        return text.toString();
    }
}
