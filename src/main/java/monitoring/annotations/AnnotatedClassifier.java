/*
 * Describes a ValueVisitor whose annotations can be listed or looked up by qualified name.
 */
package monitoring.annotations;

import app.reflect.AnnotationInfo;

import names.QualifiedName;

import java.util.Collection;

public interface AnnotatedClassifier extends ValueVisitor {
    AnnotationInfo findAnnotation(QualifiedName name);

    Collection getAnnotations();
}
