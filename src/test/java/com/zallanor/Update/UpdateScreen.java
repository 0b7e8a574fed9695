/*
 * Helpers shared by the update tests. They copy a tree of stub files, run the main looper in real
 * time until a condition holds, and test the latest alert dialog's title.
 */
package com.zallanor.Update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the update screen's tests share: a card, server content, and running the looper. */
public final class UpdateScreen {
	private UpdateScreen() {
	}

	/** Copies folder from into to, over what is there. */
	public static void copy(File from, File to) throws IOException {
		try (Stream<Path> files = Files.walk(from.toPath())) {
			// Files.walk gives the root first and parents before their children, so every
			// directory is created before any file inside it is copied.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Runs the main looper as real time passes until the condition holds (at most 20 s). */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s limit. Sleeping lets work on other threads go on,
		// while idleFor moves the looper's clock and runs what is due.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// If the condition still fails after the last round, this assertion fails the test.
		assertTrue(condition.getAsBoolean());
	}

	/** Whether the latest dialog is showing with this title. */
	static boolean dialogTitled(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing title into the text null, so a dialog without a title
		// does not match.
		return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
	}
}
