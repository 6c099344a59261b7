import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Opens MicroEmulator's window with the arguments given (see the README). The phone drew about ten
 * frames a second, and the rivals, steering, buzzer and overlays move once per frame, so the
 * emulator paints no faster than that, as its applet launcher allows with maxfps.
 */
public class Emulator {

	public static final int PHONE_FRAMES_PER_SECOND = 10;

	public static void main(String[] args) {
		EventDispatcher.maxFps = PHONE_FRAMES_PER_SECOND;
		Main.main(args);
	}
}
