/*
 * Opens a fixed link, with optional POST data, through the controller whenever the item's command
 * is chosen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {
   private final Controller host;
   private final String url;
   private final String postData;

   public LinkCommandListener(Controller controller, String url, String postData) {
      this.host = controller;
      this.url = url;
      this.postData = postData;
   }

   //When the user selects on the item, the commandAction
   //method is invoked.
   public final void commandAction(Command command, Item item) {
      host.openLink(url, postData);
   }
}
