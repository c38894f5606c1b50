import java.io.InputStream;

/**
 * Receives an HTTP answer's code, charset, content type and open body stream.
 */
interface ResponseHandler {
   void handleResponse(int code, String charset, String contentType, InputStream stream);
}
