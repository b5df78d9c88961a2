/*
 * Holds the adapter's settings as bean properties whose annotations give each one a display name,
 * description, optionality and, for the metadata setting, a fixed set of values with a default.
 * The adapter reads these getters on every operation, and getEntityId converts numeric ids to Long
 * on each read.
 */
package de.lanritro.integration.adapter.odataquery;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import org.apache.commons.lang3.StringUtils;

public class ODataQueryConfiguration {

    /**
     * Required; every request, metadata fetch and type lookup is built from this URL.
     */
    @AdapterParameter(displayName = "Service URL", dataType = AdapterParameterDataType.STRING, description = "OData Query Service Url", optional = false)
    private String serviceUrl;

    /**
     * Read by the single-entity, navigation, association and media operations; entity-set reads
     * take their target from the request query instead.
     */
    @AdapterParameter(displayName = "Entity Set", dataType = AdapterParameterDataType.STRING, description = "Entity Collections", optional = true)
    private String entitySet;

    @AdapterParameter(displayName = "Entity ID", dataType = AdapterParameterDataType.STRING, description = "Entity ID", optional = true)
    private String entityId;

    @AdapterParameter(displayName = "Navigation Property", dataType = AdapterParameterDataType.STRING, description = "Retrieve related collection to the Entity", optional = true)
    private String navigationProperty;

    /**
     * Passed to the same navigation lookup as navigationProperty, in its place.
     */
    @AdapterParameter(displayName = "Association", dataType = AdapterParameterDataType.STRING, description = "Retrieve related association to the Entity", optional = true)
    private String association;

    /**
     * Used only by the singleton read; singleton writes take the singleton from the request.
     */
    @AdapterParameter(displayName = "Singleton ID", dataType = AdapterParameterDataType.STRING, description = "Singleton ID", optional = true)
    private String singletonId;

    /**
     * Matched case-sensitively by the adapter: "minimal" and null or empty give plain JSON, "full"
     * gives full metadata, and "none" or any other value, such as "Full", gives no metadata.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "Metadata",
            description = "ContenType Metadata of the services, Full = metadata=full, Minimal = metadata=minimal, None = metadata=none ",
            optional = false, defaultValue = "minimal")
    @AllowedPropertiesValue(
            {
                    @AllowedPropertyValue(displayName = "Full", value = "full"),
                    @AllowedPropertyValue(displayName = "Minimal", value = "minimal"),
                    @AllowedPropertyValue(displayName = "None", value = "none")
            }
    )
    private String contentTypeMetadata;

    public String getServiceUrl() {
        return serviceUrl;
    }
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getEntitySet() {
        return entitySet;
    }
    public void setEntitySet(String entitySet) {
        this.entitySet = entitySet;
    }

    // numeric ids are returned as Long, all others as the raw string
    public Object getEntityId() {
        // For example, "42" becomes 42 and "007" becomes 7, while "A1" stays a string. A null or
        // blank id is returned unchanged. Digits beyond the long range make Long.valueOf throw
        // NumberFormatException.
        if (!StringUtils.isBlank(entityId) && StringUtils.isNumeric(entityId)) {
            // A sign or decimal point fails isNumeric, so "-5" and "1.5" stay strings.
            return Long.valueOf(entityId);

        } else {
            return entityId;
        }
    }
    /**
     * The raw string is kept; conversion happens on each getEntityId call.
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getNavigationProperty() {
        return navigationProperty;
    }
    public void setNavigationProperty(String navigationProperty) {
        this.navigationProperty = navigationProperty;
    }

    public String getAssociation() {
        return association;
    }
    public void setAssociation(String association) {
        this.association = association;
    }

    public String getSingletonId() {
        return singletonId;
    }
    public void setSingletonId(String singletonId) {
        this.singletonId = singletonId;
    }

    public String getContentTypeMetadata() {
        return contentTypeMetadata;
    }
    public void setContentTypeMetadata(String contentTypeMetadata) {
        this.contentTypeMetadata = contentTypeMetadata;
    }
}
