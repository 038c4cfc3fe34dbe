/*
 * Holds a pair of final values, set once in the constructor.
 */
package com.ixdaro.s5_plugin.core;

/**
 * 简单的元组类
 */
public class Tuple<T, D> {
    private final T first;
    private final D second;

    public Tuple(T first, D second) {
        this.first = first;
        this.second = second;
    }
}
