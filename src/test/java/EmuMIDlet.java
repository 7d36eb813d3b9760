import javax.microedition.midlet.MIDlet;

/** A MIDlet that does nothing: it gives the engine tests a running MicroEmulator. */
public class EmuMIDlet extends MIDlet {
    static volatile EmuMIDlet instance;

    public EmuMIDlet() {
        // The constructor publishes the instance; the field is volatile so Emu.start's polling
        // thread sees it.
        instance = this;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
