//Told when a task starts, finishes or fails
interface ScreenListener {
   void activate();

   void deactivate();

   /**
    * Gets the exception that stopped the task.
    */
   void fail(Exception e);
}
