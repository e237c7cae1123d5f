/*
 * Exercises the controller's help and language actions. Each test queues scripts in
 * TestRobot.sScripts before the call that opens modal dialogs, because the background answering
 * thread hands one script to each dialog in order. The update checks run against a local HTTP
 * server from the JDK's com.sun.net.httpserver, and the copied alert lines are compared with
 * message strings.
 */
package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.awt.Button;
import java.awt.MenuBar;
import java.awt.TextField;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;


/** The Help and Language menus: shortcuts, About, register, updates, languages. */
public class HelpJobsTest extends DeNoiseTestBase {


	/**
	 * Searches every window of the process and returns the first showing one of type IShortcuts.
	 */
	private Window shortcuts() {
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof IShortcuts) {
				return window;
			}
		}
		throw new AssertionError("no shortcuts window");
	}

	@Test
	public void shortcutsReopenWhereTheyWereLeft() {
		mController.showShortcuts();
		Window first = shortcuts();
		// The window's own first placement can undo a move made just after it shows: move it
		// again until it stays.
		waitFor(() -> {
			first.setLocation(123, 77);
			pause(200);
			// waitFor keeps retrying the move until both coordinates survive a 200 ms pause.
			return first.getLocation().x == 123 && first.getLocation().y == 77;
		}, "the move");
		first.dispose();
		mController.showShortcuts();
		Window second = shortcuts();
		// The reopened window is polled, since its placement can land after it shows.
		waitFor(() -> second.getLocation().x == 123 && second.getLocation().y == 77, "the same place");
		second.dispose();
	}

	@Test
	public void aboutAtStartHoldsOkForAWhile() {
		// enabled[0] records the OK button's state when first seen and enabled[1] records that it
		// later became enabled; an array lets the script's thread write both.
		boolean[] enabled = new boolean[2];
		sScripts.add(d -> {
			Button ok = find(d, Button.class, Strings.getString(123));
			enabled[0] = ok.isEnabled();
			waitFor(ok::isEnabled, "OK enabled");
			enabled[1] = true;
			click(d, Strings.getString(123));
		});
		// The asserts rely on this call returning only after the script has pressed OK.
		new About(mController, false);
		assertFalse(enabled[0]);
		assertTrue(enabled[1]);
	}

	@Test
	public void registerRefusesTheKeyAndKeepsTheTrial() throws Exception {
		// A Vector is used because the answering thread fills it while the test thread reads it.
		List<String> alerts = new Vector<String>();
		sScripts.add(d -> {
			find(d, TextField.class, null).setText("Some User");
			click(d, Strings.getString(21));
		});
		// The second script answers the alert that follows the refused key.
		sScripts.add(d -> copyLinesAndClose(d, alerts));
		mController.processRegistration();
		assertEquals(List.of(Strings.getString(25)), alerts);
		assertNull(mController.getUser());
		// The trial stays untouched: a fresh first run still has 30 days to go.
		assertEquals(30, mController.getDaysToGo());
	}

	/** Copies the alert's lines into the test's list, then presses OK, which lets the test go on. */
	static void copyLinesAndClose(java.awt.Dialog alert, List<String> into) {
		try {
			// The alert keeps its text in mLines, which is read by reflection.
			List<String> lines = field(alert, "mLines");
			into.addAll(lines);
			click(alert, Strings.getString(123));
		} catch (Exception e) {
			// Reflection's checked exceptions are wrapped because a Consumer script cannot throw
			// them.
			throw new RuntimeException(e);
		}
	}

	private String checkForUpdates() {
		List<String> lines = new Vector<String>();
		sScripts.add(d -> copyLinesAndClose(d, lines));
		mController.checkForUpdates();
		// Joining with spaces lets a multi-line alert be compared as one string.
		return String.join(" ", lines);
	}

	@Test
	public void checksForUpdatesOnTheServer() throws Exception {
		String[] newest = { "2.8.4" };
		// Binds port 80 on loopback to serve /downloads/dnv.txt; newest is an array so the handler
		// sees the later change to 2.10.0.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/downloads/dnv.txt", exchange -> {
			byte[] body = (newest[0] + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertEquals(Strings.getString(154) + "2.8.4", checkForUpdates());
			newest[0] = "2.10.0";
			assertTrue(checkForUpdates().startsWith(Strings.getString(155) + "2.10.0"));
		} finally {
			server.stop(0);
		}
		// Once the server is stopped, the check ends with message 157 instead of a version.
		assertEquals(Strings.getString(157), checkForUpdates());
	}

	@Test
	public void everyLabelFollowsTheLanguage() {
		MenuBar menus = mController.getMenuBar();
		((Controller) mController).setLanguage("French");
		assertEquals("Ouvrir", mController.mActionButton.getLabel());
		assertEquals("Fichier", menus.getMenu(0).getLabel());
		assertEquals("Aper\u00e7u", menus.getMenu(1).getItem(0).getLabel());
		((Controller) mController).setLanguage("German");
		assertEquals("Datei", menus.getMenu(0).getLabel());
		assertEquals("Vorschau", menus.getMenu(1).getItem(0).getLabel());
		// Fourth from the end of the settings menu is the item SettingsJobsTest uses for import.
		assertEquals(Strings.getString(198), mController.mSettingsMenu.getItem(mController.mSettingsMenu.getItemCount() - 4));
	}
}
