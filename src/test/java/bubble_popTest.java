import static org.junit.Assert.*;

import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

/**
 * Runs the sketch through Processing's own runSketch(), stopped with noLoop() after setup() and
 * stepped one frame at a time with redraw(). Keys go in through the sketch's AWT key listener.
 */
public class bubble_popTest {

	final Semaphore frames = new Semaphore(0);
	bubble_pop sketch;

	@Before
	public void start() throws InterruptedException {
		sketch = new bubble_pop() {
			public void setup() {
				super.setup();
				noLoop();
				// Resizing the window calls redraw(), which would draw a frame that no step asked for.
				for (ComponentListener listener : getComponentListeners()) {
					removeComponentListener(listener);
				}
				frameRate(1000);
				randomSeed(1);
				// size() resizes the window later on the event thread; a frame drawn before that
				// would shrink the sketch back to the window's old size.
				setSize(width, height);
			}

			public void handleDraw() {
				int before = frameCount;
				super.handleDraw();
				if (frameCount != before) {
					frames.release();
				}
			}
		};
		PApplet.runSketch(new String[] { "bubble_pop" }, sketch);
		// setup(), then the one draw() that Processing runs after it even under noLoop()
		awaitFrames(2);
	}

	@After
	public void stop() {
		sketch.dispose();
		sketch.frame.dispose();
	}

	void awaitFrames(int n) throws InterruptedException {
		assertTrue("no frame drawn", frames.tryAcquire(n, 30, TimeUnit.SECONDS));
	}

	void step(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			sketch.redraw();
			awaitFrames(1);
		}
	}

	/** Sends a key through the sketch's AWT key listener, pressed or released. */
	void key(boolean pressed, int code, char c) {
		KeyEvent event = new KeyEvent(sketch, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, c);
		if (pressed) {
			sketch.keyPressed(event);
		} else {
			sketch.keyReleased(event);
		}
	}

	void key(boolean pressed, char c) {
		key(pressed, Character.toUpperCase(c), c);
	}

	void enter() {
		key(true, KeyEvent.VK_ENTER, '\n');
		key(false, KeyEvent.VK_ENTER, '\n');
	}

	/** Stops new bubbles and clears the spawned ones, so that a test places its own. */
	void noSpawns() {
		sketch.DEPFREQ = 1;
		Arrays.fill(sketch.dots, null);
	}

	float toGun(bubble_pop.Dot d) {
		return PApplet.dist(d.x, d.y, sketch.g.x, sketch.g.y);
	}

	@Test
	public void startsWithTheFontAndTheGunInTheCentre() {
		assertEquals(800, sketch.width);
		assertEquals(600, sketch.height);
		assertEquals("BitstreamVeraSansMono-Roman", ((PApplet) sketch).g.textFont.getPostScriptName());
		assertEquals(400, sketch.g.x, 0);
		assertEquals(300, sketch.g.y, 0);
		assertArrayEquals(new bubble_pop.Gun[4], sketch.guns);
	}

	@Test
	public void bubblesSpawnOnTheEdgesAndChaseTheGun() throws InterruptedException {
		int spawned = 0;
		for (int frame = 0; frame < 30; frame++) {
			float[] distance = new float[sketch.dots.length];
			for (int i = 0; i < distance.length; i++) {
				distance[i] = sketch.dots[i] == null ? 0 : toGun(sketch.dots[i]);
			}
			step(1);
			for (int i = 0; i < distance.length; i++) {
				bubble_pop.Dot d = sketch.dots[i];
				if (d != null && distance[i] == 0) {
					spawned++;
					// spawned on an edge, then moved once by at most 2 px
					assertTrue(Math.min(Math.min(d.x, 800 - d.x), Math.min(d.y, 600 - d.y)) <= 2);
				} else if (d != null) {
					assertTrue(toGun(d) < distance[i]);
				}
			}
		}
		assertTrue(spawned > 5);
	}

	@Test
	public void keysMoveTheGunFourPixelsAFrameWithinTheWindow() throws InterruptedException {
		char[] keys = { 'd', '3', 'a', '1', 's', '2', 'w', '5' };
		int[][] moves = { { 4, 0 }, { 4, 0 }, { -4, 0 }, { -4, 0 }, { 0, 4 }, { 0, 4 }, { 0, -4 }, { 0, -4 } };
		for (int i = 0; i < keys.length; i++) {
			float x = sketch.g.x;
			float y = sketch.g.y;
			key(true, keys[i]);
			step(2);
			key(false, keys[i]);
			step(1);
			assertEquals("key " + keys[i], x + 2 * moves[i][0], sketch.g.x, 0);
			assertEquals("key " + keys[i], y + 2 * moves[i][1], sketch.g.y, 0);
		}

		key(true, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
		step(1);
		assertEquals(400, sketch.g.x, 0);

		sketch.g.x = 2;
		sketch.g.y = 598;
		key(true, 'a');
		key(true, 's');
		step(1);
		assertEquals(0, sketch.g.x, 0);
		assertEquals(600, sketch.g.y, 0);
		key(false, 'a');
		key(false, 's');
		sketch.g.x = 798;
		sketch.g.y = 2;
		key(true, 'd');
		key(true, 'w');
		step(1);
		assertEquals(800, sketch.g.x, 0);
		assertEquals(0, sketch.g.y, 0);
	}

	@Test
	public void enterPlacesUpToFourTurretsInTheFirstFreeSlot() {
		for (int i = 0; i < 4; i++) {
			sketch.g.x = 100 + 100 * i;
			enter();
			assertEquals(sketch.g.x, sketch.guns[i].x, 0);
			assertEquals(sketch.g.y, sketch.guns[i].y, 0);
			assertFalse(sketch.guns[i].mobile);
		}
		bubble_pop.Gun[] full = sketch.guns.clone();
		enter();
		assertArrayEquals(full, sketch.guns);

		sketch.guns[1] = null;
		enter();
		assertEquals(sketch.g.x, sketch.guns[1].x, 0);
	}

	@Test
	public void turretsFireEveryEightFramesAtTheBubbleNearestTheGun() throws InterruptedException {
		noSpawns();
		sketch.g.x = 200;
		enter();
		sketch.g.x = 600;
		bubble_pop.Gun turret = sketch.guns[0];
		sketch.dots[0] = sketch.new Dot(250, 300, 10, 0, 0); // nearest the turret
		bubble_pop.Dot target = sketch.dots[1] = sketch.new Dot(600, 100, 10, 0, 0);
		int last = sketch.MAXBULLETS - 1;
		sketch.CURRENTBULLET = last; // the ring of bullets wraps after its last slot

		step(7);
		assertNull(sketch.bullets[last]);
		step(1);
		bubble_pop.Bullet bullet = sketch.bullets[last];
		assertNotNull(bullet);
		assertEquals(0, sketch.CURRENTBULLET);
		float length = PApplet.dist(turret.x, turret.y, target.x, target.y);
		float aimX = turret.bx - turret.x;
		float aimY = turret.by - turret.y;
		assertEquals(15 * (target.x - turret.x) / length, aimX, 0.01);
		assertEquals(15 * (target.y - turret.y) / length, aimY, 0.01);

		float x = bullet.x;
		float y = bullet.y;
		step(1);
		assertEquals(x + aimX, bullet.x, 0.001);
		assertEquals(y + aimY, bullet.y, 0.001);
		step(6);
		assertNull(sketch.bullets[0]);
		step(1);
		assertNotNull(sketch.bullets[0]);

		Arrays.fill(sketch.dots, null);
		while (bullet.drawable) {
			assertTrue(bullet.x >= 0 && bullet.x <= 800 && bullet.y >= 0 && bullet.y <= 600);
			step(1);
		}
		assertFalse(bullet.x >= 0 && bullet.x <= 800 && bullet.y >= 0 && bullet.y <= 600);
	}

	@Test
	public void aHitGrowsABubbleAndTheNextPopsItAndScores() throws InterruptedException {
		noSpawns();
		enter();
		bubble_pop.Dot dot = sketch.dots[0] = sketch.new Dot(400, 100, 10, 0, 0);
		for (int frame = 0; dot.rad == 10; frame++) {
			assertTrue(frame < 60);
			step(1);
		}
		assertEquals(16, dot.rad, 0);
		assertTrue(dot.drawable);
		assertEquals(0, sketch.CLICKED);
		for (int frame = 0; dot.drawable; frame++) {
			assertTrue(frame < 60);
			step(1);
		}
		assertEquals(16, dot.rad, 0);
		assertEquals(1, sketch.CLICKED);
	}

	@Test
	public void aBubbleDestroysATurretBeforeItResetsTheScore() throws InterruptedException {
		noSpawns();
		enter();
		sketch.CLICKED = 5;
		sketch.dots[0] = sketch.new Dot(415, 300, 10, 0, 0); // touches the turret and the gun
		step(1);
		assertNull(sketch.guns[0]);
		assertEquals(5, sketch.CLICKED);
		assertEquals(0xFFFFFFFF, sketch.get(700, 500));
		step(1);
		assertEquals(0, sketch.CLICKED);
		assertEquals(0xFFFF0000, sketch.get(700, 500));
	}
}
