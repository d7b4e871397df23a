package com.sysavel.DoubleUCasino.shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game's side of JNI: the shadows of the *Export classes record every call
 * here, in order, and answer the coin queries with values a test may set.
 */
public final class NativeCalls {
    /** One call from Java into the native game: "Class.method" and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile long userCoin = 0;
    public static volatile long userNetworkCoin = 0;

    private NativeCalls() {}

    static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** The calls made to one native method, oldest first. */
    public static List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    public static void reset() {
        calls.clear();
        userCoin = 0;
        userNetworkCoin = 0;
    }
}
