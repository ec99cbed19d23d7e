/*
 * Mutable holder of one Payload whose equality and hash both come from that payload: equals
 * compares through ListFactory.equal, and hashCode uses the payload's hashCode, or 0 when it is
 * null. clone uses Object.clone, so a copy shares the same Payload object.
 */
package unnamed;

public final class ValueWrapper implements Cloneable {
    public Payload value;

    @Override
    public final ValueWrapper clone() {
        try {
            return (ValueWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    public final boolean valueEquals(Object other) {
        // Returns false for null and for any object that is not a ValueWrapper, before any field
        // is read.
        if (!(other instanceof ValueWrapper)) return false;
        Payload payload = this.value;
        ValueWrapper otherWrapper = (ValueWrapper) other;
        Payload otherValue = otherWrapper.value;
        return ListFactory.equal(payload, otherValue);
    }

    public final int computeHashCode() {
        Payload value = this.value;
        int hash = 0;
        if (value != null) {
            // A null payload gives hash 0.
            hash = value.hashCode();
        }
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean isValueEq = obj instanceof ValueWrapper &&
                                                this.valueEquals(obj);
        return isValueEq;
    }

    @Override
    public final int hashCode() {
        return this.computeHashCode();
    }
}
