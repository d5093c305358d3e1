/*
 * Rethrows the most specific Exception found up to two levels down the cause chain: the cause's
 * cause, else the cause, else the given exception itself. Every path throws.
 */
package fire.httpserver;

public class NestedExceptionUtil {
    public static void handleNestedException(Exception ex) throws Exception{
        if (ex.getCause() != null) {
            Throwable cause = ex.getCause();
            if (cause.getCause() != null) {
                Throwable causeOfCause = cause.getCause();
                if (causeOfCause != null && (causeOfCause instanceof Exception)) {
                    throw (Exception) causeOfCause;
                }
            }
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
        }
        throw ex;
    }
}
