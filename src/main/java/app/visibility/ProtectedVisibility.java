/*
 * Visibility whose label and fallback are fixed: getFallback returns VisibilityDefaults.FALLBACK,
 * and PROTECTED_STATIC is built with name protected_static and primary set to true.
 */
package app.visibility;

import descriptors.Visibility;
import descriptors.VisibilityDefaults;

/**
 * Visibility of protected static members.
 */
public final class ProtectedVisibility extends Visibility {

    /** Shared instance for protected static members. */
    public static final ProtectedVisibility PROTECTED_STATIC =
            new ProtectedVisibility("protected_static", true);

    public ProtectedVisibility(String name, boolean primary) {
        super(name, primary);
    }

    @Override
    public String getLabel() {
        // The label ignores the name given to the constructor, so every instance reports this same
        // text.
        return "protected/*protected static*/";
    }

    @Override
    public Visibility getFallback() {
        return VisibilityDefaults.FALLBACK;
    }
}
