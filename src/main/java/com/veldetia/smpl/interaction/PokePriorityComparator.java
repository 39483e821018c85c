/*
 * Orders pokes by their integer priority, lowest first when ascending is true and highest first
 * otherwise.
 */
package com.veldetia.smpl.interaction;

import com.veldetia.smpl.pojo.Poke;

import java.util.Comparator;

public final class PokePriorityComparator implements Comparator {
    final PacketManager manager;
    final boolean ascending;

    public PokePriorityComparator(PacketManager manager, boolean ascending) {

        this.manager = manager;
        this.ascending = ascending;

    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        // The raw Comparator accepts any Object, so non-Poke arguments throw ClassCastException
        // here.
        final Poke o1 = (Poke) lhs;
        final Poke o2 = (Poke) rhs;
        if (ascending) {
            return Integer.valueOf(o1.getPriority()).compareTo(o2.getPriority());
        } else {
            return Integer.valueOf(o2.getPriority()).compareTo(o1.getPriority());
        }
    }
}
