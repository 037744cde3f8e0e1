/*
 * Empty abstract base implementing ValueVisitor; it declares no members of its own.
 */
package app.reflect;

import monitoring.annotations.ValueVisitor;

public abstract class ValueBase implements ValueVisitor {
}
