import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs FighterMIDlet in MicroEmulator's Headless host and presses the phone's keys. */
class Phone {
	/**
	 * Key codes as the game receives them; the soft keys come as -6 and -7.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	// fighterStats fields
	static final int X = 0, MOVE = 2, SUPER = 7, ATTACK_TIME = 13, HEALTH = 11, POWER = 12, RESULT = 24, WINS = 25;
	// screenState values
	static final int LOGO = 1, SPLASH = 2, MENU = 3, HELP = 4, ABOUT = 5, CHARACTERS = 6, FIGHT = 9, PAUSE_MENU = 10, PAUSED = 11, GAME_PASS = 12;

	/** The screens shown from the latest launch up to the main menu. */
	static final List<Integer> launchScreens = new ArrayList<>();
	/** What the game printed: it reports its own failures on System.out. */
	static final StringBuffer printed = new StringBuffer();
	static FighterMIDlet midlet;
	static FightCanvas game;

	static {
		// Output still reaches the console and is recorded; each byte is stored as one char.
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				printed.append((char) b);
			}
		}, true));
	}

	/** The game at its main menu; the MIDlet is started anew when it has ended. */
	static FightCanvas menu() {
		// The game is launched anew only when there is no MIDlet yet or the current one is not
		// ours, as after Exit.
		if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
			Headless.main(new String[] {"--usesystemclassloader", "FighterMIDlet"});
			midlet = FighterMIDlet.instance;
			game = midlet.screen;
			launchScreens.clear();
			// Screens are recorded only when they change, for up to 15 s.
			long end = System.currentTimeMillis() + 15000;
			while (game.screenState != MENU && System.currentTimeMillis() < end) {
				if (launchScreens.isEmpty() || launchScreens.get(launchScreens.size() - 1) != game.screenState)
					launchScreens.add((int) game.screenState);
				sleep(5);
			}
			// The last screen is added even on timeout, so a launch that fails to reach the menu
			// shows in the list.
			launchScreens.add((int) game.screenState);
		}
		if (game.screenState == PAUSED)
			press(RIGHT_SOFT);
		if (game.screenState == FIGHT)
			press(LEFT_SOFT);
		if (game.screenState == PAUSE_MENU) {
			// Item 1 of the pause menu leads back to the main menu.
			while (game.menuCursor != 1)
				press(DOWN);
			press(SELECT);
		} else if (game.screenState != MENU) {
			press(RIGHT_SOFT);
		}
		// Keys pressed during a transition are not waited on as menu moves.
		waitFor("main menu", () -> game.screenState == MENU && !game.transitioning);
		while (game.menuCursor != 0)
			press(UP);
		return game;
	}

	/** From the main menu, the fight of menu item 0 (Start), 1 (Train) or 2 (Show), once "Ready" is over. */
	static FightCanvas fight(int item) {
		characters(item);
		press(SELECT);
		return fighting();
	}

	/** From the main menu, the character screen of menu item 0 (Start), 1 (Train) or 2 (Show). */
	static void characters(int item) {
		for (int i = 0; i < item; i++)
			press(DOWN);
		press(SELECT);
		waitFor("character screen", () -> game.screenState == CHARACTERS && !game.transitioning);
	}

	static FightCanvas fighting() {
		waitFor("a round under way", () -> game.screenState == FIGHT && game.phase == 1 && game.roundTimer > 0);
		return game;
	}

	/** Holds a key down for the given number of the game's frames. */
	static void hold(int key, int frames) {
		game.keyPressed(key);
		for (int i = 0; i < frames; i++) {
			// frameStart changes once a frame, so each wait spans one frame.
			long frame = game.frameStart;
			waitFor("a frame", () -> game.frameStart != frame);
		}
		// A short wait before the release, so the game sees the key still down.
		sleep(20);
		game.keyReleased(key);
	}

	static void press(int key) {
		hold(key, 1);
		sleep(30);
	}

	/** Ends the round under way by the game's rules, then waits for what follows it. */
	static void endRound(Runnable how) {
		how.run();
		waitFor("the round's end", () -> game.phase == 2);
		waitFor("what follows the round", () -> game.phase != 2 || game.screenState != FIGHT);
	}

	/** The round's clock runs out with the fighters at these healths. */
	static void clockOut(int playerHealth, int cpuHealth) {
		endRound(() -> {
			player()[HEALTH] = playerHealth;
			cpu()[HEALTH] = cpuHealth;
			// Moving the round's start back 100 s makes the clock read as run out.
			game.roundStartTime -= 100000;
		});
	}

	static int[] player() {
		return game.fighterStats[game.playerIndex];
	}

	static int[] cpu() {
		return game.fighterStats[game.cpuIndex];
	}

	static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; screen " + game.screenState);
			sleep(2);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void assertPlayedCleanly() {
		// (?s) lets the dot match line breaks, so the whole output is searched.
		assertFalse(printed.toString(), printed.toString().matches("(?s).*(error|createImage).*"));
	}
}
