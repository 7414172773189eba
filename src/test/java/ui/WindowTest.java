/*
 * Starts the real Swing window with a configuration whose iTunes library file does not exist and
 * checks what the user sees. The test writes an empty mobile library and the configuration file,
 * then launches Window.main. It snapshots the component tree on the event thread until the
 * missing-library message appears or 10 seconds pass. After one more wait it snapshots again and
 * expects exactly one progress bar, so a duplicated bottom panel would fail the test.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import backend.Settings;

public class WindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> labels = new ArrayList<String>();
	private int progressBars;
	private Window window;

	/**
	 * Depth-first walk that counts progress bars and collects label texts. JLabel is itself a
	 * Container, so its children are visited too.
	 */
	private void walk(Component c) {
		if (c instanceof JProgressBar)
			progressBars++;
		if (c instanceof JLabel)
			labels.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				walk(child);
	}

	private void look() throws Exception {
		// Components are read on the event dispatch thread. invokeAndWait also makes the refilled
		// labels and progressBars visible to the test thread before look returns.
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				labels.clear();
				progressBars = 0;
				// Only displayable frames count, so a frame that was already disposed is skipped.
				for (Frame f : Frame.getFrames())
					if (f instanceof Window && f.isDisplayable()) {
						window = (Window) f;
						walk(window.getContentPane());
					}
			}
		});
	}

	@Test
	public void missingLibraryIsShownOnce() throws Exception {
		File mobile = tmp.newFolder("player");
		// A mobile library with no tracks and no playlists is present, so only the iTunes side is
		// missing.
		Files.write(new File(mobile, "MobileLibrary.xml").toPath(),
				"<plist version=\"1.0\"><dict><key>Tracks</key><dict></dict><key>Playlists</key><array></array></dict></plist>"
						.getBytes("UTF-8"));
		FileWriter writer = new FileWriter(Settings.CONFIGFILE_NAME);
		writer.write("library=" + new File(tmp.getRoot(), "none.xml").getAbsolutePath() + "\n");
		writer.write("mobile_library=" + mobile.getAbsolutePath() + "\n");
		writer.close();

		Window.main(new String[0]);
		long end = System.currentTimeMillis() + 10000;
		do {
			Thread.sleep(100);
			look();
		} while (!labels.contains("No iTunes library found - impossible to sync")
				&& System.currentTimeMillis() < end);
		// Any second bottom panel would have been added by now.
		Thread.sleep(500);
		look();
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				window.dispose();
			}
		});

		assertEquals(1, progressBars);
		assertTrue(labels.contains("iTunes library not found"));
		assertTrue(labels.contains("No iTunes library found - impossible to sync"));
	}
}
