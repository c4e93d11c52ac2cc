/*
 * Builds the Helidon MicroProfile server, binds it to every network interface at the port
 * DaemonInfo.calculatePort() returns, and starts it. The listed controller, filter and provider
 * classes are registered through one Jersey ResourceConfig.
 */
package ch.jaldania.client;

import ch.jaldania.client.controllers.BackupController;
import ch.jaldania.client.controllers.ClientClientConnectionController;
import ch.jaldania.client.controllers.CrowAccessFilter;
import ch.jaldania.client.controllers.FriendshipController;
import ch.jaldania.client.controllers.LocalHostFilter;
import ch.jaldania.client.controllers.LoginController;
import ch.jaldania.client.controllers.ObjectMapperProvider;
import ch.jaldania.client.controllers.RestoreController;
import ch.jaldania.common.clients.services.DaemonInfo;

import io.helidon.microprofile.server.Server;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the daemon: Helidon MP on all interfaces at the port of the setting server.port.
 */
public class Main {

    public static void main(String[] args) {
        // Only the classes listed in this ResourceConfig are registered. A new endpoint class or
        // filter that is left out of the list is never served or applied.
        Server.builder()
              .host("0.0.0.0")
              .port(DaemonInfo.calculatePort())
              .resourceConfig(new ResourceConfig(
                      BackupController.class,
                      ClientClientConnectionController.class,
                      FriendshipController.class,
                      LoginController.class,
                      RestoreController.class,
                      LocalHostFilter.class,
                      CrowAccessFilter.class,
                      ObjectMapperProvider.class))
              .build()
              .start();
    }
}
