/* Stand-in OData v4 service (no real one can be reached here), built on Olingo's server library in an embedded Jetty. */
package de.lanritro.integration.stubs.odata;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the model of {@link StubEdmProvider} with the data of one {@link StubStorage} at
 * http://localhost:PORT/odata until it is stopped. Start: {@code ODataStubService [port]}
 * (8080 without one; 0 picks a free port).
 */
public final class ODataStubService {

    private ODataStubService() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OData stand-in service at " + url(server));
        server.join();
    }

    /** Starts a service with freshly seeded data on localhost. */
    public static Server start(int port) throws Exception {
        StubStorage storage = new StubStorage();
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                OData odata = OData.newInstance();
                ODataHttpHandler handler = odata.createHandler(odata.createServiceMetadata(new StubEdmProvider(), new ArrayList<>()));
                handler.register(new StubProcessor(storage));
                handler.process(request, response);
            }
        }), "/odata/*");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The service URL of a started service. */
    public static String url(Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/odata";
    }
}
