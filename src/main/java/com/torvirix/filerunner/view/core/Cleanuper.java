/*
 * A singleton window listener that tracks whether the application window has focus and
 * periodically releases memory held in library caches. cleanUp first runs after 2 minutes and then
 * every 23; clearDFAs first runs after 3 minutes and then every 15. Both tasks share one scheduler
 * thread, so they never run at the same time. Both reach private static fields by reflection and
 * read the focus flags set by the window callbacks, so each stays idle after running while the
 * window is unfocused, until the window is activated or focused again.
 */
package com.torvirix.filerunner.view.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.torvirix.filerunner.core.JavaUtils;
import com.siggemannen.sql.antler.TSqlParser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

@Singleton
public class Cleanuper extends WindowAdapter implements IWindowState {

	private boolean hasFocus = true;
	/**
	 * hadFocusSinceLast1 gates cleanUp and hadFocusSinceLast2 gates clearDFAs. Activation or a
	 * focus gain sets both, and each task clears its own after running while the window is
	 * unfocused.
	 */
	private boolean hadFocusSinceLast1 = true;
	private boolean hadFocusSinceLast2 = true;
	private int misfiresOfGc = 0;
	private int misfiresOfDFAs = 0;
	int javaVersion;
	private final static Logger LOGGER = LoggerFactory.getLogger(Cleanuper.class);

	@Inject
	public Cleanuper() {

		ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
		exec.scheduleWithFixedDelay(this::cleanUp, 2, 23, TimeUnit.MINUTES);
		exec.scheduleWithFixedDelay(this::clearDFAs, 3, 15, TimeUnit.MINUTES);
		javaVersion = JavaUtils.getJavaVersion();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
		setHasFocus(false);
	}

	@Override
	public void windowActivated(WindowEvent e) {
		setHasFocus(true);
		// Re-arms both tasks so each may run again after the window next loses focus.
		hadFocusSinceLast2 = hadFocusSinceLast1 = true;
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		setHasFocus(true);
		hadFocusSinceLast2 = hadFocusSinceLast1 = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		setHasFocus(false);
	}

	private void cleanUp() {
		if (!hadFocusSinceLast1) {
			return;
		}

		// On Java 8 and older, the static charsBuffer array in SwingUtilities2 is swapped for a
		// 10,000-char array once it exceeds one million chars; any failure, including a missing
		// field, is ignored.
		if (javaVersion <= 8) {
			try {
				final Field f = SwingUtilities2.class.getDeclaredField("charsBuffer");
				f.setAccessible(true);
				char[] array = (char[]) f.get(null);
				if (array.length > 1000000) {
					f.set(null, new char[10000]);
				}
			} catch (Exception e) {
			}
		}
		try {
			// Empties the SQL Server driver's static parsed-statement cache on every run, whether
			// or not the window has focus.
			final Field f = SQLServerConnection.class.getDeclaredField("parsedSQLCache");
			f.setAccessible(true);
			Map parsedCache = (Map) f.get(null);
			parsedCache.clear();
		} catch (Exception e) {
			LOGGER.error("Error while clearing parse cache", e);
		}
		// Full garbage collection happens only while unfocused, after which cleanUp waits for the
		// next activation.
		if (!isHasFocus()) {
			System.gc();
			hadFocusSinceLast1 = false;
		}

	}

	private void clearDFAs() {

		// Runs only while the window is unfocused, and at most once per focus loss.
		if (isHasFocus() || !hadFocusSinceLast2) {
			return;
		}

		misfiresOfDFAs = 0;
		hadFocusSinceLast2 = false;
		try {
			// A parser built with no input is used only to reach its interpreter and call
			// clearDFA.
			new TSqlParser(null).getInterpreter().clearDFA();
		} catch (Exception e) {
			LOGGER.error("Exception while cleaning DFAs", e);
		}
		try {
			final Field f = TSqlParser.class.getDeclaredField("_serializedATN");
			f.setAccessible(true);
			final String _serializedATN = (String) f.get(null);
			// The grammar's serialized ATN is deserialized again to get each decision state, and
			// every slot of the static decision array receives a fresh, empty DFA.
			ATN _ATN = new ATNDeserializer().deserialize(_serializedATN.toCharArray());

			final Field decisionField = TSqlParser.class.getDeclaredField("_decisionToDFA");
			decisionField.setAccessible(true);
			DFA[] dfas = (DFA[]) decisionField.get(null);
			for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
				dfas[i] = new DFA(_ATN.getDecisionState(i), i);
			}

			final Field cacheField = TSqlParser.class.getDeclaredField("_sharedContextCache");
			cacheField.setAccessible(true);
			PredictionContextCache cache = (PredictionContextCache) cacheField.get(null);

			if (cache != null) {
				// Clears the map inside the shared prediction context cache, a private field of
				// the ANTLR runtime class.
				final Field cacheMapField = PredictionContextCache.class.getDeclaredField("cache");
				cacheMapField.setAccessible(true);
				final Map cacheMap = (Map) cacheMapField.get(cache);
				if (cacheMap != null) {
					cacheMap.clear();
				}
			}

			System.gc();

		} catch (Exception e) {
			LOGGER.error("Exception while cleaning internal fields", e);
		}

	}

	@Override
	public boolean isHasFocus() {
		return hasFocus;
	}

	private void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
	}

}
