/*
 * Turns the adapter's Entity and Property beans into Olingo client objects for entity create and
 * update and for function parameters. createODataEntity adds one property per plain property and
 * then one collection property per collection entry, while createParameterValue returns a bare
 * value instead of a named property. A property counts as primitive when it has no children and a
 * primitive type, otherwise as enum when its type is an enum, otherwise as complex, whose children
 * pass through the same choice recursively. Value conversion and qualified type names come from
 * ODataTypeManager, looked up in allowedTypes.
 */
package de.lanritro.integration.adapter.odataquery;

import de.lanritro.integration.adapter.odataquery.beans.Entity;
import de.lanritro.integration.adapter.odataquery.beans.Property;

import java.text.ParseException;
import java.util.Set;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.domain.ClientCollectionValue;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEnumValue;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.domain.ClientValue;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.FullQualifiedName;

public class ODataEntityManager {

    private ODataEntityManager() {
        throw new IllegalStateException("Utility class");
    }

    public static ClientEntity createODataEntity(ODataClient client, Entity entity, Set<EdmType> allowedTypes) throws ParseException {
        // The entity type comes from the bean's qualified name; plain properties are added before
        // collection properties, and the property list keeps that order.
        ClientEntity oDataEntity = client.getObjectFactory().newEntity(new FullQualifiedName(entity.getQualifiedName()));
        for (Property property : entity.getProperties()) {
            oDataEntity.getProperties().add(createProperty(client, property, allowedTypes));
        }
        for (Property property : entity.getPropertiesCollection()) {
            oDataEntity.getProperties().add(createCollection(client, property, allowedTypes));
        }
        return oDataEntity;
    }

    /**
     * Same three-way choice as createProperty but without a name: primitives give the converted
     * Java value, enums the raw text, and anything else a complex value built from the child
     * properties.
     */
    public static Object createParameterValue(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        if (isPrimitiveType(property, allowedTypes)) {
            return ODataTypeManager.getValue(property.getValue(), property.getType(), allowedTypes);
        } else {
            if (ODataTypeManager.isEnumType(allowedTypes, property.getType())) {
                return property.getValue();
            } else {
                return createComplexPropertyValue(client, property, allowedTypes);
            }
        }
    }

    private static ClientProperty createProperty(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        if (isPrimitiveType(property, allowedTypes)) {
            return createPrimitiveProperty(client, property, allowedTypes);
        } else {
            if (ODataTypeManager.isEnumType(allowedTypes, property.getType())) {
                return createEnumProperty(client, property, allowedTypes);
            } else {
                return createComplexProperty(client, property, allowedTypes);
            }
        }
    }

    private static boolean isPrimitiveType(Property property, Set<EdmType> allowedTypes) {
        // Children outweigh the type name: a property typed as a primitive but holding children is
        // not primitive here, and unless its type is an enum it is built as complex.
        return (property.getProperties() == null || property.getProperties().isEmpty()) && ODataTypeManager.isPrimitiveType(allowedTypes, property.getType());
    }

    private static ClientProperty createPrimitiveProperty(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        return client.getObjectFactory().newPrimitiveProperty(property.getName(), createPrimitiveValue(client, property, allowedTypes));
    }

    private static ClientPrimitiveValue createPrimitiveValue(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        // The text is converted by ODataTypeManager.getValue and tagged with the matching
        // primitive type, so one malformed value raises ParseException and ends the whole entity
        // build.
        return client.getObjectFactory().newPrimitiveValueBuilder()
                .setValue(ODataTypeManager.getValue(property.getValue(), property.getType(), allowedTypes))
                .setType(ODataTypeManager.getType(allowedTypes, property.getType()))
                .build();
    }

    private static ClientProperty createEnumProperty(ODataClient client, Property property, Set<EdmType> allowedTypes) {
        return client.getObjectFactory().newEnumProperty(property.getName(), createEnumValue(client, property, allowedTypes));
    }

    private static ClientEnumValue createEnumValue(ODataClient client, Property property, Set<EdmType> allowedTypes) {
        // The enum member is the property's raw text, placed under the qualified name of its enum
        // type.
        return client.getObjectFactory().newEnumValue(ODataTypeManager.getQualifiedName(property.getType(), allowedTypes), property.getValue());
    }
    
    private static ClientProperty createComplexProperty(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        return client.getObjectFactory().newComplexProperty(property.getName(), createComplexPropertyValue(client, property, allowedTypes));
    }

    private static ClientComplexValue createComplexPropertyValue(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        // Each child goes back through createProperty, so complex values nest to any depth; an
        // empty child list gives an empty complex value.
        ClientComplexValue complexValue = client.getObjectFactory().newComplexValue(ODataTypeManager.getQualifiedName(property.getType(), allowedTypes));
        for (Property childProperty : property.getProperties()) {
            complexValue.add(createProperty(client, childProperty, allowedTypes));
        }
        return complexValue;
    }
    
    private static ClientProperty createCollection(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        return client.getObjectFactory().newCollectionProperty(property.getName(), createCollectionValue(client, property, allowedTypes));
    }
    
    private static ClientCollectionValue<ClientValue> createCollectionValue(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        // The collection is typed by the qualified name of the property's type, and each child
        // property becomes one element.
        ClientCollectionValue<ClientValue> collection = client.getObjectFactory().newCollectionValue(ODataTypeManager.getQualifiedName(property.getType(), allowedTypes));
        for (Property collectionProperty : property.getProperties()) {
            collection.add(createPropertyValue(client, collectionProperty, allowedTypes));
        }
        return collection;
    }
    
    private static ClientValue createPropertyValue(ODataClient client, Property property, Set<EdmType> allowedTypes) throws ParseException {
        // Collection elements choose only between primitive and complex; there is no enum branch,
        // so a non-primitive element is always built as a complex value.
        if (isPrimitiveType(property, allowedTypes)) {
            return createPrimitiveValue(client, property, allowedTypes);
        } else {
            return createComplexPropertyValue(client, property, allowedTypes);
        }
    }
}
