/*
 * Runs BioR in MicroEmulator's headless launcher and drives it the way key presses would, by
 * calling its commandAction and itemStateChanged directly. Screen changes are queued on the
 * display, so every check first waits in shown() before it reads the current screen. The results
 * screen is compared against double-precision sine and cosine. Saved state is read back from the
 * record stores "c" and "settings". restart() launches the MIDlet again inside the same emulator,
 * which shows what survives an exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The jobs of the MIDlet, each started in MicroEmulator as its Headless launcher starts it,
 * with record stores in memory, fresh for each test.
 */
public class BioRTest {
	/**
	 * The launcher reads the MIDlet's properties from the built manifest, so the tests need the
	 * compiled classes under target/classes; the About test reads its version from this same file.
	 */
	private static final String MANIFEST = "target/classes/META-INF/MANIFEST.MF";
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 86400000L;
	/** noon, so that the whole days between two dates don't hang on the time zone */
	private static final long BIRTH = 10000 * DAY + DAY / 2;

	private BioR midlet;

	@Before
	public void start() {
		// "--appclassloader system" loads BioR from the test classpath rather than from a separate
		// jar.
		Headless.main(new String[]{"--appclassloader", "system", "BioR", "--propertiesjad", MANIFEST});
		// Both start() and restart() set this field, so it always refers to the running instance.
		midlet = (BioR) MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the MIDlet as the phone does, so that the next test's emulator doesn't close it. */
	@After
	public void stop() {
		MIDletBridge.notifyDestroyed();
	}

	/** Starts the MIDlet again in the same emulator, with the same record stores. */
	private void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (BioR) MIDletBridge.getCurrentMIDlet();
	}

	/** What the display shows once the events queued so far have run. */
	private Displayable shown() throws InterruptedException {
		// callSerially runs the Runnable only after the events already queued, so the latch
		// opening means those events have been handled; await has no timeout and blocks for as
		// long as the event thread never runs it.
		final CountDownLatch done = new CountDownLatch(1);
		midlet.getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await();
		return midlet.getDisplay().getCurrent();
	}

	private void chooseFromMenu(int index) {
		// Menu indices follow the order checked in startShowsTheMenuAndCountsTheLaunch: 0
		// Biorhythm, 1 Help, 2 About, 3 Register.
		midlet.get_menuList().setSelectedIndex(index, true);
		midlet.commandAction(midlet.get_okCommand1(), midlet.get_menuList());
	}

	/** Presses the key that dismisses the alert shown. */
	private void dismiss(Alert alert) throws Exception {
		// The Alert's command listener is reached by reflection because the test can't call the
		// getter directly; invoking it with DISMISS_COMMAND acts like the dismiss key.
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
	}

	private Image[] cycleIcons() throws Exception {
		// Field.get returns BioR's own array, so replacing its entries changes the images BioR
		// puts on the results screen; it holds three icons per cycle: flat, falling, rising.
		Field icons = BioR.class.getDeclaredField("cycleIcons");
		icons.setAccessible(true);
		return (Image[]) icons.get(midlet);
	}

	private void calculate(long days) throws Exception {
		// ImageItem copies a mutable image, so the icons are made immutable to be told apart
		Image[] icons = cycleIcons();
		for(int i = 0; i < icons.length; i++){
			// Each entry is replaced in place, so BioR picks up the immutable image and assertSame
			// can match it against what the ImageItem shows.
			icons[i] = Image.createImage(icons[i]);
		}
		chooseFromMenu(0);
		assertSame(midlet.get_inputForm(), shown());
		midlet.get_birthDate().setDate(new Date(BIRTH));
		// The date to work out is set to exactly days whole days after BIRTH, at the same noon
		// hour.
		midlet.get_todayDate().setDate(new Date(BIRTH + days * DAY));
		midlet.commandAction(midlet.get_calculateCommand(), midlet.get_inputForm());
	}

	/** Record 1 of the store, as the program reads it. */
	private static DataInputStream stored(String name) throws Exception {
		// Passing false means the store must already exist, otherwise openRecordStore throws; only
		// record 1 is ever read.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}

	/**
	 * Checks the results screen for the whole days since birth: each gauge at 100 plus the
	 * rounded sine, each trend icon rising, falling or flat by the cosine.
	 */
	private void assertCycles(long days) throws Exception {
		assertSame(midlet.get_simplyBiorhythmForm(), shown());
		// Both the results screen's date and the input form's date must have moved to the day
		// under test.
		assertEquals(BIRTH + days * DAY, midlet.get_calculatedDate().getDate().getTime());
		assertEquals(BIRTH + days * DAY, midlet.get_todayDate().getDate().getTime());
		Image[] icons = cycleIcons();
		int[] lengths = {23, 28, 33};
		int[] gauges = {midlet.get_physicalGauge().getValue(), midlet.get_emotionalGauge().getValue(), midlet.get_mentalGauge().getValue()};
		Image[] shownIcons = {midlet.get_physicalImageItem().getImage(), midlet.get_emotionalImageItem().getImage(), midlet.get_mentalImageItem().getImage()};
		for(int i = 0; i < 3; i++){
			// Only the position within the cycle matters. For day 7 of 23 the angle is about 1.912
			// rad and its sine is about 0.942, so the gauge must read 194. Its cosine is about
			// -0.335, which rounds to -33 and picks icon index 1.
			double angle = 2 * Math.PI * (days % lengths[i]) / lengths[i];
			assertEquals(100 + Math.round(100 * Math.sin(angle)), gauges[i]);
			long trend = Math.round(100 * Math.cos(angle));
			// Index 3*i picks the cycle's three icons. A rounded cosine of 10 or more adds 2, one
			// of -10 or less adds 1, and anything in between adds 0.
			assertSame(icons[3 * i + (trend >= 10 ? 2 : trend <= -10 ? 1 : 0)], shownIcons[i]);
		}
	}

	@Test
	public void startShowsTheMenuAndCountsTheLaunch() throws Exception {
		List menu = (List) shown();
		assertSame(midlet.get_menuList(), menu);
		assertEquals(4, menu.size());
		String[] entries = {"Biorhythm", "Help", "About", "Register"};
		for(int i = 0; i < entries.length; i++){
			assertEquals(entries[i], menu.getString(i));
		}
		// The first launch stores a launch count of 1 as the first byte of store "c".
		assertEquals(1, stored("c").readByte());
	}

	@Test
	public void calculateShowsTheCyclesAndBackReturns() throws Exception {
		// day 7: physical falling, emotional flat, mental rising
		calculate(7);
		assertCycles(7);
		// Back from the results returns to the input form, and back from there returns to the
		// menu.
		midlet.commandAction(midlet.get_backCommand2(), midlet.get_simplyBiorhythmForm());
		assertSame(midlet.get_inputForm(), shown());
		midlet.commandAction(midlet.get_backCommand3(), midlet.get_inputForm());
		assertSame(midlet.get_menuList(), shown());
	}

	@Test
	public void earlierAndLaterMoveOneDay() throws Exception {
		calculate(7);
		// Earlier moves from day 7 to 6, then two Laters move on to day 8, and each step updates
		// the screen.
		midlet.commandAction(midlet.get_earlierCommand(), midlet.get_simplyBiorhythmForm());
		assertCycles(6);
		midlet.commandAction(midlet.get_laterCommand(), midlet.get_simplyBiorhythmForm());
		midlet.commandAction(midlet.get_laterCommand(), midlet.get_simplyBiorhythmForm());
		assertCycles(8);
	}

	@Test
	public void editingTheDateOnTheResultsWorksTheCyclesOut() throws Exception {
		calculate(7);
		midlet.get_calculatedDate().setDate(new Date(BIRTH + 40 * DAY));
		// In MIDP, setting a date from code does not notify the item state listener, so the
		// notification is made by hand.
		midlet.itemStateChanged(midlet.get_calculatedDate());
		assertCycles(40);
	}

	@Test
	public void helpShowsTheTextAndBackReturns() throws Exception {
		chooseFromMenu(1);
		assertSame(midlet.get_helpForm(), shown());
		assertTrue(midlet.get_helpStringItem().getText().startsWith("Enter your date of birth"));
		midlet.commandAction(midlet.get_okCommand4(), midlet.get_helpForm());
		assertSame(midlet.get_menuList(), shown());
	}

	@Test
	public void aboutShowsVersionAndRegistrationAndBackReturns() throws Exception {
		chooseFromMenu(2);
		assertSame(midlet.get_aboutForm(), shown());
		String version = new Manifest(new FileInputStream(MANIFEST)).getMainAttributes().getValue("MIDlet-Version");
		// The version is taken from the manifest, so the test needs no change when the version
		// changes.
		assertEquals("\nVersion " + version + " Build 1", midlet.get_stringItem1().getText());
		assertEquals("Registered for", midlet.get_registeredForItem().getLabel());
		assertEquals("TESTVERSION", midlet.get_registeredForItem().getText());
		assertTrue(midlet.get_stringItem3().getText().startsWith("Copyright \u00A9 2006 Alex Sample. All rights reserved."));
		midlet.commandAction(midlet.get_okCommand2(), midlet.get_aboutForm());
		assertSame(midlet.get_menuList(), shown());
	}

	@Test
	public void registerRejectsAWrongCodeAndAShortEmail() throws Exception {
		chooseFromMenu(3);
		assertSame(midlet.get_regForm(), shown());
		// Each pair is an email and a code. The first code is not a number and the second email is
		// short; both must show the failure alert, and dismissing it must return to the form.
		String[][] tries = {{"user@example.org", "not a number"}, {"a@b", "0"}};
		for(int i = 0; i < tries.length; i++){
			midlet.get_regEmailField().setString(tries[i][0]);
			midlet.get_regCodeField().setString(tries[i][1]);
			midlet.commandAction(midlet.get_okCommand3(), midlet.get_regForm());
			assertSame(midlet.get_regFailed(), shown());
			dismiss(midlet.get_regFailed());
			assertSame(midlet.get_regForm(), shown());
		}
		// The menu still has its four entries after the failed attempts.
		assertEquals(4, midlet.get_menuList().size());
		midlet.commandAction(midlet.get_backCommand4(), midlet.get_regForm());
		assertSame(midlet.get_menuList(), shown());
	}

	@Test
	public void calculateAfterTheTrialShowsTheExpiredAlert() throws Exception {
		// Exiting first lets the MIDlet write its own launch count. That count is then overwritten
		// with 6, and the restarted MIDlet reads it, which must make calculate show the expired
		// alert.
		midlet.commandAction(midlet.get_exitCommand2(), midlet.get_menuList());
		RecordStore store = RecordStore.openRecordStore("c", true);
		store.setRecord(1, new byte[]{6}, 0, 1);
		store.closeRecordStore();
		restart();
		calculate(7);
		assertSame(midlet.get_trailExpired(), shown());
		assertEquals("Trial expired", midlet.get_trailExpired().getTitle());
	}

	@Test
	public void exitSavesTheBirthDateAndTheLaunchCount() throws Exception {
		// first with the input form never built, then with a birth date entered
		midlet.commandAction(midlet.get_exitCommand2(), midlet.get_menuList());
		// Even with the input form never built, exiting writes a birth date to "settings", and the
		// restarted MIDlet shows that same date.
		assertEquals(1, stored("c").readByte());
		long saved = stored("settings").readLong();
		restart();
		chooseFromMenu(0);
		assertEquals(saved, midlet.get_birthDate().getDate().getTime());
		midlet.get_birthDate().setDate(new Date(BIRTH));
		midlet.commandAction(midlet.get_exitCommand2(), midlet.get_menuList());
		// The second launch raised the stored count to 2.
		assertEquals(2, stored("c").readByte());
		restart();
		// After the next restart, the birth date entered before exiting is shown again.
		assertEquals(BIRTH, midlet.get_birthDate().getDate().getTime());
	}
}
