/* Stand-in OData service (no real one can be reached here): answers the requests on its model. */
package de.lanritro.integration.stubs.odata;

import static de.lanritro.integration.stubs.odata.StubEdmProvider.PRODUCTS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Link;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.ODataLibraryException;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.processor.MediaEntityProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.serializer.EntitySerializerOptions;
import org.apache.olingo.server.api.serializer.SerializerException;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;
import org.apache.olingo.server.api.uri.UriResourceFunction;
import org.apache.olingo.server.api.uri.UriResourceNavigation;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.UriResourceSingleton;
import org.apache.olingo.server.api.uri.queryoption.ExpandItem;
import org.apache.olingo.server.api.uri.queryoption.ExpandOption;
import org.apache.olingo.server.api.uri.queryoption.OrderByItem;
import org.apache.olingo.server.api.uri.queryoption.SearchOption;
import org.apache.olingo.server.api.uri.queryoption.expression.Binary;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;

/**
 * Reads entity sets (with $filter, $search, $orderby, $skip, $top, $count, and $select and $expand
 * handed to the serializer), entities by key, navigation targets, the singleton and the function;
 * creates, updates and deletes entities and media entities. An unknown key answers 404.
 */
public class StubProcessor implements EntityCollectionProcessor, MediaEntityProcessor {

    private final StubStorage storage;
    private OData odata;
    private ServiceMetadata serviceMetadata;

    public StubProcessor(StubStorage storage) {
        this.storage = storage;
    }

    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata) {
        this.odata = odata;
        this.serviceMetadata = serviceMetadata;
    }

    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        List<UriResource> parts = uriInfo.getUriResourceParts();
        EdmEntitySet entitySet;
        List<Entity> entities;
        if (parts.get(0) instanceof UriResourceFunction) {
            UriResourceFunction function = (UriResourceFunction) parts.get(0);
            entitySet = serviceMetadata.getEdm().getEntityContainer().getEntitySet(PRODUCTS);
            entities = storage.cheaperThan(new BigDecimal(function.getParameters().get(0).getText()));
        } else {
            UriResourceEntitySet resource = (UriResourceEntitySet) parts.get(0);
            entitySet = resource.getEntitySet();
            if (parts.size() == 1) {
                entities = storage.list(entitySet.getName());
            } else {
                String navigation = ((UriResourceNavigation) parts.get(1)).getProperty().getName();
                entities = storage.related(entitySet.getName(), StubStorage.id(find(resource)), navigation);
                entitySet = (EdmEntitySet) entitySet.getRelatedBindingTarget(navigation);
            }
        }
        SearchOption search = uriInfo.getSearchOption();
        if (search != null) {
            // OData v4 $search also allows AND, OR, NOT and quoted phrases, but this stub answers
            // 501 for any of those. It accepts only a single bare term and keeps an entity when
            // the term is a case-insensitive substring of any of its string properties.
            if (!search.getSearchExpression().isSearchTerm()) {
                throw new ODataApplicationException("Only one search term is supported", HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
            }
            String term = search.getSearchExpression().asSearchTerm().getSearchTerm().toLowerCase(Locale.ROOT);
            entities.removeIf(entity -> entity.getProperties().stream()
                    .noneMatch(property -> property.getValue() instanceof String && ((String) property.getValue()).toLowerCase(Locale.ROOT).contains(term)));
        }
        if (uriInfo.getFilterOption() != null) {
            List<Entity> matching = new ArrayList<>();
            for (Entity entity : entities) {
                if (Boolean.TRUE.equals(evaluate(uriInfo.getFilterOption().getExpression(), entity))) {
                    matching.add(entity);
                }
            }
            entities = matching;
        }
        EntityCollection collection = new EntityCollection();
        if (uriInfo.getCountOption() != null && uriInfo.getCountOption().getValue()) {
            collection.setCount(entities.size());
        }
        if (uriInfo.getOrderByOption() != null) {
            entities.sort(orderBy(uriInfo.getOrderByOption().getOrders()));
        }
        int skip = uriInfo.getSkipOption() == null ? 0 : Math.min(uriInfo.getSkipOption().getValue(), entities.size());
        int top = uriInfo.getTopOption() == null ? entities.size() : uriInfo.getTopOption().getValue();
        entities = entities.subList(skip, Math.min(entities.size(), skip + top));
        expand(entities, entitySet.getName(), uriInfo.getExpandOption());
        collection.getEntities().addAll(entities);

        EdmEntityType type = entitySet.getEntityType();
        ContextURL context = ContextURL.with().serviceRoot(serviceRoot(request)).entitySet(entitySet)
                .selectList(odata.createUriHelper().buildContextURLSelectList(type, uriInfo.getExpandOption(), uriInfo.getSelectOption())).build();
        EntityCollectionSerializerOptions options = EntityCollectionSerializerOptions.with().contextURL(context)
                .id(request.getRawBaseUri() + "/" + entitySet.getName()).count(uriInfo.getCountOption())
                .select(uriInfo.getSelectOption()).expand(uriInfo.getExpandOption()).build();
        InputStream content = odata.createSerializer(responseFormat).entityCollection(serviceMetadata, type, collection, options).getContent();
        respond(response, HttpStatusCode.OK, content, responseFormat);
    }

    @Override
    public void readEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        List<UriResource> parts = uriInfo.getUriResourceParts();
        Entity entity;
        String setName;
        ContextURL.Builder context = ContextURL.with().serviceRoot(serviceRoot(request));
        EdmEntityType type;
        if (parts.get(0) instanceof UriResourceSingleton) {
            UriResourceSingleton singleton = (UriResourceSingleton) parts.get(0);
            // FeaturedProduct always answers the product with key 1 from Products, a fixed choice
            // here. An update to that product therefore shows through the singleton too, and
            // without a key 1 the request answers 404.
            entity = storage.get(PRODUCTS, 1);
            setName = PRODUCTS;
            type = singleton.getEntityType();
            context.entitySetOrSingletonOrType(singleton.getSingleton().getName());
        } else {
            UriResourceEntitySet resource = (UriResourceEntitySet) parts.get(0);
            EdmEntitySet entitySet = resource.getEntitySet();
            entity = find(resource);
            if (parts.size() > 1) {
                String navigation = ((UriResourceNavigation) parts.get(1)).getProperty().getName();
                List<Entity> related = storage.related(entitySet.getName(), StubStorage.id(entity), navigation);
                entity = related.isEmpty() ? null : related.get(0);
                entitySet = (EdmEntitySet) entitySet.getRelatedBindingTarget(navigation);
            }
            setName = entitySet.getName();
            type = entitySet.getEntityType();
            context.entitySet(entitySet).suffix(ContextURL.Suffix.ENTITY);
        }
        if (entity == null) {
            throw notFound();
        }
        List<Entity> expanded = new ArrayList<>();
        expanded.add(entity);
        expand(expanded, setName, uriInfo.getExpandOption());
        context.selectList(odata.createUriHelper().buildContextURLSelectList(type, uriInfo.getExpandOption(), uriInfo.getSelectOption()));
        EntitySerializerOptions options = EntitySerializerOptions.with().contextURL(context.build())
                .select(uriInfo.getSelectOption()).expand(uriInfo.getExpandOption()).build();
        respond(response, HttpStatusCode.OK, odata.createSerializer(responseFormat).entity(serviceMetadata, type, entity, options).getContent(),
                responseFormat);
    }

    @Override
    public void createEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet entitySet = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
        Entity entity = odata.createDeserializer(requestFormat).entity(request.getBody(), entitySet.getEntityType()).getEntity();
        respondCreated(request, response, entitySet, storage.create(entitySet.getName(), entity), responseFormat);
    }

    @Override
    public void updateEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat, ContentType responseFormat)
            throws ODataApplicationException, ODataLibraryException {
        UriResourceEntitySet resource = (UriResourceEntitySet) uriInfo.getUriResourceParts().get(0);
        Entity changes = odata.createDeserializer(requestFormat).entity(request.getBody(), resource.getEntitySet().getEntityType()).getEntity();
        if (!storage.update(resource.getEntitySet().getName(), key(resource), changes, request.getMethod() == HttpMethod.PUT)) {
            throw notFound();
        }
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    @Override
    public void deleteEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo) throws ODataApplicationException {
        UriResourceEntitySet resource = (UriResourceEntitySet) uriInfo.getUriResourceParts().get(0);
        if (!storage.delete(resource.getEntitySet().getName(), key(resource))) {
            throw notFound();
        }
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    @Override
    public void readMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType responseFormat)
            throws ODataApplicationException {
        byte[] content = storage.readMedia(key((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)));
        if (content == null) {
            throw notFound();
        }
        // The Content-Type sent when the media was stored is not kept, so every read here answers
        // application/octet-stream. In OData v4 a media stream is served with its own media type.
        respond(response, HttpStatusCode.OK, new ByteArrayInputStream(content), ContentType.APPLICATION_OCTET_STREAM);
    }

    @Override
    public void createMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
            ContentType responseFormat) throws ODataApplicationException, ODataLibraryException {
        EdmEntitySet entitySet = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
        respondCreated(request, response, entitySet, storage.createMedia(body(request)), responseFormat);
    }

    @Override
    public void updateMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo, ContentType requestFormat,
            ContentType responseFormat) throws ODataApplicationException {
        if (!storage.updateMedia(key((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)), body(request))) {
            throw notFound();
        }
        response.setStatusCode(HttpStatusCode.NO_CONTENT.getStatusCode());
    }

    @Override
    public void deleteMediaEntity(ODataRequest request, ODataResponse response, UriInfo uriInfo) throws ODataApplicationException {
        deleteEntity(request, response, uriInfo);
    }

    private void respondCreated(ODataRequest request, ODataResponse response, EdmEntitySet entitySet, Entity entity, ContentType responseFormat)
            throws SerializerException {
        ContextURL context = ContextURL.with().serviceRoot(serviceRoot(request)).entitySet(entitySet).suffix(ContextURL.Suffix.ENTITY).build();
        InputStream content = odata.createSerializer(responseFormat)
                .entity(serviceMetadata, entitySet.getEntityType(), entity, EntitySerializerOptions.with().contextURL(context).build()).getContent();
        response.setHeader(HttpHeader.LOCATION, request.getRawBaseUri() + "/" + entity.getId());
        respond(response, HttpStatusCode.CREATED, content, responseFormat);
    }

    private static void respond(ODataResponse response, HttpStatusCode status, InputStream content, ContentType format) {
        response.setContent(content);
        response.setStatusCode(status.getStatusCode());
        response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }

    /** Fills the links that $expand names with the related entities, one level deep. */
    private void expand(List<Entity> entities, String setName, ExpandOption expand) {
        if (expand == null) {
            return;
        }
        for (ExpandItem item : expand.getExpandItems()) {
            // Only the navigation property of each expand item is used here. Options nested inside
            // it that OData v4 allows, such as $filter, $top, $orderby or a further $expand, are
            // not applied when the related entities are filled in.
            EdmNavigationProperty navigation = ((UriResourceNavigation) item.getResourcePath().getUriResourceParts().get(0)).getProperty();
            for (Entity entity : entities) {
                List<Entity> related = storage.related(setName, StubStorage.id(entity), navigation.getName());
                Link link = new Link();
                link.setTitle(navigation.getName());
                if (navigation.isCollection()) {
                    EntityCollection inline = new EntityCollection();
                    inline.getEntities().addAll(related);
                    link.setInlineEntitySet(inline);
                } else if (!related.isEmpty()) {
                    link.setInlineEntity(related.get(0));
                }
                entity.getNavigationLinks().add(link);
            }
        }
    }

    /** Evaluates eq, ne, gt, ge, lt, le, and, or between properties and literals. */
    private static Object evaluate(Expression expression, Entity entity) throws ODataApplicationException {
        // OData v4 $filter also has not, arithmetic operators, has, and functions such as contains
        // or startswith, but here each of them ends in the 501 at the end. A property path such as
        // Address/City is read by its first segment alone.
        if (expression instanceof Member) {
            UriResource part = ((Member) expression).getResourcePath().getUriResourceParts().get(0);
            Property property = entity.getProperty(((UriResourceProperty) part).getProperty().getName());
            return property == null ? null : property.getValue();
        } else if (expression instanceof Literal) {
            Literal literal = (Literal) expression;
            if (!(literal.getType() instanceof EdmPrimitiveType)) {
                return null;
            }
            EdmPrimitiveType type = (EdmPrimitiveType) literal.getType();
            try {
                return type.valueOfString(type.fromUriLiteral(literal.getText()), null, null, null, Integer.MAX_VALUE, null, type.getDefaultType());
            } catch (EdmPrimitiveTypeException e) {
                throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
            }
        } else if (expression instanceof Binary) {
            Binary binary = (Binary) expression;
            Object left = evaluate(binary.getLeftOperand(), entity);
            Object right = evaluate(binary.getRightOperand(), entity);
            switch (binary.getOperator()) {
                case AND:
                    return Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
                case OR:
                    return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
                case EQ:
                    return left == null ? right == null : right != null && compare(left, right) == 0;
                case NE:
                    return left == null ? right != null : right == null || compare(left, right) != 0;
                case GT:
                    return left != null && right != null && compare(left, right) > 0;
                case GE:
                    return left != null && right != null && compare(left, right) >= 0;
                case LT:
                    return left != null && right != null && compare(left, right) < 0;
                case LE:
                    return left != null && right != null && compare(left, right) <= 0;
                default:
                    break;
            }
        }
        throw new ODataApplicationException("Filter not supported: " + expression, HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ENGLISH);
    }

    private static int compare(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        } else if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        return left.toString().compareTo(right.toString());
    }

    private static Comparator<Entity> orderBy(List<OrderByItem> items) {
        Comparator<Entity> order = (first, second) -> 0;
        for (OrderByItem item : items) {
            // $orderby is read here only as a plain property name taken from the first path
            // segment, while OData v4 also allows expressions and longer paths there.
            String name = ((UriResourceProperty) ((Member) item.getExpression()).getResourcePath().getUriResourceParts().get(0)).getProperty().getName();
            Comparator<Entity> byProperty = Comparator.comparing(entity -> entity.getProperty(name) == null ? null : entity.getProperty(name).getValue(),
                    Comparator.nullsFirst(StubProcessor::compare));
            order = order.thenComparing(item.isDescending() ? byProperty.reversed() : byProperty);
        }
        return order;
    }

    private Entity find(UriResourceEntitySet resource) throws ODataApplicationException {
        Entity entity = storage.get(resource.getEntitySet().getName(), key(resource));
        if (entity == null) {
            throw notFound();
        }
        return entity;
    }

    private static int key(UriResourceEntitySet resource) {
        return Integer.parseInt(resource.getKeyPredicates().get(0).getText());
    }

    private static byte[] body(ODataRequest request) throws ODataApplicationException {
        try {
            return request.getBody().readAllBytes();
        } catch (IOException e) {
            throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ENGLISH);
        }
    }

    private static URI serviceRoot(ODataRequest request) {
        return URI.create(request.getRawBaseUri() + "/");
    }

    private static ODataApplicationException notFound() {
        return new ODataApplicationException("No entity with this key", HttpStatusCode.NOT_FOUND.getStatusCode(), Locale.ENGLISH);
    }
}
