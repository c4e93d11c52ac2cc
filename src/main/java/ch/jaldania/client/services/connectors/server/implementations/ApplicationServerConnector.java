package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.common.clients.services.DaemonInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.http.HttpClient;

@ApplicationScoped
public class ApplicationServerConnector extends AbstractServerConnector {

    @Inject
    public ApplicationServerConnector(ConnectionInfo connectionInfo) {
        super(connectionInfo, HttpClient::newHttpClient);
    }

    /**
     * Tells the server this daemon's port; the server takes the address from the call itself, so friends
     * find this daemon there.
     */
    public void reportCurrentIp(String authenticationToken) {
        apiCallOptional(Void.class, DaemonInfo.calculatePort(), authenticationToken);
    }
}
