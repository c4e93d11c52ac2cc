/*
 * Classifies network exceptions by their type and message text. Callers can then tell apart no
 * network, a refused connection, a timeout and a connection closed during a response. Apart from
 * the closed-connection check, each method first requires a ConnectException.
 */
package ch.jaldania.client.services.helpers;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.UnresolvedAddressException;

public class HttpHelper {

    /**
     * Both cases need a ConnectException: either its cause is UnresolvedAddressException, or its
     * message is exactly "Network is unreachable".
     */
    public static boolean isProbablyNoInternetException(Throwable exception) {
        return  exception instanceof ConnectException &&
                ( exception.getCause() instanceof UnresolvedAddressException ||  // host name could not be resolved
                 "Network is unreachable".equals(exception.getMessage())   // no network at all
                );
    }
    public static boolean isConnectionRefusedException(Throwable exception) {        
        String message = exception.getMessage();
        // A null message gives false instead of failing, and the message only has to start with
        // "Connection refused".
        return exception instanceof ConnectException && message != null && message.startsWith("Connection refused");
    }
    /**
     * Only inspects causes. An EOFException passed in directly gives false, while an IOException
     * caused by the chunked-encoding IOException, which is in turn caused by an EOFException,
     * gives true through the recursion.
     */
    public static boolean isConnectionClosedException(IOException exception) {        
        Throwable exceptionCause = exception.getCause();
        if (exceptionCause instanceof EOFException) {
            return true;

        } else  if ( exceptionCause instanceof IOException ioExceptionCause &&
                     "chunked transfer encoding, state: READING_LENGTH".equals(exceptionCause.getMessage())) {
            return isConnectionClosedException(ioExceptionCause);

        } else {
            return false;
        }
    }
    public static boolean isConnectionTimedOutException(Throwable exception) {
        String message = exception.getMessage();
        // Same prefix check as for refused connections, here for "Connection timed out".
        return exception instanceof ConnectException && message != null && message.startsWith("Connection timed out");
    }

}
