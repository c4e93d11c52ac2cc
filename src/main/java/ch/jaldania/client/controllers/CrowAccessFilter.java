/*
 * Decides, before the authentication filters run, whether a request may reach its resource method,
 * based on that method's annotations. Methods marked AnyGuiOK pass unchecked. Methods marked
 * LocalGuiOK must come from the loopback interface with a local Host header, and they pass without
 * a cookie while nobody is logged in. All other requests need GUI authorization cookies, and are
 * otherwise aborted with 401.
 */
package ch.jaldania.client.controllers;

import static jakarta.ws.rs.core.HttpHeaders.HOST;
import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.compile;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.login.LoginStatus;

import io.helidon.webserver.http.ServerRequest;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.regex.Pattern;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(CrowAccessFilter.PRE_AUTHENTICATION)
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class CrowAccessFilter implements ContainerRequestFilter {
  /**
   * Ten below Priorities.AUTHENTICATION; request filters with lower priority values run first, so
   * this filter runs before authentication.
   */
  static final int PRE_AUTHENTICATION = Priorities.AUTHENTICATION - 10;
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private static final Pattern LOCAL_HOST_HEADER = compile("(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?", CASE_INSENSITIVE);
  @Context
  @VisibleForTesting
  ServerRequest request;
  @Context
  @VisibleForTesting
  ResourceInfo resourceInfo;
  @Inject
  private LoginStatus loginStatus;
  @Inject
  private GuiAuthorization guiAuthorization;

  @Override
  public void filter(ContainerRequestContext requestContext) {
    Method resourceMethod = resourceInfo.getResourceMethod();
    if (resourceMethod.getAnnotation(AnyGuiOK.class) != null) {
      return;
    }
    if (resourceMethod.getAnnotation(LocalGuiOK.class) != null) {
      // Block a request from outside of our local machine.
      if (!isLocalRequest(request, requestContext)) {
        logger.warn("Got a non-local request from: {}", request.remotePeer().address());
        requestContext.abortWith(Response.status(Status.FORBIDDEN).build());
        return;
      }
      // Once a user is logged in, a local request to a LocalGuiOK method falls through to the
      // cookie check below like any other request.
      if (loginStatus.getLoggedInInjector().isEmpty()) {
        return;
      }
    }
    if (guiAuthorization.isAuthorized(requestContext.getCookies())) {
      return;
    }
    logger.warn("Got an unauthorized request from: {}", request.remotePeer().address());
    requestContext.abortWith(Response.status(Status.UNAUTHORIZED).build());
  }

  /**
   * Both the Host header and the socket peer must be local, and a request without a Host header is
   * not local. The peer address is cast to InetSocketAddress before its loopback check.
   */
  static boolean isLocalRequest(ServerRequest request, ContainerRequestContext requestContext) {
    String host = requestContext.getHeaderString(HOST);
    return host != null
           && LOCAL_HOST_HEADER.matcher(host).matches()
           && ((InetSocketAddress)request.remotePeer().address()).getAddress().isLoopbackAddress();
  }

  @Override
  public String toString() {
    return "LocalHostFilter{}";
  }
}
