/*
 * Acts as a lazy supplier that dispatches on kind over a B_2 owner. Kind 0 merges members found
 * through three name lookups into one ordered set. Kinds 1 to 4 forward to a single owner method
 * with a fixed q2.f_2 filter. The second constructor always uses kind 5, which falls to the else
 * branch and returns null.
 */
package app.descriptors

import V1.B_2

class MemberScopeSupplier : () -> Any? {
    val kind: Int
    val owner: B_2

    constructor(owner: B_2, kind: Int) {
        this.kind = kind
        this.owner = owner
    }

    /**
     * The t and jdr arguments are not stored. Only owner is kept, and kind is fixed to 5.
     */
    constructor(owner: B_2, t: O1.t_2, jdr: T1.g_2) {
        kind = 5
        this.owner = owner
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val kindFilter = q2.f_2.m
                val nameFilter = q2.k_2.c
                val lazyJavaClassMemberScope = owner

                // A LinkedHashSet keeps members in first-seen order across all three passes. It
                // adds a member only once, even when several names or passes return it.
                val linkedHashSet = LinkedHashSet<Any?>()
                if (kindFilter.a(q2.f_2.l)) {
                    for (name in lazyJavaClassMemberScope.h(kindFilter, nameFilter) as Set<g2.f_2>) {
                        nameFilter.invoke(name)
                        G2.l_2.a(linkedHashSet, lazyJavaClassMemberScope.e(name, Q1.b_2.WHEN_GET_ALL_DESCRIPTORS))
                    }
                }

                // This pass and the next are skipped when the filter's a set contains q2.b_2.a.
                // The first pass ignores that check.
                if (kindFilter.a(q2.f_2.i) && !kindFilter.a.contains(q2.b_2.a)) {
                    for (name in lazyJavaClassMemberScope.i(kindFilter, nameFilter) as Set<g2.f_2>) {
                        nameFilter.invoke(name)
                        linkedHashSet.addAll(lazyJavaClassMemberScope.f(name, Q1.b_2.WHEN_GET_ALL_DESCRIPTORS))
                    }
                }
                if (kindFilter.a(q2.f_2.j) && !kindFilter.a.contains(q2.b_2.a)) {
                    for (name in lazyJavaClassMemberScope.o(kindFilter) as Set<g2.f_2>) {
                        nameFilter.invoke(name)
                        linkedHashSet.addAll(lazyJavaClassMemberScope.a(name, Q1.b_2.WHEN_GET_ALL_DESCRIPTORS))
                    }
                }
                return f1.n_2.Q0(linkedHashSet)
            }
            1 -> {
                return owner.h(q2.f_2.o, null)
            }
            2 -> {
                return owner.k()
            }

            3 -> {
                return owner.i(q2.f_2.p, null)
            }
            4 -> {
                return owner.o(q2.f_2.q)
            }
            else -> {
                (owner.b.c as U1.a_2).h
                // Kind 5, and any kind above 4, only reads a field through a cast. A failing cast
                // throws ClassCastException, and otherwise the result is null.
                return null
            }
        }
    }
}
