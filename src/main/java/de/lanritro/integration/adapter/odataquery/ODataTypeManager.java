package de.lanritro.integration.adapter.odataquery;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmType;

/**
 * 
 * The ODataTypeManager class is the utility class used to translate (if needed)
 * the XML values (typed as String) into OData primitive type value.
 * 
 * The metadata are only used to load the types known by the ODATA service
 * and not the values.
 *
 */
public class ODataTypeManager {

  /**
   * The pattern has no zone or fraction, so parsing uses the JVM default time zone. Parsing stops
   * after the seconds, so trailing text such as milliseconds or an offset is ignored rather than
   * rejected.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  
  /**
   * Throwing here blocks instantiation, even through reflection.
   */
  private ODataTypeManager() {
    throw new IllegalStateException("Utility class");
  }
  
  /**
   * 
   * This function is used to load into a Set all the Edm types of the entity type properties of the schema.
   * 
   * @param schema      OData schema
   * @return Set<EdmType> of the property types
   * 
   */
  public static Set<EdmType> getTypesInformationFromSchema(EdmSchema schema) {
    // Types from every entity type are merged into one set, so a type used by many properties
    // appears once. An entity type with no properties adds nothing.
    return schema.getEntityTypes()
            .stream()
            .map(ODataTypeManager::getTypesInformationFromEntityType)
            .flatMap(Collection::stream)
            .collect(Collectors.toSet());
  }
  
  /**
   * 
   * This function is used to get the "full qualified type name" from the short type name. 
   * 
   * @param type          Short type name, like "Customer"
   * @param allowedTypes  Set of all defined Edm types (already loaded)
   * @return Full qualified name if found, or the short name if not found 
   * 
   */
  public static String getQualifiedName(String type, Set<EdmType> allowedTypes) {
    // Matching is a case-insensitive substring test, not equality. When several names contain
    // the given type, the set's iteration order decides which one is returned. A name with no match
    // comes back unchanged, so the result alone does not show whether a match was found.
    return allowedTypes.stream()
                       .filter(edmType -> edmType.getName().toLowerCase().contains(type.toLowerCase()))
                       .map(edmType -> edmType.getFullQualifiedName().toString())
                       .findFirst()
                       .orElse(type);
  }
  
  /**
   * 
   * This function is used to get Edm type (EdmType) from the short type name.
   * 
   * @param allowedTypes  Set of all defined Edm types (already loaded)
   * @param type          Short type name, like "Customer"
   * @return The corresponding EdmType if the type is found, null if it is not the case
   * 
   */
  public static EdmType getType(Set<EdmType> allowedTypes, String type) {
    // Matching is a substring test that ignores case, and ties go to the name that sorts first.
    // For example, "Int" against Int16, Int32 and Int64 yields Int16. The sort compares names with
    // case, although the filter ignores it. Returns null when nothing matches.
    return allowedTypes.stream()
                       .filter(edmType -> edmType.getName().toLowerCase().contains(type.toLowerCase()))
                       .sorted((e1, e2) -> e1.getName().compareTo(e2.getName()))
                       .findFirst()
                       .orElse(null);
  }
  
  /**
   * 
   * This function is used to get the OData translation of a XML value, according its type.
   * 
   * @param value         Value to translates
   * @param type          XML type of the value
   * @param allowedTypes  Set of all defined Edm types (already loaded)
   * @return Object       OData translation of the value
   * @throws ParseException If type is a Calendar or Timestamp and if the date cannot be read
   * 
   */
  public static Object getValue(String value, String type, Set<EdmType> allowedTypes) throws ParseException {
    // The same type string is used twice: here to find the Edm type, and later to choose between
    // Decimal and Integer, and between Double and Single.
    return getValue(value, type, getType(allowedTypes, type));
  }
  
  
  /**
   * 
   * This function is used to check that the type is an OData primitive Edm type.
   * 
   * @param allowedTypes  Set of all defined Edm types (already loaded)
   * @param type          XML type of the value
   * @return boolean      True if the Edm type is a primitive type
   * 
   */
  public static boolean isPrimitiveType(Set<EdmType> allowedTypes, String type) {
    // This uses the same substring lookup as getType, so the answer follows whichever type that
    // lookup picks. Olingo's EdmEnumType extends EdmPrimitiveType, so enums are excluded explicitly.
    EdmType edmType = getType(allowedTypes, type);
    return edmType != null && (edmType instanceof EdmPrimitiveType) && !(edmType instanceof EdmEnumType);
  }
  
  /**
   * 
   * This function is used to check that the type is an OData enum Edm type.
   * 
   * @param allowedTypes  Set of all defined Edm types (already loaded)
   * @param type          XML type of the value
   * @return boolean      True if the Edm type is a enum type
   * 
   */
  public static boolean isEnumType(Set<EdmType> allowedTypes, String type) {
    // This uses the same substring lookup as getType, so a name that also matches a primitive type
    // sorting earlier returns false.
    EdmType edmType = getType(allowedTypes, type);
    return edmType != null && (edmType instanceof EdmEnumType);
  }

  /** == Private methods == **/
  
  /**********************************************************************************************************
   * ---------  Information used to translate the value
   * 
   * --- Java types
   *       byte[], Byte[], Boolean, Byte, Short, Calendar, BigDecimal, BigInteger, Double, Float, Long, Integer,
   *       String, Timestamp, UUID
   * 
   *********************************************************************************************************/
    
  private static Object getValue(String value, String propertyType, EdmType type) throws ParseException {
    // Null values, unknown type names and non-primitive types such as enums are returned as the
    // original string. Enums are excluded explicitly, as Olingo's EdmEnumType extends EdmPrimitiveType.
    if (value == null || type == null || !(type instanceof EdmPrimitiveType) || type instanceof EdmEnumType) {
      return value;
    }
    
    return getPrimitiveTypeValue(value, propertyType, type);
  }
  
  
  private static Set<EdmType> getTypesInformationFromEntityType(EdmEntityType entityType) {
    // Properties whose lookup returns null are skipped, so the set never holds a null type.
    return entityType.getPropertyNames()
                     .stream()
                     .filter(propertyName -> entityType.getProperty(propertyName) != null)
                     .map(propertyName -> entityType.getProperty(propertyName).getType())
                     .collect(Collectors.toSet());
  }
  
  
  /** Converts the value into the Java type expected by the Edm type **/
  private static Object getPrimitiveTypeValue(String value, String propertyType, EdmType type) throws ParseException {
    // The conversion is chosen by the Edm type's default Java class, not by the XML type name.
    Class<?> javaClass = ((EdmPrimitiveType) type).getDefaultType();
    if (isNumericValue(javaClass)) {
      return getNumericValue(javaClass, value, propertyType);
    } else if (isNonNumericValue(javaClass)) {
      return getNonNumericValue(javaClass, value);
    }
    
    // Reached for default classes in neither list; the string is returned as is.
    return value;
  }
  
  /** Check if it is a numeric Edm type **/
  private static boolean isNumericValue(Class<?> javaClass) {
     // Must stay in step with the branches of getNumericValue, where Long is the fallback.
     return Short.class.equals(javaClass) || 
            Byte.class.equals(javaClass)  || 
            BigDecimal.class.equals(javaClass) ||
            BigInteger.class.equals(javaClass) ||
            Double.class.equals(javaClass) ||
            Float.class.equals(javaClass)  ||
            Integer.class.equals(javaClass) || 
            Long.class.equals(javaClass);
  }
  
  /** Check if it is a non numeric Edm type **/
  private static boolean isNonNumericValue(Class<?> javaClass) {
    return byte[].class.equals(javaClass) || 
           Byte[].class.equals(javaClass) || 
           Boolean.class.equals(javaClass)   ||
           UUID.class.equals(javaClass) || 
           String.class.equals(javaClass) ||    
           Calendar.class.equals(javaClass) ||
           Timestamp.class.equals(javaClass);
  }
  
  /** Returns the Java type corresponding to a numeric Edm type **/
  private static Object getNumericValue(Class<?> javaClass, String value, String type) {
      // Text is not trimmed, and non-numeric text throws NumberFormatException. Both the Short and
      // the Byte default classes produce a Short.
      if (Short.class.equals(javaClass) || 
          Byte.class.equals(javaClass)) {
        return Short.valueOf(value); 
      } 
      else if (BigDecimal.class.equals(javaClass) || 
               BigInteger.class.equals(javaClass)) {
        // The XML type name, compared ignoring case, decides the result. Only "Decimal" gives
        // BigDecimal; any other name gives BigInteger, which rejects a fractional part.
        return "Decimal".equalsIgnoreCase(type) ? new BigDecimal(value) : new BigInteger(value);
      } 
      else if (Double.class.equals(javaClass) || 
               Float.class.equals(javaClass)) {
        // Only "Double" gives Double; any other name gives Float.
        return "Double".equalsIgnoreCase(type) ? (Object) Double.valueOf(value) : Float.valueOf(value);
      } 
      else if (Integer.class.equals(javaClass)) {
        return Integer.valueOf(value);
      } 
      else {
        // Given isNumericValue, only Long reaches this branch.
        return Long.valueOf(value);
      }
  }
  
  /** Returns the Java type corresponding to a non-numeric Edm type **/
  private static Object getNonNumericValue(Class<?> javaClass, String value) throws ParseException {
      if (byte[].class.equals(javaClass) ||
          Byte[].class.equals(javaClass)) {
        // Encoded with the platform default charset. Both the byte[] and the Byte[] default
        // classes yield a primitive byte[].
        return value.getBytes();
      }
      else if (Boolean.class.equals(javaClass)) {
        // Only "true" in any case gives TRUE. Any other text, including an empty string, gives
        // FALSE without an error.
        return Boolean.valueOf(value);
      }
      else if (UUID.class.equals(javaClass)) {
        // Throws IllegalArgumentException for text not in the five-group hex form.
        return UUID.fromString(value);
      } 
      else if (Calendar.class.equals(javaClass)) {
        return toCalendar(value);
      }
      else if (Timestamp.class.equals(javaClass)) {
        return toTimestamp(value);
      }
      else {
        return value;
      }
  }
  

    /**
     * Transform java.lang.String with format 'yyyy-MM-dd'T'HH:mm:ss' to java.util.Calendar
     * @param date java.lang.String
     * @return java.util.Calendar
     * @throws ParseException
     */
    private static Calendar toCalendar(String date) throws ParseException {
      // The Calendar keeps the JVM default zone and locale; only its time is overwritten.
      Calendar cal = Calendar.getInstance();
      // A new formatter is made per call because SimpleDateFormat is not thread-safe. The fixed
      // locale keeps parsing independent of the default locale.
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
      cal.setTime(sdf.parse(date));
      return cal;
    }
    
    /**
     * Transform java.lang.String with format 'yyyy-MM-dd'T'HH:mm:ss' to java.sql.Timestamp
     * @param date java.lang.String
     * @return java.sql.Timestamp
     * @throws ParseException
     */
    private static Timestamp toTimestamp(String date) throws ParseException {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
      // The pattern has no fraction, so the Timestamp holds whole seconds and its nanos are zero.
      return new Timestamp(sdf.parse(date).getTime());
    }
    
}
