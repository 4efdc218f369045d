/*
 * Metadata for a scalar numeric data point with optional inclusive minimum and maximum limits.
 * Whenever genType changes or a default or limit is set, the number is converted by
 * castToRightType to the boxed class matching genType. When the inherited checked flag is on,
 * setValue compares the value against the limits before passing it to MdOldb. The full constructor
 * sends its initial value through that path and turns a limit breach into
 * CiiOldbDpConstraintsException.
 */
package elt.config.classes.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import elt.common.AttributeType;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.error.CiiInvalidTypeException;
import elt.log.CiiLogManager;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;

import org.apache.logging.log4j.Logger;

public class MdOldbNumber<T extends Number> extends MdOldb<T> {
	private static final Logger logger = CiiLogManager.getLogger(MdOldbNumber.class.getName());
	private T minLimit;
	private T maxLimit;

    public MdOldbNumber() {
		// With genType NONE, castToRightType falls to its default branch and returns items
		// unchanged until setGenType is called.
		genType = AttributeType.NONE;
    }

	public MdOldbNumber(String name, String label, T value, String units, String description, T minLimit, T maxLimit,
			String type) throws CiiInvalidTypeException, CiiOldbDpConstraintsException {
		super(name, label, value, units, description);

		// The limits are assigned before setValue so the initial value is checked against them;
		// here they are stored without casting.
		this.minLimit = minLimit;
		this.maxLimit = maxLimit;

		try {
			setValue(value);
		} catch (CiiConfigDataLimitsException e) {
			throw new CiiOldbDpConstraintsException("Numbe limit", e.getCiiMessage());
		}
	}

	@Override
	public void setGenType(AttributeType type) {
		super.setGenType(type);

		// All three stored numbers are re-cast so that checkLimits compares values of one boxed
		// class; for example, an Integer maxLimit of 10 becomes Double 10.0 under DOUBLE.
		defaultValue = castToRightType(defaultValue);
		minLimit = castToRightType(minLimit);
		maxLimit = castToRightType(maxLimit);
	}

	@Override
	public void setDefaultValue(T value) {
		// Replaces the inherited setter so the default follows genType; the superclass setter is
		// not called.
		defaultValue = castToRightType(value);
	}

    /**
     * The limits are hidden from Jackson, so toString output does not show them.
     */
    @JsonIgnore
    public T getMinLimit() {
        return minLimit;
    }

    @JsonIgnore
    public void setMinLimit(T minLimit) {
		this.minLimit = castToRightType(minLimit);
	}

    @JsonIgnore
    public T getMaxLimit() {
        return maxLimit;
    }

    @JsonIgnore
    public void setMaxLimit(T maxLimit) {
        this.maxLimit = castToRightType(maxLimit);
    }

    @Override
    public String toString() {
        try {
            return new ObjectMapper().writer().withDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
		}
        // Reached only when serialisation fails.
        return "";
	}

	@Override
	public void setValue(T value) throws CiiConfigDataLimitsException {
		if( this.checked ) {
			checkLimits(value);
		}
		super.setValue(value);
	}

    private void checkLimits(T value) throws CiiConfigDataLimitsException {
		// The raw Comparable cast relies on value and limit sharing a boxed class. A null limit
		// means no bound on that side. With limits 0 and 10, the value 10 passes, while 11 throws
		// with the message "11 > 10".
		if (minLimit != null && ((Comparable) value).compareTo(minLimit) < 0)
			throw new CiiConfigDataLimitsException(String.format("%s < %s", value.toString(), minLimit.toString()));
		if (maxLimit != null && ((Comparable) value).compareTo(maxLimit) > 0)
			throw new CiiConfigDataLimitsException(String.format("%s > %s", value.toString(), maxLimit.toString()));
	}

	/**
	 * Signed and unsigned variants of one width map to the same class; for example, 200 under
	 * UINT8 becomes Byte -56 through byteValue. SINGLE narrows from doubleValue to Float.
	 */
	protected T castToRightType(T item) {
		if (item == null )
			return item;

		switch (getGenType()) {
		case DOUBLE:
			if( item instanceof Double )
				return item;
			return (T)new Double(item.doubleValue());
		case SINGLE:
			if( item instanceof Float)
				return item;
			return (T)new Float(item.doubleValue());
		case INT8:
		case UINT8:
			if( item instanceof Byte)
				return item;
			return (T)new Byte(item.byteValue());
		case INT16:
		case UINT16:
			if( item instanceof Short)
				return item;
			return (T)new Short(item.shortValue());
		case INT32:
		case UINT32:
			if( item instanceof Integer)
				return item;
			return (T)new Integer(item.intValue());
		case INT64:
		case UINT64:
			if( item instanceof Long)
				return item;
			return (T)new Long(item.longValue());
		default:
			return item;
		}
	}
}
