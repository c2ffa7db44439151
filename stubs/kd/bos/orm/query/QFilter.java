// Stand-in for the host platform: a condition on a field, "=" or "in"; a dotted name follows references.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Values are compared as text, so an id matches whether it is given as a number or a string. */
    public boolean test(DynamicObject dataEntity) {
        String actual = String.valueOf(dataEntity.get(property));
        if (QCP.in.equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(item -> actual.equals(String.valueOf(item)));
        }
        if (QCP.equals.equals(cp)) {
            return actual.equals(String.valueOf(value));
        }
        throw new UnsupportedOperationException(cp);
    }
}
