// Stand-in for DataFixerUpper's DynamicOps: only what this project calls.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** A data format codecs read and write: numbers, strings, booleans, lists and string-keyed maps. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createString(String s);
    T createBoolean(boolean b);
    T createList(List<T> values);
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    default T createInt(int i) { return createNumeric(i); }
}
