package de.lanritro.integration.adapter.odataquery;

import de.lanritro.integration.adapter.odataquery.beans.X4ODataRequest;
import de.lanritro.integration.stubs.odata.ODataStubService;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXB;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the stand-in OData service, freshly seeded, on a free port for each test, and builds
 * adapters configured for it.
 */
public abstract class StandInServiceTestBase {

    protected Server server;

    @Before
    public void startService() throws Exception {
        server = ODataStubService.start(0);
    }

    @After
    public void stopService() throws Exception {
        server.stop();
    }

    /** An adapter for the service with minimal metadata and the given entity set and id. */
    protected ODataQueryAdapter adapter(String entitySet, String entityId) {
        ODataQueryAdapter adapter = new ODataQueryAdapter();
        adapter.getConfigurationBean().setServiceUrl(ODataStubService.url(server));
        adapter.getConfigurationBean().setContentTypeMetadata("minimal");
        adapter.getConfigurationBean().setEntitySet(entitySet);
        adapter.getConfigurationBean().setEntityId(entityId);
        return adapter;
    }

    protected static X4ODataRequest request(String xml) {
        return JAXB.unmarshal(new StringReader("<Request>" + xml + "</Request>"), X4ODataRequest.class);
    }

    protected static String text(X4Document document) throws IOException {
        return new String(document.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
