/*
 * Equality and hashing use only declaredName. Two instances with the same name but different
 * declarations therefore count as duplicates in sets.
 */
package app.descriptors

class NamedDeclaration(val declaredName: g2.f_2, val declaration: O1.n_2?) {
    override fun equals(other: Any?): Boolean {
        return other is NamedDeclaration && declaredName == other.declaredName
    }

    override fun hashCode(): Int {
        return declaredName.hashCode()
    }
}
