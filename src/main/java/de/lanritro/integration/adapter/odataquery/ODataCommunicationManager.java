/*
 * Sends OData requests through an Olingo ODataClient. It covers reads of entity sets, single
 * entities, navigation targets, singletons and media streams, plus create, PATCH update and delete
 * of entities and media, function calls and a metadata read. Each public method takes a URIBuilder
 * for the service root, appends the segments and query options it needs, builds the URI and
 * executes the request. Entity bodies and function parameter values come from ODataEntityManager,
 * which needs the EdmType set that getTypesInformationFromService collects from the service
 * metadata. Update and delete address an entity by the key taken from its first id-flagged
 * property.
 */
package de.lanritro.integration.adapter.odataquery;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.odataquery.beans.Entity;
import de.lanritro.integration.adapter.odataquery.beans.Function;
import de.lanritro.integration.adapter.odataquery.beans.Parameter;
import de.lanritro.integration.adapter.odataquery.beans.Property;
import de.lanritro.integration.adapter.odataquery.beans.QueryOptions;

import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.request.retrieve.ODataMediaRequest;
import org.apache.olingo.client.api.communication.request.streamed.MediaEntityCreateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.MediaEntityUpdateStreamManager;
import org.apache.olingo.client.api.communication.request.streamed.ODataMediaEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.streamed.ODataMediaEntityUpdateRequest;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataMediaEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataMediaEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataRetrieveResponse;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmType;

public class ODataCommunicationManager {

    /**
     * Holds only static methods; the constructor throws, so no instance can be made even by
     * reflection through this constructor.
     */
    private ODataCommunicationManager() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Each request method appends its own segments to the builder it receives, so each call
     * expects a builder that still points at the service root.
     */
    public static URIBuilder getServiceUrlBuilder(ODataClient client, String serviceUrl) {
        return client.newURIBuilder(serviceUrl);
    }

    /**
     * The URI is built from the builder as given, with no segment added, so the builder must
     * already name the collection to read.
     */
    public static ODataRetrieveResponse<ClientEntitySet> getCollectionsFromService(ODataClient client, URIBuilder serviceUrl) {
        return client.getRetrieveRequestFactory().getEntitySetRequest(serviceUrl.build()).execute();
    }

    /**
     * createQuery appends the entity set named in the query options first and then each option.
     */
    public static ODataRetrieveResponse<ClientEntitySet> getEntitySetFromService(ODataClient client, URIBuilder serviceUrl, QueryOptions queryOptions) {
        return client.getRetrieveRequestFactory().getEntitySetRequest(createQuery(serviceUrl, queryOptions)).execute();
    }

    /**
     * The URI is the collection segment followed by the key segment, so Products and 3 address
     * Products(3).
     */
    public static ODataRetrieveResponse<ClientEntity> getSingleEntityFromService(ODataClient client, URIBuilder serviceUrl, String entityCollection, Object entityId) {
        return client.getRetrieveRequestFactory()
                .getEntityRequest(serviceUrl.appendEntitySetSegment(entityCollection).appendKeySegment(entityId).build())
                .execute();
    }

    /**
     * Only the response body stream is returned, without status or headers; the caller has to read
     * and close it.
     */
    public static InputStream getSingleMediaEntityFromService(ODataClient client, URIBuilder serviceUrl, String entityCollection, Object entityId) {
        final ODataMediaRequest mediaRequest = client.getRetrieveRequestFactory()
                .getMediaEntityRequest(serviceUrl.appendEntitySetSegment(entityCollection).appendKeySegment(entityId).build());
        ODataRetrieveResponse<InputStream> response = mediaRequest.execute();
        return response.getBody();
    }

    /**
     * Follows one navigation property from a keyed entity, so Orders, 5 and Customer address
     * Orders(5)/Customer, and reads the single entity found there.
     */
    public static ODataRetrieveResponse<ClientEntity> getNavigationEntityFromService(ODataClient client, URIBuilder serviceUrl, String entityCollection,
            Object entityId, String navigationProperty) {
        return client.getRetrieveRequestFactory().getEntityRequest(serviceUrl.appendEntitySetSegment(entityCollection).appendKeySegment(entityId)
                .appendNavigationSegment(navigationProperty).build()).execute();
    }

    public static ODataRetrieveResponse<ClientEntity> getSingletonFromService(ODataClient client, URIBuilder serviceUrl, String singletonId) {
        return client.getRetrieveRequestFactory().getEntityRequest(serviceUrl.appendSingletonSegment(singletonId).build()).execute();
    }

    /**
     * The entity body is built before any request, so a ParseException from a value conversion
     * stops the call before anything is sent; the POST goes to the entity set named by the bean.
     */
    public static ODataEntityCreateResponse<ClientEntity> doCreateEntityInService(ODataClient client, URIBuilder serviceUrl, Entity entity,
            Set<EdmType> allowedTypes) throws ParseException {
        return createEntityInODataService(client, serviceUrl, ODataEntityManager.createODataEntity(client, entity, allowedTypes), entity.getEntitySet());
    }

    public static InputStream doCreateMediaEntityInService(ODataClient client, URIBuilder serviceUrl, String entityCollection, InputStream inputMedia) {
        // No key segment is added, so the new media entity is posted to the collection itself.
        final ODataMediaEntityCreateRequest<ClientEntity> req = buildCreateMediaRequest(client, serviceUrl, entityCollection, inputMedia);
        MediaEntityCreateStreamManager<ClientEntity> streamManager = req.payloadManager();
        // getResponse on the payload manager ends the upload of inputMedia and returns the answer;
        // unlike the update, no 204 check is made before reading the raw response.
        ODataMediaEntityCreateResponse<ClientEntity> res = streamManager.getResponse();
        return res.getRawResponse();
    }

    public static ODataEntityUpdateResponse<ClientEntity> doUpdateEntityInService(ODataClient client, URIBuilder serviceUrl, Entity entity,
            Set<EdmType> allowedTypes) throws ParseException {
        // The key comes from the first property flagged as id. Numeric text becomes a Long, so
        // "42" is sent as the number 42 and "A7" as the string 'A7'.
        return updateEntityInODataService(client, serviceUrl, ODataEntityManager.createODataEntity(client, entity, allowedTypes), transformId(getId(entity)),
                entity.getEntitySet());
    }

    public static InputStream doUpdateMediaEntityInService(ODataClient client, URIBuilder serviceUrl, String entityCollection, InputStream inputMedia) {
        // Only the entity set segment is appended, so entityCollection must already point at the
        // media entity being replaced.
        final ODataMediaEntityUpdateRequest<ClientEntity> req = buildUpdateMediaRequest(client, serviceUrl, entityCollection, inputMedia);
        MediaEntityUpdateStreamManager<ClientEntity> streamManager = req.payloadManager();
        ODataMediaEntityUpdateResponse<ClientEntity> res = streamManager.getResponse();
        // getRawResponse throws on a 204 answer, which has no body, so that answer gives an empty stream.
        return res.getStatusCode() == 204 ? InputStream.nullInputStream() : res.getRawResponse();
    }

    /**
     * Sends a DELETE to entitySet(key), with the key from the first id-flagged property converted
     * by transformId.
     */
    public static ODataDeleteResponse doDeleteEntityInService(ODataClient client, URIBuilder serviceUrl, Entity entity) {
        return deleteEntityInODataService(client, serviceUrl, transformId(getId(entity)), entity.getEntitySet());
    }

    /**
     * No key segment is appended. entityCollection must therefore already address the single media
     * entity to delete. A 204 answer gives an empty stream, as for the media update.
     */
    public static InputStream doDeleteMediaEntityInService(ODataClient client, URIBuilder serviceUrl, String entityCollection) {
        final ODataDeleteResponse res = client.getCUDRequestFactory().getDeleteRequest(serviceUrl.appendEntitySetSegment(entityCollection).build()).execute();
        return res.getStatusCode() == 204 ? InputStream.nullInputStream() : res.getRawResponse();
    }

    /**
     * The function name becomes an action-call segment and the converted parameters a key segment
     * of name=value pairs, so function f with a=1 gives f(a=1); with several parameters their
     * order follows the HashMap and is not fixed.
     */
    public static ODataRetrieveResponse<ClientEntitySet> doExecuteFunctionInService(ODataClient client, URIBuilder serviceUrl, Function function,
            Set<EdmType> allowedTypes) throws ParseException {
        return client.getRetrieveRequestFactory()
                .getEntitySetRequest(
                        serviceUrl.appendActionCallSegment(function.getName()).appendKeySegment(getFunctionParameters(client, function, allowedTypes)).build())
                .execute();
    }

    /**
     * Reads the metadata document at serviceUrl; its result is what the create, update and
     * function methods expect as allowedTypes.
     */
    public static Set<EdmType> getTypesInformationFromService(ODataClient client, String serviceUrl) {
        return getTypesInformationFromMetadata(client.getRetrieveRequestFactory().getMetadataRequest(serviceUrl).execute());
    }

    /**
     * The entity set is appended before any option, because the options attach to that resource
     * path; a null parameter list gives a plain entity-set URI.
     */
    private static URI createQuery(URIBuilder serviceUrl, QueryOptions systemQueryOptions) {
        serviceUrl.appendEntitySetSegment(systemQueryOptions.getEntitySet());
        if (systemQueryOptions.getParameters() != null) {
            for (Parameter parameter : systemQueryOptions.getParameters()) {
                buildQueryOption(serviceUrl, parameter);
            }
        }
        return serviceUrl.build();
    }

    /**
     * The name is compared without case against every known option; the checks are not chained,
     * but a name matches at most one, and an unknown name is ignored.
     */
    private static void buildQueryOption(URIBuilder queryURI, Parameter parameter) {
        if (parameter.getName().equalsIgnoreCase("count")) {
            // An empty or missing value turns counting on; other text goes through
            // Boolean.valueOf, so TRUE gives true and yes gives false.
            if (!Strings.isNullOrEmpty(parameter.getValue())) {
                queryURI.count(Boolean.valueOf(parameter.getValue()));
            } else {
                queryURI.count(true);
            }
        }

        if (parameter.getName().equalsIgnoreCase("filter")) {
            queryURI.filter(parameter.getValue());
        }
        if (parameter.getName().equalsIgnoreCase("orderby")) {
            queryURI.orderBy(parameter.getValue());
        }
        if (parameter.getName().equalsIgnoreCase("search")) {
            queryURI.search(parameter.getValue());
        }
        // skip and top are set only for digit-only text, so -1 or 1.5 are dropped; a digit string
        // beyond the int range, such as 3000000000, throws NumberFormatException.
        if (parameter.getName().equalsIgnoreCase("skip") && StringUtils.isNumeric(parameter.getValue())) {
            queryURI.skip(Integer.valueOf(parameter.getValue()));
        }
        if (parameter.getName().equalsIgnoreCase("top") && StringUtils.isNumeric(parameter.getValue())) {
            queryURI.top(Integer.valueOf(parameter.getValue()));
        }
        if (parameter.getName().equalsIgnoreCase("expand")) {
            queryURI.expand(getItems(parameter));
        }
        if (parameter.getName().equalsIgnoreCase("select")) {
            queryURI.select(getItems(parameter));
        }
        if (parameter.getName().equalsIgnoreCase("format")) {
            queryURI.format(parameter.getValue());
        }
    }

    /**
     * Joins the items with commas, so Name and Price give Name,Price for $select or $expand.
     */
    private static String getItems(Parameter param) {
        return String.join(",", param.getItems());
    }

    private static ODataEntityCreateResponse<ClientEntity> createEntityInODataService(ODataClient client, URIBuilder serviceUrl, ClientEntity entity,
            String entitySet) {
        return client.getCUDRequestFactory().getEntityCreateRequest(serviceUrl.appendEntitySetSegment(entitySet).build(), entity).execute();
    }

    private static ODataMediaEntityCreateRequest<ClientEntity> buildCreateMediaRequest(ODataClient client, URIBuilder serviceUrl, String entityCollection,
            InputStream inputMedia) {
        return client.getCUDRequestFactory().getMediaEntityCreateRequest(serviceUrl.appendEntitySetSegment(entityCollection).build(), inputMedia);
    }

    private static ODataMediaEntityUpdateRequest<ClientEntity> buildUpdateMediaRequest(ODataClient client, URIBuilder serviceUrl, String entityCollection,
            InputStream inputMedia) {
        return client.getCUDRequestFactory().getMediaEntityUpdateRequest(serviceUrl.appendEntitySetSegment(entityCollection).build(), inputMedia);
    }

    private static ODataEntityUpdateResponse<ClientEntity> updateEntityInODataService(ODataClient client, URIBuilder serviceUrl, ClientEntity entity,
            Object id, String entitySet) {
        return client.getCUDRequestFactory().getEntityUpdateRequest(serviceUrl.appendEntitySetSegment(entitySet).appendKeySegment(id).build(),
                UpdateType.PATCH, entity).execute();
    }

    /**
     * Numeric ids become Long, so an id beyond the long range throws NumberFormatException.
     * When no id property is present, the key becomes an empty string and no error is raised.
     */
    private static Object transformId(Optional<String> id) {
        if (id.isPresent()) {
            if (StringUtils.isNumeric(id.get())) {
                return Long.valueOf(id.get());
            }
            return id.get();
        }
        return "";
    }

    /**
     * Takes the value of the first property whose id flag is set; any later id property is
     * ignored, so only a single-part key is ever sent.
     */
    private static Optional<String> getId(Entity entity) {
        return entity.getProperties().stream().filter(Property::getIsId).map(Property::getValue).findFirst();
    }

    private static ODataDeleteResponse deleteEntityInODataService(ODataClient client, URIBuilder serviceUrl, Object id, String entitySet) {
        return client.getCUDRequestFactory().getDeleteRequest(serviceUrl.appendEntitySetSegment(entitySet).appendKeySegment(id).build()).execute();
    }

    /**
     * Each function property is converted by createParameterValue; two properties with the same
     * name leave only the later value in the map.
     */
    private static Map<String, Object> getFunctionParameters(ODataClient client, Function function, Set<EdmType> allowedTypes) throws ParseException {
        Map<String, Object> parameters = new HashMap<>();
        for (Property property : function.getProperties()) {
            parameters.put(property.getName(), ODataEntityManager.createParameterValue(client, property, allowedTypes));
        }
        return parameters;
    }

    /**
     * Types from every schema are merged into one set; a response without body gives an empty set
     * rather than null.
     */
    private static Set<EdmType> getTypesInformationFromMetadata(ODataRetrieveResponse<Edm> response) {
        if (response.getBody() != null) {
            return response.getBody().getSchemas().stream()
                    .map(ODataTypeManager::getTypesInformationFromSchema)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }
        return SetUtils.EMPTY_SET;
    }
}
