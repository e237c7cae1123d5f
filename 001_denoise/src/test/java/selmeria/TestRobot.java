package selmeria;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

/**
 * Drives the applications as a user does: answers the modal dialogs, drops files, presses the
 * buttons and waits for the status; writes and reads WAV files.
 */
public final class TestRobot {

	/** Label of the button that answers dialogs for which no script waits; otherwise it is closed. */
	public static volatile String sAnswer = "OK";
	/** Scripts that answer the next dialogs, one each, in order. */
	public static final Deque<Consumer<Dialog>> sScripts = new ConcurrentLinkedDeque<Consumer<Dialog>>();

	static {
		Thread answering = new Thread(() -> {
			Map<Window, Integer> seen = new WeakHashMap<Window, Integer>();
			while (true) {
				for (Window window : Window.getWindows()) {
					// A dialog is answered once, after it has been showing a while: closing it at
					// once can leave its modal setVisible blocked. Each answer has a thread of its
					// own, so that a dialog it opens is answered too.
					if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()
							&& ownedByController(window) && seen.merge(window, 1, Integer::sum) == 7) {
						Dialog dialog = (Dialog) window;
						Consumer<Dialog> script = sScripts.poll();
						new Thread(() -> {
							if (script != null) {
								script.accept(dialog);
							} else if (!click(dialog, sAnswer)) {
								dialog.dispose();
							}
						}).start();
					}
				}
				pause(50);
			}
		});
		answering.setDaemon(true);
		answering.start();
	}

	private static boolean ownedByController(Window window) {
		for (Window owner = window.getOwner(); owner != null; owner = owner.getOwner()) {
			if (owner instanceof Controller) {
				return true;
			}
		}
		return false;
	}

	/** The first component of the class, and with the label for a button, in the container. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container container, Class<T> type, String label) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (label == null || label.equals(((Button) c).getLabel()))) {
				return (T) c;
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The named field of an object, for the controls a controller keeps to itself. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) throws Exception {
		for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				if (type == Object.class) {
					throw e;
				}
			}
		}
	}

	/** Chooses the settings menu's item at this index, as a user does. */
	public static void chooseSetting(Controller c, int index) {
		c.mSettingsMenu.select(index);
		c.processSettingsMenu();
	}

	/** Answers the next file dialog with these files, as a user chooses them. */
	public static void answerFile(File... files) {
		sScripts.add(d -> {
			try {
				java.lang.reflect.Field chosen = java.awt.FileDialog.class.getDeclaredField("files");
				chosen.setAccessible(true);
				chosen.set(d, files);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
			((java.awt.FileDialog) d).setDirectory(files[0].getParent());
			((java.awt.FileDialog) d).setFile(files[0].getName());
			d.dispose();
		});
	}

	/** Presses the enabled button with this label; false when there is none. */
	public static boolean click(Container container, String label) {
		Button button = find(container, Button.class, label);
		if (button == null || !button.isEnabled()) {
			return false;
		}
		press(button);
		return true;
	}

	public static void press(Button button) {
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Forgets the stored preferences of both applications; the next start is a first run. */
	public static void clearPreferences() throws Exception {
		for (String node : new String[] { "denoise", "talvitro" }) {
			if (Preferences.userRoot().nodeExists(node)) {
				Preferences.userRoot().node(node).removeNode();
			}
		}
	}

	/** Starts an application as main does, the trial notice closed. */
	public static <T extends Controller> T start(Supplier<T> main) {
		sAnswer = "OK";
		T controller = main.get();
		controller.mShowFilePathAlert = false;
		return controller;
	}

	public static void waitFor(BooleanSupplier condition, String what) {
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			pause(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	public static void waitStatus(Controller c, int status) {
		waitFor(() -> c.mStatus == status, "status " + status + " (now " + c.mStatus + ")");
	}

	/** Opens a file as if dropped on the window; the job is then queued (status 3). */
	public static void open(Controller c, File file) {
		c.mDragAndDropFile = file;
		c.processActionButton();
		waitStatus(c, 3);
	}

	/** Start, then wait until the job has been written and the program is ready again. */
	public static void process(Controller c) {
		c.doAction();
		waitFor(() -> c.mStatus == 1 && c.mProcess == null, "the end of processing");
	}

	/**
	 * Writes a WAV file: channels of int samples at the given bit depth (16 or 24), with a cue
	 * point and label per marker.
	 */
	public static File writeWav(File file, int rate, int bits, int[][] channels, int[] markers,
			String[] names) throws IOException {
		int frames = channels[0].length, bytes = bits / 8, block = bytes * channels.length;
		ByteBuffer data = ByteBuffer.allocate(frames * block).order(ByteOrder.LITTLE_ENDIAN);
		for (int n = 0; n < frames; n++) {
			for (int[] channel : channels) {
				for (int b = 0; b < bytes; b++) {
					data.put((byte) (channel[n] >> (8 * b)));
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		chunk(out, "fmt ", le(1, 2), le(channels.length, 2), le(rate, 4), le(rate * block, 4),
				le(block, 2), le(bits, 2));
		if (markers.length > 0) {
			ByteArrayOutputStream cue = new ByteArrayOutputStream(), list = new ByteArrayOutputStream();
			cue.write(le(markers.length, 4));
			list.write("adtl".getBytes());
			for (int i = 0; i < markers.length; i++) {
				cue.write(le(i + 1, 4));
				cue.write(le(markers[i], 4));
				cue.write("data".getBytes());
				cue.write(le(0, 4));
				cue.write(le(0, 4));
				cue.write(le(markers[i], 4));
				byte[] name = (names[i] + "\0").getBytes();
				chunk(list, "labl", le(i + 1, 4), name, name.length % 2 == 1 ? new byte[1] : new byte[0]);
			}
			chunk(out, "cue ", cue.toByteArray());
			chunk(out, "LIST", list.toByteArray());
		}
		chunk(out, "data", data.array());
		ByteArrayOutputStream riff = new ByteArrayOutputStream();
		chunk(riff, "RIFF", "WAVE".getBytes(), out.toByteArray());
		Files.write(file.toPath(), riff.toByteArray());
		return file;
	}

	private static void chunk(ByteArrayOutputStream out, String id, byte[]... parts) throws IOException {
		int size = 0;
		for (byte[] part : parts) {
			size += part.length;
		}
		out.write(id.getBytes());
		out.write(le(size, 4));
		for (byte[] part : parts) {
			out.write(part);
		}
	}

	private static byte[] le(int value, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/** A parsed WAV file: rate, bits and the samples of each channel. */
	public static final class Wav {
		public int rate, bits;
		public int[][] channels;
	}

	public static Wav readWav(File file) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		Wav wav = new Wav();
		in.position(12);
		int count = 0;
		while (in.remaining() >= 8) {
			String id = new String(new byte[] { in.get(), in.get(), in.get(), in.get() });
			int size = in.getInt(), start = in.position();
			if (id.equals("fmt ")) {
				count = in.getShort(start + 2);
				wav.rate = in.getInt(start + 4);
				wav.bits = in.getShort(start + 14);
			} else if (id.equals("data")) {
				int bytes = wav.bits / 8, frames = size / (bytes * count);
				wav.channels = new int[count][frames];
				for (int n = 0; n < frames; n++) {
					for (int c = 0; c < count; c++) {
						int v = 0;
						for (int b = 0; b < bytes; b++) {
							v |= (in.get() & 0xff) << (8 * b);
						}
						wav.channels[c][n] = (v << (32 - 8 * bytes)) >> (32 - 8 * bytes);
					}
				}
			}
			in.position(start + size + (size & 1));
		}
		return wav;
	}

	/** Root mean square of samples [from, to). */
	public static double rms(int[] samples, int from, int to) {
		double sum = 0;
		for (int n = from; n < to; n++) {
			sum += (double) samples[n] * samples[n];
		}
		return Math.sqrt(sum / (to - from));
	}

	private TestRobot() {
	}
}
