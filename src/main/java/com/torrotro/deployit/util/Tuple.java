/*
 * A holder whose two fields are fixed at creation through of; either value may be null.
 */
package com.torrotro.deployit.util;

/**
 * A pair of values.
 */
public class Tuple<A, B> {

    private final A a;
    private final B b;

    private Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public static <A, B> Tuple<A, B> of(A a, B b) {
        return new Tuple<A, B>(a, b);
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }

    @Override
    public String toString() {
        // Tuple.of(1, "x") prints "(1, x)"; nulls print as "null".
        return "(" + a + ", " + b + ")";
    }
}
