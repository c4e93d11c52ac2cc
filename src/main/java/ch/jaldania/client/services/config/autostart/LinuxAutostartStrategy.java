/*
 * Enables and disables autostart of the daemon as a systemd user service under the home directory.
 * add writes the unit file from a bundled template with the quoted launch command put in its
 * placeholder. It then links the unit into graphical-session.target.wants and drops any link under
 * default.target.wants. remove deletes both links and then the unit file, logging rather than
 * throwing on failure.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxAutostartStrategy implements AutostartStrategy {

	final static String UNIT_FILE = "jaldania.service";

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final JaldaNiaPaths jaldaNiaPaths;

	public LinuxAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
		this.jaldaNiaPaths = jaldaNiaPaths;
	}

	@Override
	public void add() throws FailedToAddAutostart {
		Path unitPath = getUnitPath();
		Path wantsLinkPath = getWantsLinkPath();

		try {
			// Creating the wants directory also creates the unit directory above it, which the
			// unit file write below needs.
			Files.createDirectories(wantsLinkPath.getParent());
		} catch (IOException e) {
			throw new FailedToAddAutostart("Directory " + wantsLinkPath.getParent() + " could not be created", e);
		}

		String unit = getUnitTemplate();
		// String.replace swaps every occurrence of the placeholder, not just the first.
		unit = unit.replace("REPLACED_BY_PROGRAM_ARGUMENT", quoteForExecStart(getLaunchCommand()));

		try {
			Files.writeString(unitPath, unit);
			Files.setPosixFilePermissions(unitPath, PosixFilePermissions.fromString("rw-r--r--"));
			// The old link is removed so the unit is not enabled under two targets. The current
			// link is deleted first because createSymbolicLink fails when the path already exists,
			// which lets add run again.
			Files.deleteIfExists(getLegacyWantsLinkPath());
			Files.deleteIfExists(wantsLinkPath);
			Files.createSymbolicLink(wantsLinkPath, unitPath);
		} catch (IOException e) {
			throw new FailedToAddAutostart("Could not write unit-file to " + unitPath, e);
		}

		logger.info("Activated autostart: " + wantsLinkPath);
	}

	@VisibleForTesting
	Path getUserUnitDirectory() {
		// Resolved from the user.home system property, so /home/u gives
		// /home/u/.config/systemd/user.
		return Paths.get(System.getProperty("user.home"), ".config/systemd/user/");
	}

	Path getUnitPath() {
		return getUserUnitDirectory().resolve(UNIT_FILE);
	}

	Path getWantsLinkPath() {
		return getUserUnitDirectory().resolve("graphical-session.target.wants").resolve(UNIT_FILE);
	}

	Path getLegacyWantsLinkPath() {
		return getUserUnitDirectory().resolve("default.target.wants").resolve(UNIT_FILE);
	}

	private static String quoteForExecStart(String executable) {
		// Backslash is escaped first, so the backslashes added for quotes are not doubled again. %
		// is doubled so systemd leaves it literal; $ is literal in the executable already. For
		// example, /opt/a b/x%1 becomes "/opt/a b/x%%1".
		String escaped = executable.replace("\\", "\\\\").replace("\"", "\\\"").replace("%", "%%");

		return "\"" + escaped + "\"";
	}

	private String getLaunchCommand() throws FailedToAddAutostart {
		List<String> launchCommand = Launcher.getLinuxInstance(jaldaNiaPaths, LoggerFactory::getLogger).getLaunchCommand(Program.daemon, true);
		// Exactly one element is required because the whole command is quoted as a single
		// executable. A command with separate arguments cannot be written that way and is
		// rejected.
		if (launchCommand.size() != 1) {
			throw new FailedToAddAutostart("Could not calculate launch command: " + launchCommand);
		}
		return launchCommand.getFirst();
	}

	private String getUnitTemplate() {
		try (InputStream is = Objects.requireNonNull(LinuxAutostartStrategy.class.getResourceAsStream(UNIT_FILE))) {
			// The \A delimiter matches only at the start of input, so the first token is the whole
			// resource and an empty resource yields an empty template. A missing resource fails
			// with a NullPointerException from requireNonNull, outside the catch.
			Scanner s = new Scanner(is).useDelimiter("\\A");
			return s.hasNext() ? s.next() : "";
		} catch (IOException e) {
			throw new IllegalStateException("Could not load internal resource: " + UNIT_FILE);
		}
	}

	@Override
	public void remove() {
		try {
			// Links go before the unit file so no link is left pointing at a deleted unit. An
			// IOException stops the remaining deletes.
			Files.deleteIfExists(getWantsLinkPath());
			Files.deleteIfExists(getLegacyWantsLinkPath());
			Files.deleteIfExists(getUnitPath());
		} catch (IOException e) {
			logger.warn("Could not disable autologin (" + getUnitPath() + ")", e);
		}
	}

	@Override
	public boolean isImplementedOnPlatform() {
		return true;
	}

	@Override
	public String toString() {
		return "LinuxAutostartStrategy{" +
				"jaldaNiaPaths=" + jaldaNiaPaths +
				'}';
	}
}
