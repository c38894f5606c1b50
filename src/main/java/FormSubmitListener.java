import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

//Submits the collected form fields as a GET or POST request
public final class FormSubmitListener extends Vector implements ItemCommandListener {
   private final Controller host;
   private final String method;
   private final String actionUrl;

   public FormSubmitListener(Controller controller, String method, String actionUrl) {
      this.host = controller;
      this.method = method;
      this.actionUrl = actionUrl;
   }

   //When the user selects on the item, the commandAction
   //method is invoked.
   public final void commandAction(Command command, Item item) {
      StringBuffer parameterListStringBuffer = new StringBuffer();

      //Builds the parameter list from the form fields
      for(int i = 0; super.size() > i; i++) {
         Object element;
         // Elements that are not FormField are skipped.
         if((element = super.elementAt(i)) instanceof FormField) {
            FormField formField = (FormField)element;
            Controller.appendParameter(parameterListStringBuffer, formField.getName(), formField.getValue());
         }
      }

      //Clears the form and shows that the page is loading
      host.deleteAll();
      // The form shows only this message while the request runs.
      host.append("Please wait.");
      // Any other method, including null, is sent as GET. The comparison ignores case.
      if(method != null && method.toLowerCase().equals("post")) {
         host.postRequest(actionUrl, parameterListStringBuffer.toString());
      } else {
         // The "?" is appended even when no parameters were collected.
         host.getRequest(new StringBuffer().append(actionUrl).append("?").append(parameterListStringBuffer.toString()).toString());
      }

   }
}
