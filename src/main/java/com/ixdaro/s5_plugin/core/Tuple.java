package com.ixdaro.s5_plugin.core;

/**
 * 简单的元组类
 */
public class Tuple<T, D> {
    /**
     * Both values are fixed at construction and never change afterwards.
     */
    private final T f;
    private final D s;

    public Tuple(T f, D s) {
        this.f = f;
        this.s = s;
    }
}
