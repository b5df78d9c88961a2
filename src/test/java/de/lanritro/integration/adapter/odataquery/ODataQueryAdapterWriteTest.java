/*
 * Runs the create, update and delete operations for entities, singletons and media entities
 * against the seeded ODataStubService, and reads each result back with a separate adapter. Two
 * tests instead start a small JDK HttpServer through startService to record what the adapter
 * sends: the key paths and status handling of delete, and the Content-Type metadata while a second
 * adapter runs inside the handler. assertSorted checks how many entities a bulk operation reports
 * as ok and as failed. The base class starts a freshly seeded service for each test, so writes
 * made in one test never reach another.
 */
package de.lanritro.integration.adapter.odataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.odataquery.beans.X4ODataResponse;
import de.lanritro.integration.stubs.odata.ODataStubService;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.core.ODataClientFactory;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Test;

/** The create, update and delete operations of the adapter against the stand-in service, each read back. */
public class ODataQueryAdapterWriteTest extends StandInServiceTestBase {

    /**
     * Reads through a new adapter that has the set and key configured, so the check is independent
     * of the adapter that wrote.
     */
    private String read(String entitySet, String entityId) throws Exception {
        return text(adapter(entitySet, entityId).readEntity());
    }

    /**
     * Media operations take the raw body as a document; the charset and content type are passed as
     * null.
     */
    private static X4Document bytes(String content) {
        return X4DocumentFactory.createX4Document(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), null, null);
    }

    /**
     * Bulk operations sort each request entity into the ok or the fail list; only the sizes are
     * compared.
     */
    private static void assertSorted(X4ODataResponse response, int ok, int fail) {
        assertEquals(ok, response.getOkEntities().size());
        assertEquals(fail, response.getFailEntities().size());
    }

    /** Starts a JDK HTTP service on a free port that answers every request under /svc with the handler. */
    private static HttpServer startService(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which the adapter overload reads back from
        // getAddress.
        HttpServer service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The exchange is closed after the handler returns, so a handler that only sends headers
        // with length -1 still completes its answer.
        service.createContext("/svc", exchange -> {
            handler.handle(exchange);
            exchange.close();
        });
        service.start();
        return service;
    }

    /** An adapter like {@link #adapter(String, String)}, pointed at a service from startService. */
    private ODataQueryAdapter adapter(HttpServer service, String entitySet, String entityId) {
        ODataQueryAdapter adapter = adapter(entitySet, entityId);
        // The base adapter is kept, and only its service URL is replaced, so every request goes to
        // the local /svc context.
        adapter.getConfigurationBean().setServiceUrl("http://localhost:" + service.getAddress().getPort() + "/svc");
        return adapter;
    }

    private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // The length is sent before the body, so the header must match the byte count and not the
        // character count.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    @Test
    public void createEntitySendsEveryKindOfProperty() throws Exception {
        // Two entities go in one request, and both must be reported ok. The Product covers each
        // property kind: integer, string, decimal, boolean, DateTimeOffset, the enum Color, the
        // complex Address with nested Property elements, and a Collection whose items have no
        // name.
        assertSorted(adapter(null, null).createEntity(request("<Entity qualifiedName=\"Shop.Product\" entitySet=\"Products\">"
                + "<Property name=\"ID\" type=\"Int32\" value=\"10\" isId=\"true\"/><Property name=\"Name\" type=\"String\" value=\"Saw\"/>"
                + "<Property name=\"Price\" type=\"Decimal\" value=\"12.30\"/><Property name=\"InStock\" type=\"Boolean\" value=\"true\"/>"
                + "<Property name=\"Released\" type=\"DateTimeOffset\" value=\"2026-04-01T10:00:00\"/>"
                + "<Property name=\"Color\" type=\"Color\" value=\"Blue\"/><Property name=\"Address\" type=\"Address\">"
                + "<Property name=\"Street\" type=\"String\" value=\"Saw Way 2\"/><Property name=\"City\" type=\"String\" value=\"Bonn\"/></Property>"
                + "<Collection name=\"Tags\" type=\"String\"><Property type=\"String\" value=\"tool\"/><Property type=\"String\" value=\"sharp\"/></Collection>"
                + "</Entity><Entity qualifiedName=\"Shop.Category\" entitySet=\"Categories\">"
                + "<Property name=\"ID\" type=\"Int32\" value=\"5\" isId=\"true\"/><Property name=\"Name\" type=\"String\" value=\"Garden\"/></Entity>")), 2, 0);
        // Each answer is closed, so no connection stays open.
        Collection<EndPoint> open = ((ServerConnector) server.getConnectors()[0]).getConnectedEndPoints();
        // Polls up to 100 times at 20 ms, about two seconds, because the server sees the client
        // closing a connection only after a delay.
        for (int wait = 0; !open.isEmpty() && wait < 100; wait++) {
            Thread.sleep(20);
        }
        assertTrue(open.isEmpty());
        String saw = read("Products", "10");
        // The price may come back as 12.3 rather than 12.30, so only that prefix is matched; only
        // the start of Released is matched as well.
        assertTrue(saw, saw.contains("<ID>10</ID><Name>Saw</Name><Price>12.3"));
        assertTrue(saw, saw.contains("<InStock>true</InStock><Released>2026-04-01T"));
        assertTrue(saw, saw.contains("<Color>Blue</Color><Address><Street>Saw Way 2</Street><City>Bonn</City></Address><Tags>tool</Tags><Tags>sharp</Tags>"));
        assertTrue(read("Categories", "5").contains("<Name>Garden</Name>"));
    }

    @Test
    public void enumAndCollectionValuesAreTypedByTheirTypeNotTheirName() throws Exception {
        // Builds the client entity directly, with the types read from the service metadata, and
        // makes no write request.
        ODataClient client = ODataClientFactory.getClient();
        ClientEntity saw = ODataEntityManager.createODataEntity(client, request("<Entity qualifiedName=\"Shop.Product\" entitySet=\"Products\">"
                + "<Property name=\"Finish\" type=\"Color\" value=\"Red\"/><Collection name=\"Labels\" type=\"String\"><Property type=\"String\" value=\"x\"/>"
                + "</Collection></Entity>").getEntities().get(0), ODataCommunicationManager.getTypesInformationFromService(client, ODataStubService.url(server)));
        // The names Finish and Labels differ from the model's Color and Tags, so the qualified
        // enum type and the collection type can only come from the type attributes.
        assertEquals("Shop.Color", saw.getProperty("Finish").getEnumValue().getTypeName());
        assertEquals("Collection(Edm.String)", saw.getProperty("Labels").getCollectionValue().getTypeName());
    }

    @Test
    public void updateEntityChangesOnlyThePropertiesSent() throws Exception {
        // Only Price is sent for product 1; Name still reading Bread afterwards shows that the
        // update is partial.
        assertSorted(adapter(null, null).updateEntity(request("<Entity qualifiedName=\"Shop.Product\" entitySet=\"Products\">"
                + "<Property name=\"ID\" type=\"Int32\" value=\"1\" isId=\"true\"/><Property name=\"Price\" type=\"Decimal\" value=\"3.10\"/></Entity>"
                + "<Entity qualifiedName=\"Shop.Category\" entitySet=\"Categories\"><Property name=\"ID\" type=\"Int32\" value=\"2\" isId=\"true\"/>"
                + "<Property name=\"Name\" type=\"String\" value=\"Hardware\"/></Entity>")), 2, 0);
        assertTrue(read("Products", "1").contains("<Name>Bread</Name><Price>3.1"));
        assertTrue(read("Categories", "2").contains("<Name>Hardware</Name>"));
    }

    @Test
    public void deleteEntityRemovesEachEntity() throws Exception {
        // Delete needs no qualified name or types, only the isId property that forms the key.
        assertSorted(adapter(null, null).deleteEntity(request("<Entity entitySet=\"Products\"><Property name=\"ID\" value=\"2\" isId=\"true\"/></Entity>"
                + "<Entity entitySet=\"Categories\"><Property name=\"ID\" value=\"1\" isId=\"true\"/></Entity>")), 2, 0);
        // A read of a deleted key fails like any other missing entity, with
        // AdapterExecutionException.
        assertThrows(AdapterExecutionException.class, () -> read("Products", "2"));
        assertThrows(AdapterExecutionException.class, () -> read("Categories", "1"));
    }

    @Test
    public void createSingletonCreatesOneEntity() throws Exception {
        // A Singleton element carries the same attributes as Entity, but the operation acts on
        // exactly one entity, here category 7.
        assertSorted(adapter(null, null).createSingleton(request("<Singleton qualifiedName=\"Shop.Category\" entitySet=\"Categories\">"
                + "<Property name=\"ID\" type=\"Int32\" value=\"7\" isId=\"true\"/><Property name=\"Name\" type=\"String\" value=\"Toys\"/></Singleton>")), 1, 0);
        assertTrue(read("Categories", "7").contains("<Name>Toys</Name>"));
    }

    @Test
    public void updateSingletonUpdatesOneEntity() throws Exception {
        assertSorted(adapter(null, null).updateSingleton(request("<Singleton qualifiedName=\"Shop.Product\" entitySet=\"Products\">"
                + "<Property name=\"ID\" type=\"Int32\" value=\"3\" isId=\"true\"/><Property name=\"InStock\" type=\"Boolean\" value=\"true\"/></Singleton>")), 1, 0);
        // Name and Price keep their seeded values, and only InStock changes.
        assertTrue(read("Products", "3").contains("<Name>Hammer</Name><Price>15.90</Price><InStock>true</InStock>"));
    }

    @Test
    public void deleteSingletonDeletesOneEntity() throws Exception {
        assertSorted(adapter(null, null).deleteSingleton(request("<Singleton entitySet=\"Products\"><Property name=\"ID\" value=\"4\" isId=\"true\"/></Singleton>")), 1, 0);
        assertThrows(AdapterExecutionException.class, () -> read("Products", "4"));
    }

    @Test
    public void createMediaEntityStoresTheBytesUnderANewKey() throws Exception {
        // Without an entity id the service assigns the next key, 3, after Photos 1 and 2; the
        // answer is the service's JSON text.
        String photo = text(adapter("Photos", null).createMediaEntity(bytes("new photo")));
        assertTrue(photo, photo.contains("\"ID\":3"));
        assertEquals("new photo", text(adapter("Photos", "3").readMediaEntity()));
    }

    @Test
    public void updateMediaEntityReplacesTheBytes() throws Exception {
        // For update and delete the key is written into the entity set as Photos(1); the answer
        // has an empty body.
        assertEquals("", text(adapter("Photos(1)", null).updateMediaEntity(bytes("changed"))));
        assertEquals("changed", text(adapter("Photos", "1").readMediaEntity()));
    }

    @Test
    public void deleteMediaEntityRemovesIt() throws Exception {
        // Delete sends no body, so the document passed is null.
        assertEquals("", text(adapter("Photos(2)", null).deleteMediaEntity(null)));
        assertThrows(AdapterExecutionException.class, () -> adapter("Photos", "2").readMediaEntity());
    }

    @Test
    public void keyComesFromTheFirstIdPropertyAndOnlyTheExpectedStatusIsOk() throws Exception {
        List<String> paths = new ArrayList<>();
        // Records the path of each request. GET, which readEntity uses, gets an empty JSON object;
        // every other method gets 200 for key 42 and 204 for any other key.
        HttpServer service = startService(exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("GET")) {
                respond(exchange, "application/json", "{}");
            } else {
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("(42)") ? 200 : 204, -1);
            }
        });
        try {
            // 3000000000 is the configured id for the readEntity call at the end.
            ODataQueryAdapter adapter = adapter(service, "Products", "3000000000");
            // The first entity has two isId properties, and only the first, Code A7, forms the
            // key, quoted as a string. 42 and 3000000000 go unquoted, the latter beyond the int
            // range.
            X4ODataResponse response = adapter.deleteEntity(request("<Entity entitySet=\"Products\"><Property name=\"Code\" value=\"A7\" isId=\"true\"/>"
                    + "<Property name=\"ID\" value=\"9\" isId=\"true\"/></Entity><Entity entitySet=\"Products\"><Property name=\"ID\" value=\"42\" isId=\"true\"/></Entity>"
                    + "<Entity entitySet=\"Products\"><Property name=\"ID\" value=\"3000000000\" isId=\"true\"/></Entity>"));
            adapter.readEntity();
            // Four paths in order: the three deletes, then the read, with 3000000000 written
            // unchanged both times.
            assertEquals(Arrays.asList("/svc/Products('A7')", "/svc/Products(42)", "/svc/Products(3000000000)", "/svc/Products(3000000000)"), paths);
            // A7 was answered with 204 and counts as ok, while 42 got 200 and counts as failed, so
            // only the expected status passes; the failed entity keeps its properties as sent.
            assertEquals("A7", response.getOkEntities().get(0).getProperties().get(0).getValue());
            assertEquals("42", response.getFailEntities().get(0).getProperties().get(0).getValue());
        } finally {
            service.stop(0);
        }
    }

    @Test
    public void eachAdapterKeepsItsOwnMetadataSetting() throws Exception {
        // A second adapter, with none, whose operation runs inside the handler to test that the
        // two settings stay apart.
        ODataQueryAdapter other = adapter(null, null);
        other.getConfigurationBean().setContentTypeMetadata("none");
        List<String> formats = new ArrayList<>();
        HttpServer service = startService(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("$metadata")) {
                // An empty Shop schema is enough for the metadata the create reads.
                respond(exchange, "application/xml", "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
                        + "<Schema Namespace=\"Shop\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\"/></edmx:DataServices></edmx:Edmx>");
            } else {
                // Records the Content-Type of each create request, which carries the metadata
                // setting.
                formats.add(exchange.getRequestHeaders().getFirst("Content-Type"));
                // Another adapter, set to no metadata, runs an operation meanwhile.
                other.readCollections();
                // Created, with no body, so each create is counted as ok.
                exchange.sendResponseHeaders(201, -1);
            }
        });
        try {
            ODataQueryAdapter adapter = adapter(service, null, null);
            adapter.getConfigurationBean().setContentTypeMetadata("full");
            // Two Category entities with no properties, so the service's handler is reached twice.
            assertSorted(adapter.createEntity(request("<Entity qualifiedName=\"Shop.Category\" entitySet=\"Categories\"/>"
                    + "<Entity qualifiedName=\"Shop.Category\" entitySet=\"Categories\"/>")), 2, 0);
            assertEquals(2, formats.size());
            // Both creates still ask for metadata=full, although the other adapter ran with none
            // in between, so the setting is kept per adapter.
            assertTrue(formats.toString(), formats.get(0).contains("metadata=full") && formats.get(1).contains("metadata=full"));
        } finally {
            service.stop(0);
        }
    }
}
