/*
 * Looks up a classifier, a property or functions by a g2.f_2 key, and lists the classifier,
 * function and variable names the scope holds.
 */
package app.descriptors;

import java.util.Collection;
import java.util.Set;

public interface MemberScope {
    Set getClassifierNames();

    O1.t_2 getContributedClassifier(g2.f_2 elementInfo);

    O1.z_2 getContributedProperty(g2.f_2 elementInfo);

    Collection getContributedFunctions(g2.f_2 elementInfo);

    Set getFunctionNames();

    Set getVariableNames();
}
