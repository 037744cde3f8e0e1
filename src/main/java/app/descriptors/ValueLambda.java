/*
 * Holds one I1.e_2 value and always passes 11 to the J0.f_2 constructor.
 */
package app.descriptors;

public final class ValueLambda extends J0.f_2 {
    public final I1.e_2 value;

    public ValueLambda(I1.e_2 namedDescriptor) {
        super(11);
        this.value = namedDescriptor;
    }
}
