/*
 * Describes a ValueVisitor that exposes its type parameters as a list.
 */
package monitoring.annotations;

import java.util.ArrayList;

public interface TypeParameterized extends ValueVisitor {
    ArrayList getTypeParameters();
}
