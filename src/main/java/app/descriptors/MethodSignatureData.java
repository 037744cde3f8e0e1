/*
 * Immutable value holding a method's return type, value parameters, type parameters and errors,
 * with value-based equality over all four. Every method reads each field without a null check, so
 * all four must be non-null.
 */
package app.descriptors;

import java.util.ArrayList;
import java.util.List;

public final class MethodSignatureData {
    public final x2.x_2 returnType;

    public final List valueParameters;

    public final ArrayList typeParameters;

    public final List errors;

    public MethodSignatureData(x2.x_2 returnType, List valueParameters, ArrayList typeParameters, List errors) {
        this.returnType = returnType;
        this.valueParameters = valueParameters;
        this.typeParameters = typeParameters;
        this.errors = errors;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MethodSignatureData) {
                MethodSignatureData methodSignatureData = (MethodSignatureData) obj;
                // Two signatures are equal only when all four fields are equal; list comparison is
                // element by element and in order.
                return this.returnType.equals(methodSignatureData.returnType) && this.valueParameters.equals(methodSignatureData.valueParameters) && this.typeParameters.equals(methodSignatureData.typeParameters) && this.errors.equals(methodSignatureData.errors);
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Gives ((v + r*961)*31 + t)*961 + e. For example, r=1, v=2, t=3 and e=4 give 963, then
        // 29853, then 29856, then 28691616, then 28691620. Overflow wraps silently.
        int hashCode = (((((this.valueParameters.hashCode() + (this.returnType.hashCode() * 961)) * 31) + this.typeParameters.hashCode()) * 961) + this.errors.hashCode());
        return hashCode;
    }

    public final String toString() {
        // The receiverType=null and hasStableParameterNames=false parts are fixed text and do not
        // come from any field.
        return "MethodSignatureData(returnType=" + this.returnType + ", receiverType=null, valueParameters=" + this.valueParameters + ", typeParameters=" + this.typeParameters + ", hasStableParameterNames=false, errors=" + this.errors + ")";
    }
}
