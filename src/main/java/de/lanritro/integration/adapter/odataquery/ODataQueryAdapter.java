/*
 * Exposes OData reads, entity and singleton writes, media transfers and function calls as adapter
 * operations. Each public operation checks that its required request part is non-null where it has
 * one, sets the client's publication format from the configuration, then calls a private helper
 * that hands the client, a URL builder for the configured service URL and the needed settings or
 * request parts to ODataCommunicationManager. Most read replies go through getResponseDocument,
 * which turns JSON into XML, and write replies are sorted into okList and failList by HTTP status.
 * Those lists and the cached allowedTypes are instance state shared by calls, and any Exception
 * inside an operation leaves wrapped in an AdapterExecutionException.
 */
package de.lanritro.integration.adapter.odataquery;

import com.google.common.base.Strings;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.json.Json2Converter;
import de.lanritro.integration.adapter.odataquery.beans.Entity;
import de.lanritro.integration.adapter.odataquery.beans.X4ODataRequest;
import de.lanritro.integration.adapter.odataquery.beans.X4ODataResponse;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.format.ContentType;

/**
 * The configuration bean class named here is the type getConfigurationBean returns.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "OData Connector",
        category = "Web Services",
        description = "Connects to services that offer an OData API",
        version = "1.0.0",
        configurationBeanClass = ODataQueryConfiguration.class)
@AdapterIcon(icon16 = "/odataIcons/ODataLogo-16.png", icon24 = "/odataIcons/ODataLogo-24.png", icon32 = "/odataIcons/ODataLogo-32.png", icon48 = "/odataIcons/ODataLogo-48.png")
public class ODataQueryAdapter extends BaseAdapter {

    /**
     * Starts with every field null; operations read it at call time instead of copying it, so
     * changes to this object take effect on the next call.
     */
    private ODataQueryConfiguration config = new ODataQueryConfiguration();
    /**
     * Each instance has its own client. Each operation sets the client's publication format before
     * calling the service, so the format in effect is the one of this instance's settings.
     */
    private final ODataClient client = ODataClientFactory.getClient();
    /**
     * Filled from the service on the first create, update or function call and reused by later
     * ones on this instance; it is passed to each create, update and function call.
     */
    private Set<EdmType> allowedTypes = new HashSet<>();
    /**
     * Entities whose write reply had the expected status, in request order; with failList it is
     * cleared at the start of each write and read by getX4ODataResponseObject, so write calls on
     * one instance are expected to run one at a time.
     */
    private List<Entity> okList = new ArrayList<>();
    private List<Entity> failList = new ArrayList<>();

    @Override
    public ODataQueryConfiguration getConfigurationBean() {
        // Returns the live field, so changes made through it are what every later operation reads.
        return config;
    }

    @AdapterOperation(name = "ReadMetadata")
    public X4Document readMetadata() {

        try {
            setClientConfiguration();
            // The metadata stream is wrapped as UTF-8 XML directly, bypassing getResponseDocument,
            // so no JSON check or conversion applies here.
            return X4DocumentFactory.createX4Document(getMetadataFromService(), StandardCharsets.UTF_8.name(), "text/xml");

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }


    @AdapterOperation(name = "ReadCollections")
    public X4Document readCollections() {

        try {
            setClientConfiguration();
            return getCollections();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }


    @AdapterOperation(name = "ReadEntitySet")
    public X4Document readEntitySet(X4ODataRequest input) {

        // The input is checked before the client is touched, so malformed input fails without
        // changing the client's format. A null input object fails earlier still, on
        // input.getQuery(), and is wrapped the same way.
        try {
            checkInput(input.getQuery());
            setClientConfiguration();
            return getEntitySet(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }


    @AdapterOperation(name = "ReadSingleEntity")
    public X4Document readEntity() {

        try {
            setClientConfiguration();
            // Entity set and id come from the configuration, not from a request, so each call
            // reads the same entity until the settings change.
            return getSingleEntity();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "ReadNavigationEntity")
    public X4Document readNavigationEntity() {

        try {
            setClientConfiguration();
            return getNavigationEntity();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "ReadAssociation")
    public X4Document readAssociation() {

        try {
            setClientConfiguration();
            return getAssociation();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "ReadSingleton")
    public X4Document readSingleton() {

        try {
            setClientConfiguration();
            return getSingleton();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "ReadMediaEntity")
    public X4Document readMediaEntity() {

        try {
            setClientConfiguration();
            return getSingleMediaEntity();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }


    @AdapterOperation(name = "CreateEntity")
    public X4ODataResponse createEntity(X4ODataRequest input) {

        try {
            // Only a null entity list is rejected; an empty list passes and produces a response
            // with both lists empty.
            checkInput(input.getEntities());
            setClientConfiguration();
            return doCreateEntity(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "UpdateEntity")
    public X4ODataResponse updateEntity(X4ODataRequest input) {

        try {
            checkInput(input.getEntities());
            setClientConfiguration();
            return doUpdateEntity(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "DeleteEntity")
    public X4ODataResponse deleteEntity(X4ODataRequest input) {

        try {
            checkInput(input.getEntities());
            setClientConfiguration();
            return doDeleteEntity(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "CreateSingleton")
    public X4ODataResponse createSingleton(X4ODataRequest input) {

        try {
            // Singleton writes need the request's singleton entity; its entity list is not
            // consulted.
            checkInput(input.getSingleton());
            setClientConfiguration();
            return doCreateSingleton(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "UpdateSingleton")
    public X4ODataResponse updateSingleton(X4ODataRequest input) {

        try {
            checkInput(input.getSingleton());
            setClientConfiguration();
            return doUpdateSingleton(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "DeleteSingleton")
    public X4ODataResponse deleteSingleton(X4ODataRequest input) {

        try {
            checkInput(input.getSingleton());
            setClientConfiguration();
            return doDeleteSingleton(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "CreateMediaEntity")
    public X4Document createMediaEntity(X4Document input) {

        try {
            // Media writes have no input check; a null input fails on getAsInputStream and is
            // wrapped like any other failure.
            setClientConfiguration();
            return doCreateMediaEntity(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "UpdateMediaEntity")
    public X4Document updateMediaEntity(X4Document input) {

        try {
            setClientConfiguration();
            return doUpdateMediaEntity(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "DeleteMediaEntity")
    public X4Document deleteMediaEntity(X4Document input) {

        try {
            setClientConfiguration();
            return doDeleteMediaEntity();

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    @AdapterOperation(name = "Functions")
    public X4Document executeFunction(X4ODataRequest input) {

        try {
            checkInput(input.getFunction());
            setClientConfiguration();
            return doExecuteFunction(input);

        } catch (Exception e) {
            throw new AdapterExecutionException(e);
        }
    }

    private InputStream getMetadataFromService() {
        // Uses the configured URL string directly rather than a URL builder, and returns the raw
        // body stream.
        return client.getRetrieveRequestFactory().getMetadataRequest(config.getServiceUrl()).rawExecute();
    }

    private X4Document getCollections() throws IOException {
        // Each helper asks for a URL builder for the configured service URL on every request
        // instead of keeping one.
        return getResponseDocument(ODataCommunicationManager.getCollectionsFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl())));
    }

    private X4Document getEntitySet(X4ODataRequest input) throws IOException {
        return getResponseDocument(ODataCommunicationManager.getEntitySetFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), input.getQuery()));
    }

    private X4Document getSingleEntity() throws IOException {
        // getEntityId yields a Long for all-digit ids and the raw string otherwise, so the key
        // reaches the service with that type.
        return getResponseDocument(ODataCommunicationManager.getSingleEntityFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), config.getEntityId()));
    }

    private X4Document getSingleMediaEntity() {
        // Media bodies are wrapped as they come, with no charset or content type given and no JSON
        // conversion.
        return X4DocumentFactory.createX4Document(ODataCommunicationManager.getSingleMediaEntityFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), config.getEntityId()), null, null);
    }

    private X4Document getNavigationEntity() throws IOException {
        return getResponseDocument(ODataCommunicationManager.getNavigationEntityFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), config.getEntityId(), config.getNavigationProperty()));
    }

    private X4Document getAssociation() throws IOException {
        // Same lookup as getNavigationEntity, with the configured association name passed where
        // the navigation property goes.
        return getResponseDocument(ODataCommunicationManager.getNavigationEntityFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), config.getEntityId(), config.getAssociation()));
    }

    private X4Document getSingleton() throws IOException {
        return getResponseDocument(ODataCommunicationManager.getSingletonFromService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getSingletonId()));
    }

    private X4ODataResponse doCreateEntity(X4ODataRequest input) throws ParseException {
        // Types are loaded before the lists are cleared, so a failed type lookup aborts the call
        // and leaves the previous results in the lists.
        getTypesInformation();
        resetResponseList();
        for (Entity entity : input.getEntities()) {
            // Each entity is sent in its own request; a status other than 201 puts it on the fail
            // list and the loop goes on, but an exception from the call aborts the whole
            // operation.
            fillResponseLists(entity, ODataCommunicationManager.doCreateEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), entity, allowedTypes), 201);
        }

        return getX4ODataResponseObject();
    }

    private X4ODataResponse doCreateSingleton(X4ODataRequest input) throws ParseException {
        getTypesInformation();
        resetResponseList();
        // The singleton is sent through the same create call as an entity set member, with the
        // same 201 check.
        fillResponseLists(input.getSingleton(), ODataCommunicationManager.doCreateEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), input.getSingleton(), allowedTypes), 201);

        return getX4ODataResponseObject();
    }

    private X4Document doCreateMediaEntity(X4Document input) {
        // The input document's stream becomes the body of a new media entity in the configured
        // entity set.
        return X4DocumentFactory.createX4Document(ODataCommunicationManager.doCreateMediaEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), input.getAsInputStream()), null, null);
    }

    private X4ODataResponse doUpdateEntity(X4ODataRequest input) throws ParseException {
        getTypesInformation();
        resetResponseList();
        // Updates count as successful only with 204; a service answering 200 with a body would put
        // every entity on the fail list.
        for (Entity entity : input.getEntities()) {
            fillResponseLists(entity, ODataCommunicationManager.doUpdateEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), entity, allowedTypes), 204);
        }

        return getX4ODataResponseObject();
    }

    private X4ODataResponse doUpdateSingleton(X4ODataRequest input) throws ParseException {
        getTypesInformation();
        resetResponseList();
        fillResponseLists(input.getSingleton(), ODataCommunicationManager.doUpdateEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), input.getSingleton(), allowedTypes), 204);

        return getX4ODataResponseObject();
    }

    private X4Document doUpdateMediaEntity(X4Document input) {
        return X4DocumentFactory.createX4Document(ODataCommunicationManager.doUpdateMediaEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet(), input.getAsInputStream()), null, null);
    }

    private X4ODataResponse doDeleteEntity(X4ODataRequest input) {
        // Delete calls take no type set, so the type lookup is skipped.
        resetResponseList();
        for (Entity entity : input.getEntities()) {
            fillResponseLists(entity, ODataCommunicationManager.doDeleteEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), entity), 204);
        }

        return getX4ODataResponseObject();
    }

    private X4ODataResponse doDeleteSingleton(X4ODataRequest input) {
        resetResponseList();
        fillResponseLists(input.getSingleton(), ODataCommunicationManager.doDeleteEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), input.getSingleton()), 204);

        return getX4ODataResponseObject();
    }

    private X4Document doDeleteMediaEntity() {
        return X4DocumentFactory.createX4Document(ODataCommunicationManager.doDeleteMediaEntityInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), config.getEntitySet()), null, null);
    }

    private X4Document doExecuteFunction(X4ODataRequest input) throws IOException, ParseException {
        getTypesInformation();
        // The function result goes through getResponseDocument like a read rather than through the
        // ok/fail lists.
        return getResponseDocument(ODataCommunicationManager.doExecuteFunctionInService(client, ODataCommunicationManager.getServiceUrlBuilder(client, config.getServiceUrl()), input.getFunction(), allowedTypes));
    }

    private X4Document getResponseDocument(ODataResponse response) throws IOException {

        // The raw stream is closed when this block ends, whichever branch built the document.
        try (InputStream responseRaw = response.getRawResponse()) {
            // For example, a content type of application/json;odata.metadata=minimal is converted
            // to XML, while application/xml or a missing type is passed through.
            if (isJson(response.getContentType())) {
                return convertJson2Xml(responseRaw);
            } else {
                return X4DocumentFactory.createX4Document(responseRaw, null, null);
            }
        }
    }

    private boolean isJson(String contentType) {
        // Substring test, so parameters after the media type do not matter; a null or blank type
        // counts as not JSON.
        return !StringUtils.isBlank(contentType) && contentType.contains("application/json");
    }

    private X4ODataResponse getX4ODataResponseObject() {
        X4ODataResponse returnResponse = new X4ODataResponse();
        returnResponse.setOkEntities(okList);
        returnResponse.setFailEntities(failList);
        return returnResponse;
    }


    private X4Document convertJson2Xml(InputStream responseRaw) {

        // The JSON body is wrapped as a UTF-8 text/plain document, which is the form doJSON2XML
        // receives.
        X4Document output = X4DocumentFactory.createX4Document(responseRaw, StandardCharsets.UTF_8.name(), "text/plain");
        Json2Converter converter2Xml = new Json2Converter();
        return converter2Xml.doJSON2XML(output);
    }

    private void setClientConfiguration() {
        // A null or empty setting falls back to plain JSON, the same format "minimal" selects.
        if (!Strings.isNullOrEmpty(config.getContentTypeMetadata())) {
            buildPubFormat();

        } else {
            client.getConfiguration().setDefaultPubFormat(ContentType.JSON);
        }
    }

    private void buildPubFormat() {
        // Comparison is case-sensitive: "full" gives full metadata, but "Full", "none" or any
        // other value ends in the no-metadata branch.
        if (config.getContentTypeMetadata().equals("minimal")) {
            client.getConfiguration().setDefaultPubFormat(ContentType.JSON);

        } else if (config.getContentTypeMetadata().equals("full")) {
            client.getConfiguration().setDefaultPubFormat(ContentType.JSON_FULL_METADATA);

        } else {
            client.getConfiguration().setDefaultPubFormat(ContentType.JSON_NO_METADATA);
        }
    }

    private void resetResponseList() {
        // Run at the start of every write so only the current request's entities are reported.
        okList.clear();
        failList.clear();
    }

    private void fillResponseLists(Entity entity, ODataResponse response, int statusToCheck) {
        // Exact match only: with 204 expected, a 200 reply counts as a failure.
        if (response.getStatusCode() == statusToCheck) {
            okList.add(entity);

        } else {
            failList.add(entity);
        }
        // The response is closed once its status is read; callers get only the entity, not the
        // reply body.
        response.close();
    }

    private void getTypesInformation() {
        // Emptiness doubles as the not-yet-loaded marker, so a service with no types is asked
        // again on each call.
        if (allowedTypes.isEmpty()) {
            allowedTypes.addAll(ODataCommunicationManager.getTypesInformationFromService(client, config.getServiceUrl()));
        }
    }

    private void checkInput(Object requiredElement) {
        if (requiredElement == null) {
            // Thrown inside the operation's try block, so it reaches the caller wrapped in a
            // second AdapterExecutionException.
            throw new AdapterExecutionException("Malformed input for this operation.");
        }
    }
}
