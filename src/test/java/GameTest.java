/*
 * Plays the running game end to end through the Phone helpers, which press keys on the live canvas
 * and wait on its screen, phase and stat fields. Each test starts at the main menu with the
 * captured output cleared. Each ends by asserting that nothing printed looks like an error, so a
 * test that provokes one must clear the output itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** One test a job of the game, played through FighterMIDlet as MicroEmulator runs it. */
public class GameTest extends Phone {
	@Before
	public void toMenu() {
		printed.setLength(0);
		menu();
	}

	@After
	public void noErrorReported() {
		assertPlayedCleanly();
	}

	@Test
	public void startShowsTheLogoThenTheSplashThenTheMainMenu() {
		// launchScreens is refilled only when menu() launches the MIDlet, so it may hold the
		// screens of a launch made for an earlier test.
		assertEquals(Arrays.asList(LOGO, SPLASH, MENU), launchScreens);
	}

	@Test
	public void mainMenuMovesWrapAndSetDifficultyAndSound() {
		// Eight DOWN presses walk the cursor through items 1 to 7 and wrap it back to 0.
		for (int item = 1; item <= 8; item++) {
			press(DOWN);
			assertEquals(item % 8, game.menuCursor);
		}
		press(UP);
		assertEquals(7, game.menuCursor);
		press(UP);
		// From item 7, three more UP presses reach item 4. There RIGHT cycles the difficulty 1, 2,
		// 0, and LEFT goes from 0 back to 2.
		press(UP);
		press(UP);
		assertEquals(1, game.difficulty);
		press(RIGHT);
		assertEquals(2, game.difficulty);
		press(RIGHT);
		assertEquals(0, game.difficulty);
		press(LEFT);
		assertEquals(2, game.difficulty);
		press(LEFT);
		// LEFT puts the difficulty back to 1. Then, on item 5, RIGHT turns the sound off and LEFT
		// turns it on.
		press(DOWN);
		press(RIGHT);
		assertTrue(game.soundOff);
		press(LEFT);
		assertFalse(game.soundOff);
	}

	@Test
	public void storyLeadsThroughFiveStagesToGamePassAndTwoLostRoundsEndIt() {
		characters(0);
		// The fighter cursor wraps from 0 to 5 and back, and the last RIGHT picks fighter 1.
		press(LEFT);
		assertEquals(5, game.playerIndex);
		press(RIGHT);
		assertEquals(0, game.playerIndex);
		press(RIGHT);
		press(SELECT);
		List<Integer> shown = new ArrayList<>();
		while (game.screenState != FIGHT) {
			// Each screen is recorded once as it changes, so the list shows the stage title (8)
			// and then the versus screen (7).
			if (shown.isEmpty() || shown.get(shown.size() - 1) != game.screenState)
				shown.add((int) game.screenState);
			sleep(2);
		}
		assertEquals("stage title, versus", Arrays.asList(8, 7), shown);
		fighting();
		assertEquals(1, game.playerIndex);
		List<Integer> opponents = new ArrayList<>(Arrays.asList((int) game.playerIndex, (int) game.cpuIndex));
		waitFor("the CPU to act", () -> acts(cpu()));
		// Round one is won by knock-out and round two lost on the clock, so stage 0 goes to a
		// deciding third round.
		endRound(() -> cpu()[HEALTH] = 0);
		assertEquals(1, player()[WINS]);
		fighting();
		clockOut(40, 60);
		assertEquals(1, cpu()[WINS]);
		// Stage 0 needs only its deciding round, and each later stage takes two clock wins.
		// stageIndex and the new cpuIndex are read as each later stage begins.
		for (int stage = 0; stage < 5; stage++) {
			if (stage > 0) {
				fighting();
				assertEquals(stage, game.stageIndex);
				opponents.add((int) game.cpuIndex);
				clockOut(60, 40);
			}
			fighting();
			clockOut(60, 40);
		}
		// The player and the five opponents make six different fighters.
		assertEquals(6, new HashSet<>(opponents).size());
		waitFor("Game Pass", () -> game.screenState == GAME_PASS);
		press(SELECT);
		waitFor("the title", () -> game.screenState == MENU);

		// A new story fight lost twice in a row ends at the main menu.
		fight(0);
		endRound(() -> player()[HEALTH] = 0);
		fighting();
		clockOut(40, 60);
		waitFor("the title", () -> game.screenState == MENU);
	}

	@Test
	public void trainCpuDoesNotAct() {
		fight(1);
		int x = cpu()[X];
		// 100 checks 20 ms apart cover about two seconds, in which the Train CPU neither starts a
		// move nor changes X.
		for (int i = 0; i < 100; i++) {
			assertEquals(0, cpu()[MOVE]);
			sleep(20);
		}
		assertEquals(x, cpu()[X]);
	}

	@Test
	public void showBothFightersActByThemselves() {
		fight(2);
		waitFor("the player's fighter to act", () -> acts(player()));
		waitFor("the CPU to act", () -> acts(cpu()));
	}

	/** A walk, jump, attack or defence, which only keys or the CPU's mind start. */
	private static boolean acts(int[] fighter) {
		return fighter[MOVE] >= 1 && fighter[MOVE] <= 9;
	}

	@Test
	public void fightMovesAndHits() {
		fight(1);
		int x = player()[X];
		hold('5', 4);
		assertTrue("5 walks forward", player()[X] > x);
		x = player()[X];
		hold('4', 4);
		assertTrue("4 walks back", player()[X] < x);
		cpu()[MOVE] = 7;
		cpu()[3] = 0;
		// Each key or pair gives one move: 4 gives 9, 1 gives 3, 3 gives 4, 6 gives 5, 9 3 gives
		// 6, and 9 6 gives 7.
		expectMove(9, '4');
		expectMove(3, '1');
		expectMove(4, '3');
		expectMove(5, '6');
		expectMove(6, '9', '3');
		expectMove(7, '9', '6');
		// Walks in and kicks, at most 20 times, until the CPU's health falls below 100.
		for (int tries = 0; tries < 20 && cpu()[HEALTH] == 100; tries++) {
			hold('5', 3);
			expectMove(5, '6');
		}
		assertTrue("a hit takes health", cpu()[HEALTH] < 100);
		assertTrue("and fills the meters", player()[POWER] > 0 && cpu()[POWER] > 0);
	}

	@Test
	public void anErrorInAFightResetsTheGameAndItPlaysOn() {
		fight(1);
		// Nulling the CPU's stats makes the fight fail. The game prints the error and returns to
		// the menu, and the output is then cleared so the check after the test passes.
		game.fighterStats[game.cpuIndex] = null;
		waitFor("the title after the error", () -> game.screenState == MENU);
		assertTrue(printed.toString().contains("The error is run()"));
		printed.setLength(0);
	}

	private void expectMove(int move, char... keys) {
		// Each sequence starts from a standing fighter, and each key is held for one frame.
		waitFor("the fighter to stand", () -> player()[MOVE] == 0);
		for (char key : keys)
			hold(key, 1);
		assertEquals("keys " + new String(keys), move, player()[MOVE]);
	}

	@Test
	public void pauseHoldsTheFightAndItsClock() {
		fight(0);
		press(RIGHT_SOFT);
		assertEquals(PAUSED, game.screenState);
		// 2.5 seconds of pause may cost roundTimer at most one tick, for the moments around the
		// two presses.
		int clock = game.roundTimer;
		sleep(2500);
		press(RIGHT_SOFT);
		assertEquals(FIGHT, game.screenState);
		assertTrue("the clock stands still while paused", game.roundTimer >= clock - 1);
		// LEFT_SOFT opens the pause menu, whose item 0 resumes the fight; pauseApp from the
		// platform pauses the fight as well.
		press(LEFT_SOFT);
		assertEquals(PAUSE_MENU, game.screenState);
		press(DOWN);
		assertEquals(1, game.menuCursor);
		press(UP);
		press(SELECT);
		assertEquals("Resume", FIGHT, game.screenState);
		midlet.pauseApp();
		assertEquals(PAUSED, game.screenState);
	}

	@Test
	public void helpTurnsEightPagesAndBackReturns() {
		// Item 3 opens help, where eight DOWN presses wrap the page back to 0 and UP then goes to
		// page 7.
		for (int i = 0; i < 3; i++)
			press(DOWN);
		press(SELECT);
		assertEquals(HELP, game.screenState);
		for (int page = 1; page <= 8; page++) {
			press(DOWN);
			assertEquals(page % 8, game.movePage);
		}
		press(UP);
		assertEquals(7, game.movePage);
		press(RIGHT_SOFT);
		waitFor("the title", () -> game.screenState == MENU);
	}

	@Test
	public void aboutShowsAndBackReturns() {
		press(UP);
		press(UP);
		press(SELECT);
		assertEquals(ABOUT, game.screenState);
		press(RIGHT_SOFT);
		waitFor("the title", () -> game.screenState == MENU);
	}

	@Test
	public void exitEndsTheMidletFromMainMenuPauseMenuAndGamePass() {
		// UP from item 0 wraps to item 7, Exit; in the pause menu, one UP likewise reaches Exit.
		press(UP);
		press(SELECT);
		waitFor("Exit", Phone::destroyed);
		menu();
		fight(0);
		press(LEFT_SOFT);
		press(UP);
		press(SELECT);
		waitFor("Exit in the pause menu", Phone::destroyed);
		menu();
		characters(0);
		// Starting at the last stage with one round already won, a single clock win reaches Game
		// Pass, where RIGHT_SOFT quits.
		game.stageIndex = 4;
		press(SELECT);
		fighting();
		player()[WINS] = 1;
		clockOut(60, 40);
		waitFor("Game Pass", () -> game.screenState == GAME_PASS);
		press(RIGHT_SOFT);
		waitFor("Quit", Phone::destroyed);
	}

	@Test
	public void soundsPlayUnlessSoundIsOff() {
		press(DOWN);
		// State 0 is Sound.SOUND_PLAYING: moving in the menu plays menuSound, and a punch plays
		// shootSound.
		assertEquals("playing", 0, SoundManager.menuSound.getState());
		press(UP);
		fight(1);
		hold('3', 1);
		assertEquals(0, SoundManager.shootSound.getState());
		menu();
		for (int i = 0; i < 5; i++)
			press(DOWN);
		// RIGHT on item 5 turns the sound off and stopAll silences what is playing. Three more
		// DOWN presses then wrap the cursor from 5 to 0, ready for fight(1).
		press(RIGHT);
		game.sound.stopAll();
		press(DOWN);
		press(DOWN);
		press(DOWN);
		fight(1);
		hold('3', 1);
		// The punch still happens, but neither sound starts.
		assertEquals(4, player()[MOVE]);
		assertNotEquals(0, SoundManager.menuSound.getState());
		assertNotEquals(0, SoundManager.shootSound.getState());
		menu();
		for (int i = 0; i < 5; i++)
			press(DOWN);
		// The sound is turned back on so later tests can hear it.
		press(LEFT);
		assertFalse(game.soundOff);
	}
}
