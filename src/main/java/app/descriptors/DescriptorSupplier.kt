/*
 * Acts as a lazy value supplier whose result depends on kind. Kind 0 reads some owner fields and
 * wraps an empty list through f1.A_2.X. Kind 1 builds a map from class ids to class or facade ids.
 * Every other kind returns a new ArrayList sized by f1.p_2.a0.
 */
package app.descriptors

import V1.s_2

class DescriptorSupplier(val owner: s_2, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val lazyJavaAnnotationDescriptor = owner
                val lazyJavaResolverContext = lazyJavaAnnotationDescriptor.i.c as U1.a_2
                lazyJavaAnnotationDescriptor.f.b()
                lazyJavaResolverContext.l
                return f1.A_2.X(ArrayList<Any?>())
            }
            1 -> {
                val binaryClasses = a.a_2.y(owner.j, s_2.n[0]) as Map<String, N1.c_2>
                val result = HashMap<o2.b_2, o2.b_2>()
                // Parts of multifile classes map to their facade, other file classes map to themselves
                binaryClasses.forEach { (className, facadeClass) ->
                    val classId = o2.b_2.d(className)
                    val header = facadeClass.b
                    // Only ordinals 2 and 5 add entries. A class with any other header kind is
                    // left out of the result.
                    when (header.a.ordinal) {
                        2 -> {
                            result.put(classId, classId)
                        }

                        5 -> {
                            // Ordinal 5 alone is not enough: the class maps to its facade only
                            // when the kind is MULTIFILE_CLASS_PART, and otherwise it is skipped.
                            val facadeName = if (header.a == a2.a_2.MULTIFILE_CLASS_PART) header.f else null
                            if (facadeName != null) {
                                result.put(classId, o2.b_2.d(facadeName))
                            }
                        }
                    }
                }
                // When two names yield the same class id, put keeps the later mapping.
                return result

            }
            else -> {
                owner.h
                return ArrayList<Any?>(f1.p_2.a0(f1.v_2.b, 10))
            }
        }
    }
}
