package com.ellerix.miscutilsandroid;

/**
 * Two values held together; the first can be replaced.
 */
public class Pair<F, S> {
    private F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }
}
