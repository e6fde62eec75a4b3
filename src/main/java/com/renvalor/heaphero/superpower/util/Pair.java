package com.renvalor.heaphero.superpower.util;

/**
 * Two values held together; the same holder as com.renvalor.entity.Pair, so either can be read
 * through that type.
 */
public class Pair<A, B> extends com.renvalor.entity.Pair<A, B> {

    public Pair(A el0, B el1) {
        super(el0, el1);
    }
}
