/*
 * Drives each read operation and the function call of ODataQueryAdapter against the seeded
 * ODataStubService from the base class, then checks the text of the returned document. JSON
 * answers arrive converted to XML, so most checks look for elements such as _odata_count or
 * _odata_context that are built from the OData annotations. Each test builds its own adapter
 * through adapter(entitySet, entityId) and sets any further configuration on the bean before
 * calling the operation, because the bean is read at each call. The last two tests cover failures:
 * a request without its expected element, and an HTTP error from the service.
 */
package de.lanritro.integration.adapter.odataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterExecutionException;

import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.junit.Test;

/** The read operations and functions of the adapter against the stand-in service. */
public class ODataQueryAdapterReadTest extends StandInServiceTestBase {

    /**
     * Wraps the given Parameter elements in a QueryOptions element for Products, so each test
     * writes only the options it varies; the configured set and id stay null because the set is
     * named in the request.
     */
    private String readEntitySet(String parameters) throws Exception {
        return text(adapter(null, null).readEntitySet(request("<QueryOptions entitySet=\"Products\">" + parameters + "</QueryOptions>")));
    }

    @Test
    public void readMetadataReturnsTheServiceModel() throws Exception {
        // The metadata document comes back as the service's own XML, so the check can match a raw
        // EntityType element, here the media type with HasStream.
        String metadata = text(adapter(null, null).readMetadata());
        assertTrue(metadata.contains("<EntityType Name=\"Photo\" HasStream=\"true\">"));
    }

    @Test
    public void readCollectionsListsSetsSingletonAndFunction() throws Exception {
        // Unlike the metadata, the collections list is XML built under root, with one name, url
        // and kind per entry.
        String collections = text(adapter(null, null).readCollections());
        assertTrue(collections.startsWith("<root>"));
        assertTrue(collections.contains("<name>Photos</name>"));
        // The singleton entry shows that the kind is reported for each entry and not only for
        // entity sets.
        assertTrue(collections.contains("<name>FeaturedProduct</name><url>FeaturedProduct</url><kind>Singleton</kind>"));
    }

    @Test
    public void readEntitySetAppliesSeveralOptionsAtOnce() throws Exception {
        // The filter keeps Bread at 2.50 and Screwdriver at 7.45, and drops Hammer because it is
        // not in stock. Price desc puts Screwdriver first, count adds the total of 2, and select
        // removes every other property, such as Address.
        String products = readEntitySet("<Parameter name=\"filter\" value=\"Price gt 1.5 and InStock eq true\"/>"
                + "<Parameter name=\"orderby\" value=\"Price desc\"/><Parameter name=\"count\" value=\"true\"/>"
                + "<Parameter name=\"select\"><Item>Name</Item><Item>Price</Item></Parameter>");
        assertTrue(products.contains("<_odata_count>2</_odata_count>"));
        // The order is checked by position: the index of Screwdriver must be lower than the index
        // of Bread.
        assertTrue(products.indexOf("<Name>Screwdriver</Name><Price>7.45</Price>") < products.indexOf("<Name>Bread</Name><Price>2.50</Price>"));
        assertFalse(products.contains("Hammer"));
        assertFalse(products.contains("<Address>"));
    }

    @Test
    public void readEntitySetPassesEachOption() throws Exception {
        // Search matches here without regard to case, so MILK finds the product named Milk.
        String search = readEntitySet("<Parameter name=\"search\" value=\"MILK\"/>");
        assertTrue(search.contains("<Name>Milk</Name>"));
        assertFalse(search.contains("Bread"));

        // Sorted by name, the four products are Bread, Hammer, Milk, Screwdriver; skip 1 and then
        // top 2 leave Hammer and Milk.
        String page = readEntitySet("<Parameter name=\"orderby\" value=\"Name\"/><Parameter name=\"skip\" value=\"1\"/><Parameter name=\"top\" value=\"2\"/>");
        assertTrue(page.matches(".*<Name>Hammer</Name>.*<Name>Milk</Name>.*"));
        assertFalse(page.contains("Bread") || page.contains("Screwdriver"));

        // Expand inlines product 3's Category as a nested element in the same answer.
        String expanded = readEntitySet("<Parameter name=\"filter\" value=\"ID eq 3\"/><Parameter name=\"expand\"><Item>Category</Item></Parameter>");
        assertTrue(expanded.contains("<Category><ID>2</ID><Name>Tools</Name></Category>"));

        // A JSON answer is converted to XML; an answer in another format is handed back as it is.
        String atom = readEntitySet("<Parameter name=\"format\" value=\"xml\"/>");
        // Asking for xml returns an Atom feed, unconverted and with its XML declaration.
        assertTrue(atom.startsWith("<?xml") && atom.contains("<a:feed"));
    }

    @Test
    public void queryOptionsWithUnknownNamesOrNoNumbersAreDropped() throws Exception {
        // Neither the unknown name, nor the non-numeric skip, nor the negative top makes the call
        // fail; each is left out of the query.
        String products = readEntitySet("<Parameter name=\"bogus\" value=\"1\"/><Parameter name=\"COUNT\"/>"
                + "<Parameter name=\"skip\" value=\"x\"/><Parameter name=\"top\" value=\"-1\"/>");
        // A count of 4 with both ends of the set present shows that neither skip nor top took
        // effect.
        assertTrue(products.contains("<_odata_count>4</_odata_count>"));
        assertTrue(products.contains("Bread") && products.contains("Screwdriver"));
    }

    @Test
    public void metadataSettingSelectsTheAnswersAnnotations() throws Exception {
        // One adapter is reused for all four calls, so each setting must take effect on the next
        // call: full adds _odata_type, none drops the context, and minimal keeps the context
        // without the type.
        ODataQueryAdapter adapter = adapter("Products", "3");
        adapter.getConfigurationBean().setContentTypeMetadata("full");
        assertTrue(text(adapter.readEntity()).contains("<_odata_type>#Shop.Product</_odata_type>"));
        adapter.getConfigurationBean().setContentTypeMetadata("none");
        assertFalse(text(adapter.readEntity()).contains("_odata_context"));
        adapter.getConfigurationBean().setContentTypeMetadata("minimal");
        String minimal = text(adapter.readEntity());
        assertTrue(minimal.contains("<_odata_context>") && !minimal.contains("_odata_type"));
        // Left unset, the setting gets its default from the server.
        adapter.getConfigurationBean().setContentTypeMetadata(
                ODataQueryConfiguration.class.getDeclaredField("contentTypeMetadata").getAnnotation(AdapterParameter.class).defaultValue());
        // The answer equals the minimal one, so with the default this service answers with minimal
        // metadata.
        assertEquals(minimal, text(adapter.readEntity()));
    }

    @Test
    public void readSingleEntityByKey() throws Exception {
        // The entity id 3 serves as the key; the answer shows the complex Address as nested
        // elements and the collection Tags as one repeated element per item.
        String hammer = text(adapter("Products", "3").readEntity());
        assertTrue(hammer.contains("<ID>3</ID><Name>Hammer</Name><Price>15.90</Price><InStock>false</InStock>"));
        assertTrue(hammer.contains("<Color>Red</Color><Address><Street>Iron Street 3</Street><City>Essen</City></Address><Tags>tool</Tags><Tags>steel</Tags>"));
    }

    @Test
    public void readNavigationEntityFollowsToOneEntity() throws Exception {
        ODataQueryAdapter adapter = adapter("Products", "3");
        // The navigation property is followed from the keyed entity, product 3, to its single
        // Category, 2.
        adapter.getConfigurationBean().setNavigationProperty("Category");
        assertTrue(text(adapter.readNavigationEntity()).contains("<ID>2</ID><Name>Tools</Name>"));
    }

    @Test
    public void readAssociationFollowsToACollection() throws Exception {
        ODataQueryAdapter adapter = adapter("Categories", "1");
        // Category 1's Products association yields a collection: Bread and Milk, but not Hammer,
        // which belongs to category 2.
        adapter.getConfigurationBean().setAssociation("Products");
        String products = text(adapter.readAssociation());
        assertTrue(products.contains("<Name>Bread</Name>") && products.contains("<Name>Milk</Name>"));
        assertFalse(products.contains("Hammer"));
    }

    @Test
    public void readSingleton() throws Exception {
        ODataQueryAdapter adapter = adapter(null, null);
        adapter.getConfigurationBean().setSingletonId("FeaturedProduct");
        // The entity set and id stay null; the singleton id alone addresses the entity, and the
        // context annotation ends with its name.
        assertTrue(text(adapter.readSingleton()).contains("#FeaturedProduct</_odata_context><ID>1</ID><Name>Bread</Name>"));
    }

    @Test
    public void readMediaEntityReturnsItsBytes() throws Exception {
        // The media value is handed back as raw bytes, not converted to XML.
        assertEquals("banner bytes", text(adapter("Photos", "2").readMediaEntity()));
    }

    @Test
    public void functionTypesItsParametersFromTheMetadata() throws Exception {
        // The Decimal value 7.45 lets Bread and Milk through, while Screwdriver at exactly 7.45
        // and Hammer stay out, so a parameter sent with the wrong type or value would give a
        // different set.
        String products = text(adapter(null, null).executeFunction(
                request("<Function name=\"ProductsCheaperThan\"><Property name=\"MaxPrice\" type=\"Decimal\" value=\"7.45\"/></Function>")));
        assertTrue(products.contains("<Name>Bread</Name>") && products.contains("<Name>Milk</Name>"));
        assertFalse(products.contains("Screwdriver") || products.contains("Hammer"));
    }

    @Test
    public void missingRequestElementIsMalformedInput() {
        ODataQueryAdapter adapter = adapter(null, null);
        // Each operation that needs a request element gets an empty Request and must report
        // malformed input through AdapterExecutionException.
        for (Runnable operation : new Runnable[] {() -> adapter.readEntitySet(request("")), () -> adapter.executeFunction(request("")),
                () -> adapter.createEntity(request("")), () -> adapter.updateSingleton(request(""))}) {
            assertTrue(assertThrows(AdapterExecutionException.class, operation::run).getMessage().endsWith("Malformed input for this operation."));
        }
    }

    @Test
    public void serviceErrorIsWrapped() {
        // Key 42 does not exist; the client error is kept as the cause, so the 404 status stays
        // reachable.
        AdapterExecutionException e = assertThrows(AdapterExecutionException.class, () -> adapter("Products", "42").readEntity());
        assertEquals(404, ((ODataClientErrorException) e.getCause()).getStatusLine().getStatusCode());
    }
}
