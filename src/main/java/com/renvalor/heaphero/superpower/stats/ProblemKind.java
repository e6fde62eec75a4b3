package com.renvalor.heaphero.superpower.stats;

/**
 * Kinds of memory problems whose object clusters can be asked for.
 */
public enum ProblemKind {
    HIGH_SELF_MEM
}
