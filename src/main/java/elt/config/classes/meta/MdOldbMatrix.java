/*
 * Metadata for a two-dimensional numeric data point whose value is kept as one flat list split
 * into horizontal rows of width elements. The constructor hands the value to MdOldbArray, rejects
 * widths that are not positive, and then derives ciiType and genType from the Java element class,
 * so only Float, Double, Short, Integer and Long are accepted. When checking is on, setValue
 * refuses lists whose size is not a multiple of the width. setGenType converts the stored default
 * list to the element class of the new type.
 */
package elt.config.classes.meta;

import elt.common.AttributeType;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.error.CiiInvalidTypeException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;

import java.util.List;
import java.util.stream.Collectors;

public class MdOldbMatrix<T> extends MdOldbArray<T> {
    /**
     * Elements per row, so the row count is value.size() / width; for example, 6 elements with
     * width 3 give 2 rows.
     */
    protected int width;

    public MdOldbMatrix() {
        // The no-argument path sets a width of 2 and skips the positive-width check that the full
        // constructor applies.
        this.width = 2;
    }

    public MdOldbMatrix(String name, String label, List<T> value, String units, String description, Class<T> elementType, int width)
            throws CiiInvalidTypeException, CiiOldbDpConstraintsException, CiiConfigDataLimitsException {
        // The superclass runs first, and width is still 0 during this call, so any setValue
        // reached from it skips the divisibility test.
        super(name, label, value, units, description, elementType, true);

        if( width <= 0 )
            throw new CiiConfigDataLimitsException("Provided matrix width is " + width + ". Matrix width must be greater than 0.");
        
        this.width = width;
        // Runs only after the width has been validated and assigns both ciiType and genType from
        // the element class.
        setCiiBasicType(elementType);
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void setValue(List<T> value) throws CiiConfigDataLimitsException {
        // The size test applies only when the inherited checked flag is set. With width 3, a
        // 7-element list throws because 7 % 3 = 1, while 6 elements pass. An empty list passes
        // because 0 % width is 0.
        if( this.checked ) {
            //checking that the given array can be split into consistent horizontal rows of the defined width
            if( width > 0 && (value.size() % width != 0) )
                throw new CiiConfigDataLimitsException("The matrix with width " + width + " cannot be constructed from array of size " + value.size());
        }
        super.setValue(value);
    }

    @Override
    public void setGenType(AttributeType type) {
        super.setGenType(type);
        // defaultValue was stored under the previous type, so it is converted to match the new
        // genType; for example, Integer elements become Float under MATRIX2D_SINGLE.
        this.defaultValue = castToRightType(defaultValue);
    }

    /**
     * Compares classes by identity, so any class other than the five listed, such as Byte, throws
     * CiiInvalidTypeException.
     */
    private void setCiiBasicType(Class<T> elementType) throws CiiInvalidTypeException {
        if( elementType == Float.class ) {
            ciiType = AttributeType.MATRIX2D_SINGLE;
            genType = AttributeType.MATRIX2D_SINGLE;
        }
        else if( elementType == Double.class ) {
            ciiType = AttributeType.MATRIX2D_DOUBLE;
            genType = AttributeType.MATRIX2D_DOUBLE;
        }
        else if( elementType == Short.class ) {
            ciiType = AttributeType.MATRIX2D_INT16;
            genType = AttributeType.MATRIX2D_INT16;
        }
        else if( elementType == Integer.class ) {
            ciiType = AttributeType.MATRIX2D_INT32;
            genType = AttributeType.MATRIX2D_INT32;
        }
        else if( elementType == Long.class ) {
            ciiType = AttributeType.MATRIX2D_INT64;
            genType = AttributeType.MATRIX2D_INT64;
        }
        else
            throw new CiiInvalidTypeException(String.format("Type %s not supported", elementType.getCanonicalName()));
    }

    /**
     * Checks only the first element. If it already has the target class, the list is returned as
     * is; otherwise every element is converted through Number into a new list. A null or empty
     * list, or a genType that is not one of the five MATRIX2D types, leaves the input untouched.
     */
    private List<T> castToRightType(List<T> value) {
		if (value == null || value.isEmpty())
			return value;

		switch (getGenType()) {
        case MATRIX2D_SINGLE:
            if (value.get(0) instanceof Float)
                return value;
            // For example, Integer [1, 2] under MATRIX2D_SINGLE becomes Float [1.0, 2.0].
            // Narrowing cases such as shortValue truncate as Number defines.
            return (List<T>) value.stream().map(item -> ((Number) item).floatValue()).collect(Collectors.toList());
        case MATRIX2D_DOUBLE:
            if (value.get(0) instanceof Double)
                return value;
            return (List<T>) value.stream().map(item -> ((Number) item).doubleValue()).collect(Collectors.toList());
        case MATRIX2D_INT16:
            if (value.get(0) instanceof Short)
                return value;
            return (List<T>) value.stream().map(item -> ((Number) item).shortValue()).collect(Collectors.toList());
        case MATRIX2D_INT32:
            if (value.get(0) instanceof Integer)
                return value;
            return (List<T>) value.stream().map(item -> ((Number) item).intValue()).collect(Collectors.toList());
        case MATRIX2D_INT64:
            if (value.get(0) instanceof Long)
                return value;
            return (List<T>) value.stream().map(item -> ((Number) item).longValue()).collect(Collectors.toList());
		default:
			return value;
		}
	}
}
