/*
 * Checks the fight rules by calling FightCanvas's methods directly on a canvas built from the
 * running MIDlet, with its game loop stopped so nothing moves between a step and its assertion.
 * Each test writes into the player and CPU stat rows, calls one rule such as applyHit,
 * checkRoundEnd, pickOpponent or resolveCollisions, and reads the rows back. The helpers keys and
 * clash fill the input buffers and positions a rule reads before calling it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the fights rest on, on a FightCanvas of the running MIDlet whose game thread has stopped. */
public class FightRulesTest extends Phone {
	FightCanvas fight;
	int[] p, c;

	@Before
	public void newFight() throws InterruptedException {
		menu();
		fight = new FightCanvas(midlet);
		// Asking the loop to stop and then joining it waits until it has ended, so state changes
		// only through the calls below.
		fight.stopRequested = true;
		FightCanvas.gameThread.join();
		fight.reloadAssets();
		// p and c are the same arrays the canvas holds, so writes through them change the fight
		// directly.
		p = fight.fighterStats[fight.playerIndex];
		c = fight.fighterStats[fight.cpuIndex];
	}

	@Test
	public void hitTakesHealthOnceAndFillsBothMetersUpToTheirCaps() {
		p[MOVE] = 5; // Ein's kick: 8
		fight.applyHit(fight.playerIndex);
		// The kick takes health from 100 to 96, gives the attacker one power point and gives the
		// one hit two.
		assertEquals(96, c[HEALTH]);
		assertEquals(1, p[POWER]);
		assertEquals(2, c[POWER]);
		fight.applyHit(fight.playerIndex);
		assertEquals("one move hits once", 96, c[HEALTH]);
		// Clearing index 19 lets the same move land again, which the repeated call above did not.
		p[19] = 0;
		c[HEALTH] = 3;
		p[POWER] = 30;
		c[POWER] = 29;
		// Health 3 ends at 0, not below. Both meters stop at 30: the attacker's 30 stays, and the
		// defender's 29 plus 2 is held to 30.
		fight.applyHit(fight.playerIndex);
		assertEquals(0, c[HEALTH]);
		assertEquals(30, p[POWER]);
		assertEquals(30, c[POWER]);
		p[MOVE] = 2;
		p[19] = 0;
		c[HEALTH] = 100;
		fight.applyHit(fight.playerIndex);
		assertEquals("walking hits nobody", 100, c[HEALTH]);
	}

	@Test
	public void roundEndsByKnockOutOrByTheClockWithMoreHealthWinning() {
		// With time left and both fighters standing, the round stays in phase 1 and no result is
		// set.
		fight.roundTimer = 50;
		fight.phase = 1;
		fight.checkRoundEnd();
		assertEquals(1, fight.phase);
		assertEquals(0, p[RESULT]);
		c[HEALTH] = 0;
		fight.checkRoundEnd();
		// On a knock-out, RESULT is 1 for the winner and 2 for the loser, the loser's move becomes
		// 12 and frameDelay becomes 200.
		assertEquals(1, p[RESULT]);
		assertEquals(2, c[RESULT]);
		assertEquals("knocked out", 12, c[MOVE]);
		assertEquals(200, fight.frameDelay);
		fight.startRound();
		fight.roundTimer = 50;
		p[HEALTH] = 0;
		fight.checkRoundEnd();
		assertEquals(2, p[RESULT]);
		assertEquals(12, p[MOVE]);
		assertEquals(1, winnerOnTheClock(60, 40));
		assertEquals("a draw goes to the CPU", 2, winnerOnTheClock(50, 50));
	}

	/**
	 * Runs the clock out at the given healths and returns the player's RESULT. The round must
	 * reach phase 2, and the results must be 1 and 2, each 3 minus the other.
	 */
	private int winnerOnTheClock(int playerHealth, int cpuHealth) {
		fight.startRound();
		fight.roundTimer = 0;
		p[HEALTH] = playerHealth;
		c[HEALTH] = cpuHealth;
		fight.checkRoundEnd();
		assertEquals(2, fight.phase);
		assertEquals(3 - p[RESULT], c[RESULT]);
		return p[RESULT];
	}

	@Test
	public void eachStageBringsAnOpponentNotMetBefore() {
		// The 300 runs cycle the player through indexes 0 to 5, so each choice is tried 50 times.
		for (int run = 0; run < 300; run++) {
			fight.resetGame();
			fight.playerIndex = (short) (run % 6);
			Set<Short> met = new HashSet<>();
			for (fight.stageIndex = 0; fight.stageIndex < 5; fight.stageIndex++) {
				fight.pickOpponent();
				assertNotEquals(fight.playerIndex, fight.cpuIndex);
				// HashSet.add returns false on a repeat, so any opponent met twice in the five
				// stages fails here.
				assertTrue("met again: " + fight.cpuIndex, met.add(fight.cpuIndex));
			}
		}
	}

	@Test
	public void keyBufferKeepsTheLastThreeKeysAndOnlyThoseOfTheLastSecond() {
		// The 9 is stamped 1.5 seconds back, so only the 3 counts and the result is a plain punch,
		// move 4.
		keys(System.currentTimeMillis() - 1500, '9');
		keys(System.currentTimeMillis(), '3');
		assertEquals("9, a second and more, then 3 punches", 4, p[MOVE]);

		for (int key : new int[] {'4', '9', '9', '3'}) {
			fight.lastKey = (short) key;
			fight.recordInput();
		}
		// Of the four keys recorded, only the last three remain, as strings of their codes: '9' is
		// 57 and '3' is 51.
		assertEquals(Arrays.asList("57", "57", "51"), fight.inputKeys);
		p[MOVE] = 3;
		fight.lastKey = '5';
		fight.recordInput();
		assertEquals("5 steers a jump", 1, p[23]);
		assertEquals(3, fight.inputKeys.size());
	}

	@Test
	public void specialsNeedTheFighterStandingAndTheLongOnesNeedPower() {
		// The special 9 9 3 needs 10 power and spends it. At 10 it gives move 8 and leaves 0; at 9
		// it gives move 6 and the power stays at 9.
		assertEquals(8, combo(10, '9', '9', '3'));
		assertEquals(0, p[POWER]);
		assertEquals(6, combo(9, '9', '9', '3'));
		assertEquals(9, p[POWER]);
		// At 30 power, 9 9 6 sets SUPER, leaves the move at 0 and empties the meter; at 29 it
		// gives move 7 instead.
		assertEquals(0, combo(30, '9', '9', '6'));
		assertEquals("super combo", 1, p[SUPER]);
		assertEquals(0, p[POWER]);
		assertEquals(7, combo(29, '9', '9', '6'));
		// While move 4 is under way, the combo is not taken and the buffer is emptied.
		p[MOVE] = 4;
		keys(System.currentTimeMillis(), '9', '6');
		assertEquals("mid-punch", 4, p[MOVE]);
		assertEquals(0, fight.inputKeys.size());
	}

	private int combo(int power, int... keys) {
		p[MOVE] = 0;
		p[SUPER] = 0;
		p[POWER] = power;
		keys(System.currentTimeMillis(), keys);
		return p[MOVE];
	}

	/** Keys pressed at the given time, then looked up as the game does each frame. */
	private void keys(long time, int... keys) {
		for (int key : keys) {
			// Every key is entered with the same timestamp, so all of them fall inside the
			// one-second window.
			fight.inputKeys.addElement(Integer.toString(key));
			fight.inputTimes.addElement(Long.toString(time));
		}
		fight.checkSpecialMoves();
	}

	@Test
	public void whenBothAttackTheEarlierAndStrongerMoveHits() {
		// Player kick (5) at 100 against CPU punch (4) at 200: only the CPU is hit, falling to 96,
		// and its move becomes 10.
		clash(5, 100, 4, 200);
		assertEquals(96, c[HEALTH]);
		assertEquals(100, p[HEALTH]);
		assertEquals(10, c[MOVE]);
		clash(4, 100, 5, 200);
		assertTrue("earlier but weaker: both are hit", p[HEALTH] < 100 && c[HEALTH] < 100);
		clash(5, 100, 5, 100);
		assertTrue("at once: both are hit", p[HEALTH] < 100 && c[HEALTH] < 100);
		// Against move 9 the CPU takes no damage, and the player's move is reset to 0.
		clash(5, 100, 9, 200);
		assertEquals("a defence takes no damage", 100, c[HEALTH]);
		assertEquals(0, p[MOVE]);
	}

	private void clash(int playerMove, int playerTime, int cpuMove, int cpuTime) {
		// Both fighters get equal values at indexes 1, 4, 5 and 19 and full health, and they stand
		// 45 apart.
		for (int[] f : new int[][] {p, c}) {
			f[1] = fight.groundLine;
			f[4] = 40;
			f[5] = 48;
			f[HEALTH] = 100;
			f[19] = 0;
		}
		p[X] = 300;
		c[X] = 345;
		p[MOVE] = playerMove;
		p[ATTACK_TIME] = playerTime;
		c[MOVE] = cpuMove;
		c[ATTACK_TIME] = cpuTime;
		fight.resolveCollisions();
	}

	@Test
	public void cameraAndFightersStayWithinTheStage() {
		// X -30 is pulled back to 0 and scrollX 10 back to 0. On the far side, X 750 becomes 704
		// and scrollX -600 becomes -528.
		p[4] = c[4] = 40;
		p[X] = -30;
		fight.scrollX = 10;
		fight.updateCamera(fight.playerIndex);
		assertEquals(0, p[X]);
		assertEquals(0, fight.scrollX);
		c[X] = 750;
		fight.scrollX = -600;
		fight.updateCamera(fight.cpuIndex);
		assertEquals(704, c[X]);
		assertEquals(-528, fight.scrollX);
	}

	@Test
	public void imagePacksAreCutAsTheTablesSay() {
		// The expected image count of each of the 17 packs; every image must also have been
		// created.
		int[] counts = {15, 12, 16, 16, 16, 13, 10, 6, 12, 1, 1, 6, 10, 1, 1, 8, 5};
		for (int pack = 0; pack < counts.length; pack++) {
			Image[] images = fight.loadImageSet(pack, (byte) 1);
			assertEquals(counts[pack], images.length);
			for (Image image : images)
				assertNotNull("pack " + pack, image);
		}
		// With 0 as the second argument, pack 3 yields one image rather than 16.
		assertEquals(1, fight.loadImageSet(3, (byte) 0).length);
	}
}
