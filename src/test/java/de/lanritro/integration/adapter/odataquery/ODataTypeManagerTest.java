/*
 * Checks that ODataTypeManager.getValue turns a request's text and an Edm type name into the Java
 * object for that type, looking the name up in the given set of Edm types. The set holds every
 * non-geospatial primitive kind from Olingo's factory. Most cases are plain parses. The rest show
 * the lenient paths: Boolean text other than true becomes false, Binary keeps the text's bytes, an
 * unknown name returns the text, and the dates are read in the default time zone.
 */
package de.lanritro.integration.adapter.odataquery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;
import org.junit.Test;

/** The conversions from a request's XML text to the value of each Edm type. */
public class ODataTypeManagerTest {

    @Test
    public void convertsTextToTheJavaTypeOfEachEdmType() throws Exception {
        // Geospatial kinds are left out, so none of them can be looked up by name.
        Set<EdmType> types = new HashSet<>();
        for (EdmPrimitiveTypeKind kind : EdmPrimitiveTypeKind.values()) {
            if (!kind.isGeospatial()) {
                types.add(EdmPrimitiveTypeFactory.getInstance(kind));
            }
        }
        assertEquals(Short.valueOf((short) 7), ODataTypeManager.getValue("7", "Int16", types));
        assertEquals(Integer.valueOf(42), ODataTypeManager.getValue("42", "Int32", types));
        // The value is above the int range, so Int64 must give a Long.
        assertEquals(Long.valueOf(3000000000L), ODataTypeManager.getValue("3000000000", "Int64", types));
        assertEquals(new BigDecimal("12.30"), ODataTypeManager.getValue("12.30", "Decimal", types));
        assertEquals(Double.valueOf(1.5), ODataTypeManager.getValue("1.5", "Double", types));
        assertEquals(Float.valueOf(1.5f), ODataTypeManager.getValue("1.5", "Single", types));
        // The case is ignored for true, and any other text, such as yes, gives false rather than
        // an error.
        assertEquals(Boolean.TRUE, ODataTypeManager.getValue("TRUE", "Boolean", types));
        assertEquals(Boolean.FALSE, ODataTypeManager.getValue("yes", "Boolean", types));
        assertEquals(UUID.fromString("0b8b0d41-4c4c-4e5e-9a6a-0123456789ab"), ODataTypeManager.getValue("0b8b0d41-4c4c-4e5e-9a6a-0123456789ab", "Guid", types));
        // Binary takes the bytes of the text as given.
        assertArrayEquals("ab".getBytes(), (byte[]) ODataTypeManager.getValue("ab", "Binary", types));
        assertEquals("text", ODataTypeManager.getValue("text", "String", types));
        // A type name that is not in the set returns the text unchanged.
        assertEquals("7", ODataTypeManager.getValue("7", "Unknown", types));

        Object released = ODataTypeManager.getValue("2026-04-01T10:00:00", "DateTimeOffset", types);
        Object day = ODataTypeManager.getValue("2026-04-01T00:00:00", "Date", types);
        // The expected value is built in the default time zone, as the conversion reads the text
        // without an offset.
        Calendar expected = Calendar.getInstance();
        // clear also zeroes the milliseconds, so the millisecond values compare exactly.
        expected.clear();
        expected.set(2026, Calendar.APRIL, 1, 10, 0, 0);
        assertEquals(expected.getTimeInMillis(), ((Timestamp) released).getTime());
        // Date yields a Calendar at midnight of the same day, ten hours before the 10:00 value of
        // the DateTimeOffset.
        assertEquals(expected.getTimeInMillis() - 10 * 3600 * 1000L, ((Calendar) day).getTimeInMillis());
    }
}
