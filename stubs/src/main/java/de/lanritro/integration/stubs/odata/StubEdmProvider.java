/* Stand-in OData service (no real one can be reached here): the model it serves. */
package de.lanritro.integration.stubs.odata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlComplexType;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumMember;
import org.apache.olingo.commons.api.edm.provider.CsdlEnumType;
import org.apache.olingo.commons.api.edm.provider.CsdlFunction;
import org.apache.olingo.commons.api.edm.provider.CsdlFunctionImport;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.provider.CsdlParameter;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlReturnType;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.edm.provider.CsdlSingleton;

/**
 * Schema "Shop": entity types Product, Category and the media entity type Photo, the enum Color,
 * the complex type Address, the sets Products, Categories and Photos, the singleton
 * FeaturedProduct and the function import ProductsCheaperThan(MaxPrice).
 */
public class StubEdmProvider extends CsdlAbstractEdmProvider {

    public static final String NAMESPACE = "Shop";
    public static final String PRODUCTS = "Products";
    public static final String CATEGORIES = "Categories";
    public static final String PHOTOS = "Photos";
    public static final String FEATURED_PRODUCT = "FeaturedProduct";
    public static final String CHEAPER_THAN = "ProductsCheaperThan";

    private static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, "Container");
    private static final FullQualifiedName PRODUCT = new FullQualifiedName(NAMESPACE, "Product");
    private static final FullQualifiedName CATEGORY = new FullQualifiedName(NAMESPACE, "Category");
    private static final FullQualifiedName PHOTO = new FullQualifiedName(NAMESPACE, "Photo");
    private static final FullQualifiedName COLOR = new FullQualifiedName(NAMESPACE, "Color");
    private static final FullQualifiedName ADDRESS = new FullQualifiedName(NAMESPACE, "Address");
    private static final FullQualifiedName FUNCTION = new FullQualifiedName(NAMESPACE, CHEAPER_THAN);

    @Override
    public CsdlEnumType getEnumType(FullQualifiedName name) {
        if (!COLOR.equals(name)) {
            return null;
        }
        return new CsdlEnumType().setName(COLOR.getName()).setMembers(Arrays.asList(
                new CsdlEnumMember().setName("Red").setValue("0"),
                new CsdlEnumMember().setName("Green").setValue("1"),
                new CsdlEnumMember().setName("Blue").setValue("2")));
    }

    @Override
    public CsdlComplexType getComplexType(FullQualifiedName name) {
        if (!ADDRESS.equals(name)) {
            return null;
        }
        return new CsdlComplexType().setName(ADDRESS.getName())
                .setProperties(Arrays.asList(property("Street", EdmPrimitiveTypeKind.String), property("City", EdmPrimitiveTypeKind.String)));
    }

    @Override
    public CsdlEntityType getEntityType(FullQualifiedName name) {
        if (PRODUCT.equals(name)) {
            return entityType(PRODUCT, property("ID", EdmPrimitiveTypeKind.Int32), property("Name", EdmPrimitiveTypeKind.String),
                    property("Price", EdmPrimitiveTypeKind.Decimal).setScale(2), property("InStock", EdmPrimitiveTypeKind.Boolean),
                    property("Released", EdmPrimitiveTypeKind.DateTimeOffset), new CsdlProperty().setName("Color").setType(COLOR),
                    new CsdlProperty().setName("Address").setType(ADDRESS),
                    property("Tags", EdmPrimitiveTypeKind.String).setCollection(true))
                    .setNavigationProperties(Collections.singletonList(
                            new CsdlNavigationProperty().setName("Category").setType(CATEGORY).setPartner(PRODUCTS)));
        } else if (CATEGORY.equals(name)) {
            return entityType(CATEGORY, property("ID", EdmPrimitiveTypeKind.Int32), property("Name", EdmPrimitiveTypeKind.String))
                    .setNavigationProperties(Collections.singletonList(
                            new CsdlNavigationProperty().setName(PRODUCTS).setType(PRODUCT).setCollection(true).setPartner("Category")));
        } else if (PHOTO.equals(name)) {
            return entityType(PHOTO, property("ID", EdmPrimitiveTypeKind.Int32), property("Name", EdmPrimitiveTypeKind.String)).setHasStream(true);
        }
        return null;
    }

    @Override
    public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
        if (PRODUCTS.equals(name)) {
            return new CsdlEntitySet().setName(name).setType(PRODUCT).setNavigationPropertyBindings(Collections.singletonList(
                    new CsdlNavigationPropertyBinding().setPath("Category").setTarget(CATEGORIES)));
        } else if (CATEGORIES.equals(name)) {
            return new CsdlEntitySet().setName(name).setType(CATEGORY).setNavigationPropertyBindings(Collections.singletonList(
                    new CsdlNavigationPropertyBinding().setPath(PRODUCTS).setTarget(PRODUCTS)));
        } else if (PHOTOS.equals(name)) {
            return new CsdlEntitySet().setName(name).setType(PHOTO);
        }
        return null;
    }

    @Override
    public CsdlSingleton getSingleton(FullQualifiedName container, String name) {
        if (!FEATURED_PRODUCT.equals(name)) {
            return null;
        }
        return new CsdlSingleton().setName(name).setType(PRODUCT).setNavigationPropertyBindings(Collections.singletonList(
                new CsdlNavigationPropertyBinding().setPath("Category").setTarget(CATEGORIES)));
    }

    @Override
    public List<CsdlFunction> getFunctions(FullQualifiedName name) {
        if (!FUNCTION.equals(name)) {
            return null;
        }
        return Collections.singletonList(new CsdlFunction().setName(CHEAPER_THAN)
                .setParameters(Collections.singletonList(
                        new CsdlParameter().setName("MaxPrice").setType(EdmPrimitiveTypeKind.Decimal.getFullQualifiedName()).setScale(2).setNullable(false)))
                .setReturnType(new CsdlReturnType().setType(PRODUCT).setCollection(true)));
    }

    @Override
    public CsdlFunctionImport getFunctionImport(FullQualifiedName container, String name) {
        if (!CHEAPER_THAN.equals(name)) {
            return null;
        }
        return new CsdlFunctionImport().setName(name).setFunction(FUNCTION).setEntitySet(PRODUCTS).setIncludeInServiceDocument(true);
    }

    @Override
    public CsdlEntityContainer getEntityContainer() {
        return new CsdlEntityContainer().setName(CONTAINER.getName())
                .setEntitySets(Arrays.asList(getEntitySet(CONTAINER, PRODUCTS), getEntitySet(CONTAINER, CATEGORIES), getEntitySet(CONTAINER, PHOTOS)))
                .setSingletons(Collections.singletonList(getSingleton(CONTAINER, FEATURED_PRODUCT)))
                .setFunctionImports(Collections.singletonList(getFunctionImport(CONTAINER, CHEAPER_THAN)));
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
        return name == null || CONTAINER.equals(name) ? new CsdlEntityContainerInfo().setContainerName(CONTAINER) : null;
    }

    @Override
    public List<CsdlSchema> getSchemas() {
        return Collections.singletonList(new CsdlSchema().setNamespace(NAMESPACE)
                .setEnumTypes(Collections.singletonList(getEnumType(COLOR)))
                .setComplexTypes(Collections.singletonList(getComplexType(ADDRESS)))
                .setEntityTypes(Arrays.asList(getEntityType(PRODUCT), getEntityType(CATEGORY), getEntityType(PHOTO)))
                .setFunctions(getFunctions(FUNCTION))
                .setEntityContainer(getEntityContainer()));
    }

    private static CsdlProperty property(String name, EdmPrimitiveTypeKind type) {
        return new CsdlProperty().setName(name).setType(type.getFullQualifiedName());
    }

    private static CsdlEntityType entityType(FullQualifiedName name, CsdlProperty... properties) {
        return new CsdlEntityType().setName(name.getName()).setProperties(Arrays.asList(properties))
                .setKey(Collections.singletonList(new CsdlPropertyRef().setName("ID")));
    }
}
