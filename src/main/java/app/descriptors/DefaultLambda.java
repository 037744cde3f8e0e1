/*
 * Subclass of J0.f_2 that shares one INSTANCE, built by passing 11 to the superclass constructor.
 */
package app.descriptors;

public final class DefaultLambda extends J0.f_2 {

    public static final DefaultLambda INSTANCE = new DefaultLambda(11);

    public DefaultLambda(int i) {
        super(i);
    }
}
