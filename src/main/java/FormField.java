/*
 * A text field of a portal form that starts empty, holds up to 64 characters and keeps a name
 * apart from its label.
 */
import javax.microedition.lcdui.TextField;

//A named input of a portal page
final class FormField extends TextField {
   private final String name;

   public FormField(String name, String label, int constraints) {
      super(label, "", 64, constraints);
      this.name = name;
   }

   public final String getName() {
      return name;
   }

   public final String getValue() {
      return getString();
   }
}
