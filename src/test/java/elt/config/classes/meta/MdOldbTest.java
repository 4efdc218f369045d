/*
 * Unit tests of metadata classes: inclusive number limits enforced only once checking is on,
 * conversion of the default and limits on a change of generic type, and matrix width rules.
 */
package elt.config.classes.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import elt.common.AttributeType;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.error.CiiInvalidTypeException;

import org.junit.jupiter.api.Test;

import java.util.List;

class MdOldbTest {
	@Test
	void numberLimitsAreInclusiveAndCheckedOnlyWhenChecked() throws Exception {
		MdOldbNumber<Integer> metadata = new MdOldbNumber<>("n", null, 5, "mm", null, 0, 10, "INT32");
		assertEquals("mm", metadata.getUnits());
		// Taken although above the upper limit, because checking is still off.
		metadata.setValue(20);
		metadata.setChecked(true);
		metadata.setValue(0);
		metadata.setValue(10);
		assertThrows(CiiConfigDataLimitsException.class, () -> metadata.setValue(11));
		assertThrows(CiiConfigDataLimitsException.class, () -> metadata.setValue(-1));
		assertEquals(10, metadata.getValue());
	}

	@Test
	void numberGenTypeCastsDefaultAndLimits() {
		MdOldbNumber<Number> metadata = new MdOldbNumber<>();
		metadata.setDefaultValue(70000);
		metadata.setMinLimit(1.9);
		metadata.setGenType(AttributeType.INT16);
		// 70000 doesn't fit a short; narrowing keeps the low 16 bits, 70000 - 65536 = 4464.
		assertEquals((short) 4464, metadata.getDefaultValue());
		// 1.9 is truncated toward zero to 1.
		assertEquals((short) 1, metadata.getMinLimit());
		metadata.setMaxLimit(200);
		assertEquals((short) 200, metadata.getMaxLimit());
		metadata.setGenType(AttributeType.UINT8);
		// Narrowing the short 200 to a byte wraps it: 200 - 256 = -56.
		assertEquals((byte) -56, metadata.getMaxLimit());
		metadata.setGenType(AttributeType.SINGLE);
		// Widening to float keeps -56, so the earlier wrap is not undone.
		assertEquals(-56f, metadata.getMaxLimit());
	}

	@Test
	void matrixTakesWholeRowsOfItsWidth() throws Exception {
		MdOldbMatrix<Integer> metadata = new MdOldbMatrix<>("m", null, List.of(1, 2, 3), null, null, Integer.class, 3);
		assertEquals(AttributeType.MATRIX2D_INT32, metadata.getGenType());
		metadata.setValue(List.of(1, 2, 3, 4, 5, 6));
		// Four elements are not a multiple of the width 3.
		assertThrows(CiiConfigDataLimitsException.class, () -> metadata.setValue(List.of(1, 2, 3, 4)));
		assertEquals(6, metadata.getValue().size());
		metadata.setGenType(AttributeType.MATRIX2D_INT64);
		// Changing to an INT64 matrix turns the default's elements into Longs.
		assertEquals(List.of(1L, 2L, 3L), metadata.getDefaultValue());

		// A width of 0 is refused, and so is String as a matrix element type.
		assertThrows(CiiConfigDataLimitsException.class,
				() -> new MdOldbMatrix<>("m", null, List.<Integer>of(), null, null, Integer.class, 0));
		assertThrows(CiiInvalidTypeException.class,
				() -> new MdOldbMatrix<>("m", null, List.of("a"), null, null, String.class, 1));
	}
}
