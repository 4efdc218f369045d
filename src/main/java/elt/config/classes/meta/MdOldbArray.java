/*
 * Builds vector metadata from a list and its element class. The class is looked up in a fixed
 * table to choose the VECTOR_* genType, and ciiType copies that type. The list is then passed
 * through setValue, so any limits enforced by an override also apply to the initial value.
 */
package elt.config.classes.meta;

import elt.common.AttributeType;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.error.CiiInvalidTypeException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;

import java.util.List;
import java.util.Map;

/**
 * Metadata of a vector data point. The element class decides the VECTOR_* type.
 */
public class MdOldbArray<T> extends MdOldb<List<T>> {
    /**
     * Only these six boxed classes are accepted; Byte, Boolean and every other class have no
     * vector type and make the constructor throw.
     */
    private static final Map<Class<?>, AttributeType> vectorTypes = Map.of(
            Short.class, AttributeType.VECTOR_INT16,
            Integer.class, AttributeType.VECTOR_INT32,
            Long.class, AttributeType.VECTOR_INT64,
            Float.class, AttributeType.VECTOR_SINGLE,
            Double.class, AttributeType.VECTOR_DOUBLE,
            String.class, AttributeType.VECTOR_STRING);

    public MdOldbArray() { }

    public MdOldbArray(String name, String label, List<T> value, String units, String description, Class<T> elementType, boolean checked)
            throws CiiInvalidTypeException, CiiOldbDpConstraintsException {
        super(name, label, value, units, description);
        this.checked = checked;

        // A null elementType makes the Map.of lookup throw NullPointerException before the check
        // below is reached.
        genType = vectorTypes.get(elementType);
        if( genType == null )
            throw new CiiInvalidTypeException(String.format("Type %s not supported", elementType.getCanonicalName()));
        ciiType = genType;

        try {
            setValue(value);
        } catch (CiiConfigDataLimitsException e) {
            throw new CiiOldbDpConstraintsException("Array limit", e.getCiiMessage());
        }
    }
}
