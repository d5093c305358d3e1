package fire.httpserver;

public class NestedExceptionUtil {
    public static void handleNestedException(Exception ex) throws Exception{
        if (ex.getCause() != null) {
            Throwable th = ex.getCause();
            if (th.getCause() != null) {
                Throwable thth = th.getCause();
                if (thth != null && (thth instanceof Exception)) {
                    Exception temp = (Exception) thth;
                    throw temp;
                }
            }
            if (th instanceof Exception) {
                Exception temp = (Exception) th;
                throw temp;
            }
        }
        throw ex;
    }
}
