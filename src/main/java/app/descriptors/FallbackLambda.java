/*
 * Subclass of J0.f_2 that shares one INSTANCE, built by passing 11 to the superclass constructor.
 */
package app.descriptors;

public final class FallbackLambda extends J0.f_2 {

    public static final FallbackLambda INSTANCE = new FallbackLambda(11);

    public FallbackLambda(int i) {
        super(i);
    }
}
