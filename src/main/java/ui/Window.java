/*
 * Builds a Swing window for syncing an iTunes library to a mobile library directory through a
 * single LibSync object: choosing the library XML file and target directory, choosing
 * whole-library or per-playlist sync, and running the sync. The constructor creates the backend
 * first, then the bottom strip (disk space, progress bar, Sync button), then the preferences
 * panel, and then applies the current analysis state. LibSync's analysis-ready listener hops onto
 * the event thread with invokeLater, and updateProgressBarAndStatus is the central refresh that
 * turns LibSync's analysis state into status text, error icons and enabled controls. Settings are
 * strings kept in LibSync, where "yes" means enabled. A sync runs on a background thread while a
 * Swing Timer polls its progress.
 */
package ui;

import backend.Debug;
import backend.LibSync;
import backend.Settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main frame. Every listener created here reads and writes the same libSync field, so the window
 * and the backend share one set of settings and one analysis state.
 */
public class Window extends JFrame {

	private static final long serialVersionUID = 3127616044375965020L;

	private ImageJPanel topPanel;
	private JPanel prefsPanel;
	private JPanel playlistPane;
	private JScrollPane jsp;
	private JButton syncBtn;
	private JTextField itunesLibLocation;
	private JTextField mobileLibLocation;

	private JRadioButton syncAll;
	private JRadioButton syncSelected;
	/**
	 * Checkboxes currently in the playlist pane. loadPlaylists rebuilds this list, and
	 * setPlaylistsEnabled and analysisReady walk it to enable or disable the boxes.
	 */
	private List<JCheckBox> playlists = Collections
			.synchronizedList(new ArrayList<JCheckBox>());

	private JLabel statusMsg;
	private JProgressBar progress;

	private JPanel errorPanelMobi;
	private JPanel errorPanelItunes;
	private JLabel diskSpaceLabel;
	private JLabel errorLabel;

	private LibSync libSync;

	/**
	 * ImageIcon(String) loads from a file path, so these relative names resolve against the
	 * process working directory.
	 */
	private final static ImageIcon WARNING_ICON = new ImageIcon("warning.png");
	private final static ImageIcon ERROR_ICON = new ImageIcon("error.png");

	private static final Dimension WINDOW_SIZE = new Dimension(500, 450);
	private static final Color PREFSPANEL_BG = new Color(250, 250, 250);

	/**
	 * The order matters. setupBackEnd must run first because both panel builders read settings
	 * from libSync. setupBottomPanel runs before setupPrefsPanel, so its status refresh creates
	 * the error panels that setupPrefsPanel then reuses through its null checks.
	 */
	public Window() {
		super("Unnamed iTunes Library Synctool");
		setPreferredSize(WINDOW_SIZE);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		setupBackEnd();

		setIconImage((new ImageIcon("ilibsynclogo.png")).getImage());

		setContentPane(new JPanel());
		getContentPane().setLayout(new BorderLayout());

		setupBottomPanel();

		setupPrefsPanel();

		// Applies the state LibSync reports at this point, so the controls match it before any
		// listener callback arrives.
		analysisReady(libSync.analysisReady(), !libSync
				.analysisNotSuccessful());

		pack();

		// A null argument centres the frame on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Creates LibSync only on the first call. Later calls from fireLibraryLocationDataChanged
	 * reuse it and only register the analysis-ready listener again. Exceptions from the LibSync
	 * constructor are shown in a dialog instead of propagating.
	 */
	private void setupBackEnd() {
		try {
			if (libSync == null)
				libSync = new LibSync();
			libSync.setAnalysisReadyListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// The listener can be called from a non-event thread, so the UI update is
					// queued onto the event thread.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							analysisReady(libSync.analysisReady(),
									!libSync.analysisNotSuccessful());
							// The playlist list may have changed size, so the frame is repacked
							// and validated.
							pack();
							validate();
						}

					});
				}
			});
		} catch (Exception e) {
			JOptionPane.showMessageDialog(
					this,
					"Error: \n" + e.getLocalizedMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Builds the strip placed at BorderLayout.SOUTH. updateProgressBarAndStatus also calls this
	 * method when statusMsg is still null.
	 */
	private void setupBottomPanel() {
		topPanel = new ImageJPanel();
		topPanel.setBgImage(new ImageIcon("topgradient.png").getImage());
		syncBtn = new JButton("Sync");

		syncBtn.addActionListener(new ActionListener() {
			// Shared between the polling listener and the worker's error path. Each click replaces
			// it with a new Timer.
			private Timer timer;

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The sync runs on its own thread so the window stays responsive. The Timer below
				// polls progress every 100 ms on the event thread and stops once the state reaches
				// LIBSTATE_SYNC_OK.
				new Thread() {
					@Override
					public void run() {
						try {
							// reanalyze runs after syncMobile, so the state and disk figures shown
							// afterwards describe the library as it is after the copy.
							libSync.syncMobile();
							libSync.reanalyze();
							// The window is updated on the event thread, where the timer runs too.
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run() {
									updateProgressBarAndStatus();
									// Passing true forces "Space needed" to 0 MB after a
									// successful sync.
									updateDiskSpaceData(true);
								}
							});
						} catch (final IOException e) {
							SwingUtilities.invokeLater(new Runnable() {

								@Override
								public void run() {
									// A failed sync never reaches LIBSTATE_SYNC_OK, so its timer is
									// stopped here and the status shown once more.
									timer.stop();
									updateProgressBarAndStatus();
									JOptionPane.showMessageDialog(Window.this, e
											.getLocalizedMessage(), "Error",
											JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
				}.start();

				ActionListener al = new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent event) {
						updateProgressBarAndStatus();
						if (libSync.getAnalysisState() == LibSync.LIBSTATE_SYNC_OK)
							timer.stop();
					}
				};

				timer = new Timer(100, al);
				timer.start();
			}
		});
		syncBtn.setText("Sync");
		syncBtn.setAlignmentX(RIGHT_ALIGNMENT);

		JPanel diskSpacePanel = new JPanel();
		diskSpacePanel.setOpaque(false);
		diskSpacePanel.setPreferredSize(new Dimension(150, 60));
		diskSpacePanel.setBorder(new EmptyBorder(10, 5, 10, 5));
		diskSpaceLabel = new JLabel();
		// This text is overwritten by updateDiskSpaceData during the status refresh below.
		diskSpaceLabel.setText("<html>Bla<p>Bla</html>");
		diskSpacePanel.add(diskSpaceLabel);

		JPanel progresspanel = new JPanel();
		progresspanel.setOpaque(false);
		progresspanel.setPreferredSize(new Dimension(250, 60));

		progresspanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		topPanel.add(diskSpacePanel, c);
		c.gridx += 2;

		if (progress == null) {
			progress = new JProgressBar();
		}

		statusMsg = new JLabel();
		// statusMsg is assigned before this call, so the recursive path in
		// updateProgressBarAndStatus (statusMsg == null) is not taken and no loop forms.
		if (libSync != null)
			updateProgressBarAndStatus();
		// Overrides whatever text the refresh just set, until the next refresh.
		statusMsg.setText("Analyzing files...");
		c.gridx = 0;
		c.gridwidth = 1;
		progresspanel.add(progress, c);
		// gridy starts at RELATIVE (-1), so +2 gives 1 and the status label sits in the row below
		// the progress bar.
		c.gridy += 2;
		progresspanel.add(statusMsg, c);
		topPanel.add(progresspanel);
		topPanel.add(syncBtn);
		getContentPane().add(topPanel, BorderLayout.SOUTH);

	}

	private void setupPrefsPanel() {
		prefsPanel = new JPanel(new GridBagLayout());
		prefsPanel.setBackground(PREFSPANEL_BG);

		// Starts reanalysis only when a field's text differs from the stored setting, so moving
		// focus without editing does nothing. If no setting is stored, String.equals(null) is
		// false, so losing focus triggers a change.
		FocusListener locationListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent fe) {
				if((itunesLibLocation.getText().equals(libSync.getSetting(Settings.ITUNES_LIBRARY)) == false)
						|| (mobileLibLocation.getText().equals(libSync.getSetting(Settings.MOBILE_LIBRARY_DIR)) == false)) {
					fireLibraryLocationDataChanged(itunesLibLocation.getText(),
							mobileLibLocation.getText());
				}
			}
		};

		GridBagConstraints c = new GridBagConstraints();

		// gridy starts as RELATIVE (-1), so after the ++ below the first row is row 0.

		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel itllDesc = new JLabel();
		c.gridwidth = 2;

		c.gridy++;
		itllDesc.setText("iTunes library Location");

		prefsPanel.add(itllDesc, c);

		c.gridy++;

		itunesLibLocation = new JTextField();
		itunesLibLocation.setText(libSync.getSetting(Settings.ITUNES_LIBRARY));
		itunesLibLocation.setPreferredSize(new Dimension(300, 25));
		itunesLibLocation.addFocusListener(locationListener);
		prefsPanel.add(itunesLibLocation, c);

		// gridx starts at RELATIVE (-1). Adding 3 puts the Browse button in column 2, the error
		// panel goes to column 3 after ++, and the -4 below returns gridx to RELATIVE (-1) for the
		// next row.
		c.gridx += 3;
		c.gridwidth = 1;
		JButton browselib = new JButton();
		browselib.setText("Browse");
		browselib.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				// The chooser opens at the stored library path. Whether a file was chosen is
				// checked through getSelectedFile rather than through the dialog's return value.
				JFileChooser filechooser = new JFileChooser(libSync
						.getSetting(Settings.ITUNES_LIBRARY));
				filechooser
						.setFileFilter(new FileNameExtensionFilter(
								"iTunes library XML file (*.xml)", "xml"));
				filechooser.showDialog(Window.this, "Select");

				if (filechooser.getSelectedFile() != null) {
					libSync.setSetting(Settings.ITUNES_LIBRARY, filechooser
							.getSelectedFile().getAbsolutePath());

					// Reads the value back from settings so the field shows exactly what LibSync
					// stored.
					itunesLibLocation.setText(libSync.getSetting(Settings.ITUNES_LIBRARY));
					fireLibraryLocationDataChanged(itunesLibLocation.getText(),
							mobileLibLocation.getText());
				}

			}

		});
		prefsPanel.add(browselib, c);

		if (errorPanelItunes == null)
			errorPanelItunes = new JPanel();
		errorPanelItunes.setPreferredSize(new Dimension(25, 25));
		errorPanelItunes.setBackground(PREFSPANEL_BG);
		c.gridwidth = 1;
		c.gridx++;
		prefsPanel.add(errorPanelItunes, c);

		c.gridwidth = 2;
		c.gridx -= 4;
		c.gridy++;

		JSeparator itunesSeparator = new JSeparator();
		prefsPanel.add(itunesSeparator, c);

		c.gridy++;
		JLabel mllDesc = new JLabel();
		mllDesc.setText("Mobile library directory");
		prefsPanel.add(mllDesc, c);

		c.gridy++;

		mobileLibLocation = new JTextField();

		mobileLibLocation.setText(libSync.getSetting(Settings.MOBILE_LIBRARY_DIR));
		mobileLibLocation.setPreferredSize(new Dimension(300, 25));
		mobileLibLocation.addFocusListener(locationListener);
		prefsPanel.add(mobileLibLocation, c);

		c.gridx += 3;
		c.gridwidth = 1;
		JButton browsemobilib = new JButton();
		browsemobilib.setText("Browse");
		browsemobilib.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				JFileChooser filechooser = new JFileChooser(libSync
						.getSetting(Settings.MOBILE_LIBRARY_DIR));
				filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				filechooser.showDialog(Window.this, "Select");

				if (filechooser.getSelectedFile() != null) {
					libSync.setSetting(Settings.MOBILE_LIBRARY_DIR, filechooser
							.getSelectedFile().getAbsolutePath());

					mobileLibLocation.setText(libSync.getSetting(Settings.MOBILE_LIBRARY_DIR));
					fireLibraryLocationDataChanged(itunesLibLocation.getText(),
							mobileLibLocation.getText());
				}
			}

		});
		prefsPanel.add(browsemobilib, c);

		if (errorPanelMobi == null)
			errorPanelMobi = new JPanel();
		errorPanelMobi.setPreferredSize(new Dimension(25, 25));
		errorPanelMobi.setBackground(PREFSPANEL_BG);
		c.gridwidth = 1;
		c.gridx++;
		prefsPanel.add(errorPanelMobi, c);

		c.gridwidth = 2;
		c.gridx -= 4;
		c.gridy++;

		JSeparator mobileSeparator = new JSeparator();
		prefsPanel.add(mobileSeparator, c);

		c.gridy++;
		// The original Insets object is left untouched and restored afterwards, so only the
		// error-message row gets the extra padding.
		Insets savedInsets = c.insets;
		c.insets = new Insets(10, 5, 10, 5);
		if (errorLabel == null)
			errorLabel = new JLabel();
		errorLabel.setText(" ");
		prefsPanel.add(errorLabel, c);
		c.insets = savedInsets;

		c.gridy++;
		JSeparator errorSeparator = new JSeparator();
		prefsPanel.add(errorSeparator, c);

		c.gridwidth = 1;
		c.gridy++;
		JLabel syncOpt = new JLabel();
		syncOpt.setText("Sync options");
		prefsPanel.add(syncOpt, c);

		c.gridy++;
		ButtonGroup syncGroup = new ButtonGroup();
		syncAll = new JRadioButton();
		syncSelected = new JRadioButton();

		syncAll.setText("Sync entire library");
		syncSelected.setText("Sync only selected playlists:");

		// One listener serves both radio buttons. The event source decides the mode, and choosing
		// whole-library sync disables the playlist checkboxes.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				boolean wholelib = event.getSource().equals(syncAll);

				libSync.setWholeLibSync(wholelib);
				setPlaylistsEnabled(wholelib == false);
				updateProgressBarAndStatus();
			}

		};

		syncAll.addActionListener(al);
		syncSelected.addActionListener(al);

		c.gridy++;
		prefsPanel.add(syncAll, c);

		c.gridy++;
		prefsPanel.add(syncSelected, c);

		// The ButtonGroup makes the two radio buttons mutually exclusive.
		syncGroup.add(syncAll);
		syncGroup.add(syncSelected);

		syncSelected.setBackground(PREFSPANEL_BG);
		syncAll.setBackground(PREFSPANEL_BG);

		// Expects Settings.SYNC_ENTIRE_LIBRARY to be set. Only "yes" means whole-library sync.
		if (libSync.getSetting(Settings.SYNC_ENTIRE_LIBRARY).equals("yes")) {
			syncAll.setSelected(true);
			setPlaylistsEnabled(false);
		} else
			syncSelected.setSelected(true);

		// The scroll pane is built once here. loadPlaylists builds it too if it is still null.
		if (jsp == null) {
			playlistPane = new JPanel();
			jsp = new JScrollPane(playlistPane,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jsp.setPreferredSize(new Dimension(180, 130));
		}

		// gridx is RELATIVE (-1) after the earlier -= 4, so two increments give column 1. gridy is
		// not advanced, so the scroll pane shares the row of the "selected playlists" option.
		c.gridx++;
		c.gridx++;
		c.gridwidth = 2;

		prefsPanel.add(jsp, c);
		loadPlaylists();
		getContentPane().add(prefsPanel, BorderLayout.CENTER);

	}

	/**
	 * Rebuilds the playlist checkboxes from libSync.getPlaylists(). Each box is ticked only when
	 * setting SYNC_PLAYLIST_PREFIX + name equals "yes". The viewport gets a fresh panel instead of
	 * clearing the old one.
	 */
	private void loadPlaylists() {

		if (jsp == null) {
			playlistPane = new JPanel();
			jsp = new JScrollPane(playlistPane,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jsp.setPreferredSize(new Dimension(180, 130));
		}

		if (playlistPane != null)
			jsp.remove(playlistPane);

		playlistPane = new JPanel();
		jsp.setViewportView(playlistPane);

		// Removing every element of the list from itself empties it before the rebuild.
		playlists.removeAll(playlists);

		playlistPane.setLayout(new GridBagLayout());
		GridBagConstraints playlistConstraints = new GridBagConstraints();
		playlistPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		playlistConstraints.anchor = GridBagConstraints.NORTHWEST;
		playlistConstraints.fill = GridBagConstraints.VERTICAL;
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The checkbox label is used as the playlist name. Disk space is refreshed because
				// the needed space depends on which playlists are selected.
				JCheckBox chk = (JCheckBox) event.getSource();
				libSync.setPlaylistEnabled(LibSync.ITUNES_LIB, chk
						.getText(), chk.isSelected());

				updateDiskSpaceData();
			}
		};

		FocusAdapter fa = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent fe) {
				// Scrolls the focused checkbox into view, so keyboard navigation stays visible
				// inside the scroll pane.
				playlistPane.scrollRectToVisible(((JCheckBox) fe.getSource())
						.getBounds());
			}
		};

		for (String playlist : libSync.getPlaylists()) {
			JCheckBox playlistChkBox = new JCheckBox();
			// A fixed width of 160 keeps the names aligned inside the 180-wide pane. The height
			// stays at the checkbox's default.
			Dimension size = new Dimension(160,
					playlistChkBox.getPreferredSize().height);
			playlistChkBox.setPreferredSize(size);

			playlistChkBox.addActionListener(al);
			playlistChkBox.addFocusListener(fa);
			playlistChkBox.setText(playlist);
			// A playlist with no stored setting starts unchecked.
			boolean selected = ((libSync.getSetting(Settings.SYNC_PLAYLIST_PREFIX + playlist) != null) && libSync
					.getSetting(Settings.SYNC_PLAYLIST_PREFIX + playlist).equals("yes"));
			playlistChkBox.setSelected(selected);
			playlistPane.add(playlistChkBox, playlistConstraints);
			playlists.add(playlistChkBox);
			// The first box uses RELATIVE (-1), and the next ones go to rows 1, 3, 5 and so on.
			// Unused GridBag rows take no height, so the boxes stack without gaps.
			playlistConstraints.gridy += 2;
		}

		// Boxes stay disabled while whole-library sync is chosen or a sync is running.
		if (libSync.getSetting(Settings.SYNC_ENTIRE_LIBRARY).equals("yes")
				|| (libSync.getAnalysisState() == LibSync.LIBSTATE_SYNCING))
			setPlaylistsEnabled(false);

		pack();

	}

	/**
	 * Besides enabling or disabling each box, this unticks a box whose stored setting exists and
	 * is not "yes", so the display follows the settings. Boxes with no stored setting keep their
	 * current tick.
	 */
	private void setPlaylistsEnabled(boolean flag) {
		for (JCheckBox chk : playlists) {
			chk.setEnabled(flag);
			if ((libSync != null)
					&& ((libSync.getSetting(Settings.SYNC_PLAYLIST_PREFIX + chk.getText()) != null) && (libSync
							.getSetting(Settings.SYNC_PLAYLIST_PREFIX + chk.getText())
							.equals("yes") == false)))
				chk.setSelected(false);
		}
	}

	/**
	 * Stores both paths, starts reanalysis and registers the listener again. The final refresh
	 * goes through invokeLater, so it runs after events already queued on the event thread.
	 */
	private void fireLibraryLocationDataChanged(String itunesLocation,
			String mobileLocation) {
		libSync.setSetting(Settings.ITUNES_LIBRARY, itunesLocation);
		libSync.setSetting(Settings.MOBILE_LIBRARY_DIR, mobileLocation);

		updateProgressBarAndStatus();
		try {
			libSync.reanalyze();
			setupBackEnd();
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(),
					"File not found", JOptionPane.ERROR_MESSAGE);
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				updateProgressBarAndStatus();
			}
		};

		SwingUtilities.invokeLater(r);

	}

	/**
	 * The central refresh called after most state changes. The bar uses a fixed 0–100 range for
	 * libSync.getProgress(), and each analysis state sets the status text, error icons and enabled
	 * controls.
	 */
	private void updateProgressBarAndStatus() {

		if (progress == null)
			progress = new JProgressBar();
		progress.setMaximum(100);
		progress.setMinimum(0);
		progress.setValue(libSync.getProgress());

		if (statusMsg == null)
			setupBottomPanel();

		// LIBSTATE_SYNC_OK leaves the error icons as they were. There is no default branch, so any
		// other state leaves the status text unchanged.
		switch (libSync.getAnalysisState()) {
		case LibSync.LIBSTATE_NO_ITUNES_LIB_MOBILE_LIB_OK:
			statusMsg.setText("iTunes library not found");
			showErrorSign(LibSync.MOBILE_LIB, null, "");
			showErrorSign(LibSync.ITUNES_LIB, ERROR_ICON,
					"No iTunes library found - impossible to sync");
			setSyncBtnsEnabled(false);
			break;
		case LibSync.LIBSTATE_ITUNES_LIB_OK_NO_MOBILE_LIB:
			statusMsg.setText("Ready to sync");
			showErrorSign(LibSync.ITUNES_LIB, null, "");
			showErrorSign(LibSync.MOBILE_LIB, WARNING_ICON,
					"No mobile library found - creating a new one");
			setSyncBtnsEnabled(true);
			break;
		case LibSync.LIBSTATE_ANALYZING:
			statusMsg.setText("Analyzing...");
			showErrorSign(LibSync.MOBILE_LIB, null, "");
			showErrorSign(LibSync.ITUNES_LIB, null, "");
			setSyncBtnsEnabled(false);
			break;
		case LibSync.LIBSTATE_BOTH_LIBS_OK:
			statusMsg.setText("Ready to sync");
			showErrorSign(LibSync.MOBILE_LIB, null, "");
			showErrorSign(LibSync.ITUNES_LIB, null, "");
			setSyncBtnsEnabled(true);
			break;
		case LibSync.LIBSTATE_SYNC_OK:
			statusMsg.setText("Sync OK");
			setSyncBtnsEnabled(true);
			break;
		case LibSync.LIBSTATE_SYNCING:
			setSyncBtnsEnabled(false);
			// Indices 0/1 are files copied and total to copy, and 2/3 are files deleted and total
			// to delete. For example, {5, 20, 3, 10} shows "Deleting file 3 of 10", while {5, 20,
			// 10, 10} shows "Copying file 5 of 20".
			int[] amounts = libSync.getProgressAmounts();
			if (amounts[2] == amounts[3])
				statusMsg.setText("Copying file " + amounts[0] + " of "
						+ amounts[1]);
			else
				statusMsg.setText("Deleting file " + amounts[2] + " of "
						+ amounts[3]);
			break;
		case LibSync.LIBSTATE_NO_ITUNES_LIB_NO_MOBILE_LIB:
			statusMsg.setText("iTunes library not found");
			showErrorSign(LibSync.ITUNES_LIB, ERROR_ICON,
					"No iTunes library found - impossible to sync");
			showErrorSign(LibSync.MOBILE_LIB, WARNING_ICON,
					"No mobile library found - creating new");
			setSyncBtnsEnabled(false);
		}

		updateDiskSpaceData();

		pack();
	}

	/**
	 * Converts bytes to MB with two truncating integer divisions, so 1,572,864 bytes shows as 1
	 * MB. With zeroNeeded true the needed figure is forced to 0.
	 */
	private void updateDiskSpaceData(boolean zeroNeeded) {
		long spaceNeeded = libSync.getTotalNeededDiskSpace() / 1024 / 1024;
		if (zeroNeeded)
			spaceNeeded = 0;

		long spaceAvail = libSync.getFreeSpaceOnDevice() / 1024 / 1024;

		diskSpaceLabel.setText("<html>Space needed: " + spaceNeeded
				+ " MB<p>Available:" + spaceAvail + " MB</html>");
	}

	private void updateDiskSpaceData() {
		updateDiskSpaceData(false);
	}

	/**
	 * Called from the constructor and, through invokeLater, from the analysis listener. Controls
	 * change only when success is true. The playlist boxes are toggled only when whole-library
	 * sync is off, and the status refresh always runs.
	 */
	private synchronized void analysisReady(boolean ready, boolean success) {
		if (ready)
			Debug.println("Analysis ready - success: " + success);
		if (success) {
			if (ready)
				loadPlaylists();

			if (syncAll != null)
				syncAll.setEnabled(ready);
			if (syncSelected != null)
				syncSelected.setEnabled(ready);

			if (syncBtn != null)
				syncBtn.setEnabled(ready);

			if (libSync.getSetting(Settings.SYNC_ENTIRE_LIBRARY).equals("yes") == false)
				for (JCheckBox chk : playlists) {
					chk.setEnabled(ready);
				}

		}

		updateProgressBarAndStatus();
	}

	/**
	 * Enabling rebuilds the playlist list each time. Before setupPrefsPanel runs, an empty
	 * stand-alone panel makes the component loop do nothing, and setupPrefsPanel later replaces it
	 * with the real panel.
	 */
	private void setSyncBtnsEnabled(boolean flag) {
		if (flag) {
			loadPlaylists();
		}

		if (prefsPanel == null)
			prefsPanel = new JPanel();

		// During a sync every preference control is disabled. Otherwise all are re-enabled
		// before the flag is applied.
		if (libSync.getAnalysisState() == LibSync.LIBSTATE_SYNCING) {
			for (Component c : prefsPanel.getComponents())
				c.setEnabled(false);
		} else
			for (Component c : prefsPanel.getComponents())
				c.setEnabled(true);

		if (syncAll != null)
			syncAll.setEnabled(flag);
		if (syncSelected != null)
			syncSelected.setEnabled(flag);
		if (syncBtn != null)
			syncBtn.setEnabled(flag);

		// Playlist boxes are enabled only when flag is true and whole-library sync is off.
		setPlaylistsEnabled(flag ? (libSync.getSetting(Settings.SYNC_ENTIRE_LIBRARY)
				.equals("yes") == false) : false);
	}

	/**
	 * library must be LibSync.ITUNES_LIB or LibSync.MOBILE_LIB. Any other value throws. A null
	 * sign clears the indicator.
	 */
	private void showErrorSign(int library, ImageIcon sign, String tooltip) {
		// The shared error label is rewritten on every call, so the last call wins. In
		// LIBSTATE_NO_ITUNES_LIB_NO_MOBILE_LIB the mobile warning is shown last, so the label
		// reads "No mobile library found - creating new".
		setErrorPanelMsg(tooltip);

		if (library == LibSync.ITUNES_LIB) {
			if (errorPanelItunes == null)
				errorPanelItunes = new JPanel();

			if (sign != null) {
				JLabel jl = new JLabel(sign);
				jl.setToolTipText(tooltip);
				errorPanelItunes.removeAll();
				errorPanelItunes.add(jl);
			} else {
				if (errorPanelItunes.getComponentCount() > 0)
					errorPanelItunes.getComponent(0).setVisible(false);
				errorPanelItunes.removeAll();
			}
		} else if (library == LibSync.MOBILE_LIB) {
			if (errorPanelMobi == null)
				errorPanelMobi = new JPanel();
			if (sign != null) {
				JLabel jl = new JLabel(sign);
				jl.setToolTipText(tooltip);
				errorPanelMobi.removeAll();
				errorPanelMobi.add(jl);
			} else {
				if (errorPanelMobi.getComponentCount() > 0)
					errorPanelMobi.getComponent(0).setVisible(false);
				errorPanelMobi.removeAll();
			}
		} else {
			throw new IllegalArgumentException("Library ID not correct!");
		}

		// Repacks so the frame adapts to the changed indicator and error text.
		pack();

	}

	private void setErrorPanelMsg(String msg) {
		// An empty message keeps a space, so the row keeps its height.
		if (errorLabel == null)
			errorLabel = new JLabel();
		errorLabel.setText(msg.length() == 0 ? " " : msg);
	}

	/**
	 * Panel that paints its background image stretched to its current size. It does not call
	 * super.paintComponent, so only the image forms the background, and its children are painted
	 * afterwards as usual.
	 */
	private class ImageJPanel extends JPanel {

		private static final long serialVersionUID = 5897025565559999935L;

		private Image bgImage;

		public void setBgImage(Image image) {
			bgImage = image;
		}

		@Override
		public void paintComponent(Graphics g) {
			int height = getSize().height;
			int width = getSize().width;

			// A null observer is acceptable here because ImageIcon has already finished loading
			// the image before it is stored.
			g.drawImage(bgImage, 0, 0, width, height, null);
		}
	}

	/**
	 * Creates the window on the event dispatch thread, as Swing requires.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				new Window();
			}
		});
	}
}
