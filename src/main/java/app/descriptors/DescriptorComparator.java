/*
 * Orders two I1.e_2 values by applying n2.d_2.g(...).b() to each and comparing the two results
 * with a.b_2.i.
 */
package app.descriptors;

import java.util.Comparator;

public final class DescriptorComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return a.b_2.i(n2.d_2.g((I1.e_2) obj).b(), n2.d_2.g((I1.e_2) obj2).b());
    }
}
