import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen(this);
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   // the canvas hears of a pause through hideNotify and of the resume through showNotify
   protected void pauseApp() {
   }

   // the canvas' own exit path: closes sound and calls notifyDestroyed
   protected void destroyApp(boolean unconditional) {
      if (this.screen != null) {
         this.screen.changeState(3);
      }
   }
}
