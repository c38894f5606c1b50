/*
 * Performs one HTTP request as an AsyncTask. doWork passes url and postData to Controller.request
 * with this task as handler, and each response goes straight on to the controller.
 */
import java.io.InputStream;

final class HttpTask extends AsyncTask implements ResponseHandler {
   private final String url;
   private final String postData;

   public HttpTask(Controller controller, String url, String postData) {
      super(controller);

      this.url = url;
      this.postData = postData;
   }

   protected final void doWork() {
      Controller.request(host, this, url, postData);
   }

   public final void handleResponse(int code, String charset, String contentType, InputStream contentStream) {
      host.handleResponse(code, charset, contentType, contentStream);
   }
}
