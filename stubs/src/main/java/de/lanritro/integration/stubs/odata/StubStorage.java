/* Stand-in OData service (no real one can be reached here): its data, kept in memory while it runs. */
package de.lanritro.integration.stubs.odata;

import static de.lanritro.integration.stubs.odata.StubEdmProvider.CATEGORIES;
import static de.lanritro.integration.stubs.odata.StubEdmProvider.PHOTOS;
import static de.lanritro.integration.stubs.odata.StubEdmProvider.PRODUCTS;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.ComplexValue;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;

/**
 * The entities of each set by key, in the order they were made, the category of each product and
 * the bytes of each photo. Reads hand out copies, so that a caller may add links to them.
 */
public class StubStorage {

    private final Map<String, Map<Integer, Entity>> sets = new HashMap<>();
    private final Map<Integer, Integer> productCategory = new HashMap<>();
    private final Map<Integer, byte[]> media = new HashMap<>();

    public StubStorage() {
        for (String set : Arrays.asList(PRODUCTS, CATEGORIES, PHOTOS)) {
            sets.put(set, new LinkedHashMap<>());
        }
        addCategory(1, "Food");
        addCategory(2, "Tools");
        addProduct(1, "Bread", "2.50", true, "2026-01-05T10:00:00Z", 0, "Mill Lane 1", "Berlin", 1, "food", "fresh");
        addProduct(2, "Milk", "1.20", true, "2026-02-10T08:30:00Z", 2, "Farm Road 7", "Hamburg", 1, "food");
        addProduct(3, "Hammer", "15.90", false, "2025-11-20T12:00:00Z", 0, "Iron Street 3", "Essen", 2, "tool", "steel");
        addProduct(4, "Screwdriver", "7.45", true, "2026-03-01T09:15:00Z", 1, "Iron Street 3", "Essen", 2, "tool");
        addPhoto(1, "Logo", "logo bytes");
        addPhoto(2, "Banner", "banner bytes");
    }

    public synchronized List<Entity> list(String set) {
        return sets.get(set).values().stream().map(entity -> copy(set, entity)).collect(Collectors.toList());
    }

    /** The entity with this key, or null. */
    public synchronized Entity get(String set, int id) {
        Entity entity = sets.get(set).get(id);
        return entity == null ? null : copy(set, entity);
    }

    /** Stores the entity under its ID, or under the next free key when it has none. */
    public synchronized Entity create(String set, Entity entity) {
        Property id = entity.getProperty("ID");
        if (id == null || id.getValue() == null) {
            entity.getProperties().removeIf(property -> "ID".equals(property.getName()));
            entity.getProperties().add(0, new Property(null, "ID", ValueType.PRIMITIVE, nextId(set)));
        }
        // Navigation links sent with a new entity are dropped, so no deep insert or binding takes
        // place and a new product gets no category here, while an OData service may create or link
        // the related entities.
        entity.getNavigationLinks().clear();
        sets.get(set).put(id(entity), entity);
        return copy(set, entity);
    }

    /** Sets the properties sent, or with replace all but the key; false when there is no such entity. */
    public synchronized boolean update(String set, int id, Entity changes, boolean replace) {
        Entity entity = sets.get(set).get(id);
        if (entity == null) {
            return false;
        }
        if (replace) {
            // With replace, every property but the key is dropped, so properties not sent are then
            // missing; OData asks a full replace to set such properties to their default or null
            // instead.
            entity.getProperties().removeIf(property -> !"ID".equals(property.getName()));
        }
        for (Property property : changes.getProperties()) {
            if (!"ID".equals(property.getName())) {
                entity.getProperties().removeIf(old -> old.getName().equals(property.getName()));
                entity.getProperties().add(property);
            }
        }
        return true;
    }

    public synchronized boolean delete(String set, int id) {
        if (PRODUCTS.equals(set)) {
            productCategory.remove(id);
        } else if (PHOTOS.equals(set)) {
            media.remove(id);
        }
        return sets.get(set).remove(id) != null;
    }

    /** The entities that the navigation property of the given entity leads to. */
    public synchronized List<Entity> related(String set, int id, String navigation) {
        // The navigation argument is ignored in this stub: a product always leads to its category,
        // and any other set leads to the products whose category key equals the given ID, whereas
        // an OData service picks the target by the navigation property named.
        if (PRODUCTS.equals(set)) {
            Integer category = productCategory.get(id);
            Entity entity = category == null ? null : get(CATEGORIES, category);
            return entity == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(entity));
        }
        return productCategory.entrySet().stream().filter(entry -> entry.getValue() == id)
                .map(entry -> get(PRODUCTS, entry.getKey())).collect(Collectors.toList());
    }

    /** The products whose price is lower than the given one. */
    public synchronized List<Entity> cheaperThan(BigDecimal maxPrice) {
        return list(PRODUCTS).stream().filter(product -> product.getProperty("Price") != null
                && ((BigDecimal) product.getProperty("Price").getValue()).compareTo(maxPrice) < 0).collect(Collectors.toList());
    }

    /** The bytes of a photo, or null. */
    public synchronized byte[] readMedia(int id) {
        return sets.get(PHOTOS).containsKey(id) ? media.get(id) : null;
    }

    /** Makes a photo with a new key for the bytes. */
    public synchronized Entity createMedia(byte[] content) {
        int id = nextId(PHOTOS);
        media.put(id, content);
        return create(PHOTOS, photo(id, null));
    }

    /** Replaces the bytes of a photo; false when there is no such photo. */
    public synchronized boolean updateMedia(int id, byte[] content) {
        if (!sets.get(PHOTOS).containsKey(id)) {
            return false;
        }
        media.put(id, content);
        return true;
    }

    public static int id(Entity entity) {
        return ((Number) entity.getProperty("ID").getValue()).intValue();
    }

    private int nextId(String set) {
        return sets.get(set).keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
    }

    private static Entity copy(String set, Entity entity) {
        Entity copy = new Entity();
        copy.setType(entity.getType());
        copy.getProperties().addAll(entity.getProperties());
        copy.setId(URI.create(set + "(" + id(entity) + ")"));
        return copy;
    }

    private void addCategory(int id, String name) {
        Entity category = entity("Category").addProperty(new Property(null, "ID", ValueType.PRIMITIVE, id))
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name));
        sets.get(CATEGORIES).put(id, category);
    }

    private void addProduct(int id, String name, String price, boolean inStock, String released, int color, String street, String city,
            int category, String... tags) {
        ComplexValue address = new ComplexValue();
        address.getValue().add(new Property(null, "Street", ValueType.PRIMITIVE, street));
        address.getValue().add(new Property(null, "City", ValueType.PRIMITIVE, city));
        Entity product = entity("Product").addProperty(new Property(null, "ID", ValueType.PRIMITIVE, id))
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name))
                .addProperty(new Property(null, "Price", ValueType.PRIMITIVE, new BigDecimal(price)))
                .addProperty(new Property(null, "InStock", ValueType.PRIMITIVE, inStock))
                .addProperty(new Property(null, "Released", ValueType.PRIMITIVE, Timestamp.from(Instant.parse(released))))
                .addProperty(new Property(null, "Color", ValueType.ENUM, color))
                .addProperty(new Property(null, "Address", ValueType.COMPLEX, address))
                .addProperty(new Property(null, "Tags", ValueType.COLLECTION_PRIMITIVE, Arrays.asList(tags)));
        sets.get(PRODUCTS).put(id, product);
        productCategory.put(id, category);
    }

    private void addPhoto(int id, String name, String content) {
        sets.get(PHOTOS).put(id, photo(id, name));
        media.put(id, content.getBytes(StandardCharsets.UTF_8));
    }

    private static Entity photo(int id, String name) {
        return entity("Photo").addProperty(new Property(null, "ID", ValueType.PRIMITIVE, id))
                .addProperty(new Property(null, "Name", ValueType.PRIMITIVE, name));
    }

    private static Entity entity(String type) {
        Entity entity = new Entity();
        entity.setType(StubEdmProvider.NAMESPACE + "." + type);
        return entity;
    }
}
