/*
 * Conversions of the values that arrive from Flutter.
 */
package com.talnenia.flutter_unad_ads.utils;

import java.util.List;

public class DataUtils {
    private DataUtils() {
    }

    public static int[] convertIntegers(List<Integer> integers) {
        int[] values = new int[integers.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = integers.get(i);
        }
        return values;
    }
}
