/*
 * Tests a Processing sketch by running it for real and feeding it key and mouse events.
 * Test-thread work becomes FutureTasks in a shared queue, which the sketch's end-of-frame post()
 * callback drains on the sketch's thread. The test thread blocks on each task's result, so every
 * check happens at a known frame boundary. The queue helper only posts events, while send waits
 * one frame more so their handling is done. Tests that read fields directly right after send rely
 * on that wait.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Drives the real sketch with posted events, as its user does. Reads run on the sketch's own thread
 * at the end of a frame (a registered "post" method), so each sees the state right after the events
 * sent before it were handled.
 */
public class orbit6Test {
  /**
   * Overriding exitActual stops exit from ending the test JVM and lets tests await the exited
   * latch instead.
   */
  static class Sketch extends orbit6 {
    final CountDownLatch exited = new CountDownLatch(1);

    public void exitActual() {
      exited.countDown();
    }

    /**
     * frameRateTarget is protected in PApplet, so this subclass is the only place the test can
     * read it.
     */
    float target() {
      return frameRateTarget;
    }
  }

  final Sketch s = new Sketch();
  final ConcurrentLinkedQueue<FutureTask<?>> todo = new ConcurrentLinkedQueue<FutureTask<?>>();

  @BeforeEach
  void start() throws Exception {
    // Registered before runSketch so the very first frame's end already drains the queue; the
    // empty read then returns only once a frame has finished.
    s.registerMethod("post", this);
    PApplet.runSketch(new String[] {"orbit6"}, s);
    read(() -> null);
  }

  @AfterEach
  void stop() {
    s.exit();
    // Disposing the frame closes the window, since exitActual no longer ends the process.
    s.frame.dispose();
  }

  /** Runs the reads queued before this frame's end; one queued while they run waits a frame. */
  public void post() {
    // The size is taken first, and only this thread removes tasks, so poll never returns null
    // inside the loop.
    for (int n = todo.size(); n > 0; n--) todo.poll().run();
  }

  <T> T read(Callable<T> c) throws Exception {
    FutureTask<T> t = new FutureTask<T>(c);
    todo.add(t);
    // Throws TimeoutException if no frame ends within 60 seconds, and ExecutionException if the
    // task itself threw.
    return t.get(60, TimeUnit.SECONDS);
  }

  /** Posts the events at the end of a frame: the next draw() is followed by their handling. */
  void queue(Event... events) throws Exception {
    read(() -> {
      for (Event e : events) s.postEvent(e);
      return null;
    });
  }

  /** Returns once the events are handled. */
  void send(Event... events) throws Exception {
    queue(events);
    // This empty read completes at the end of the frame in which the posted events were handled.
    read(() -> null);
  }

  KeyEvent key(char k) {
    // The key char doubles as the keyCode.
    return new KeyEvent(null, 0, KeyEvent.PRESS, 0, k, k);
  }

  void keys(String keys) throws Exception {
    for (char k : keys.toCharArray()) send(key(k));
  }

  /** The position a planet was drawn at in the first frame after it was made. */
  float[] start(orbit6.Planet q) throws Exception {
    // The first read lets a whole frame pass so a draw has positioned the planet; oldx/oldy are
    // then read at the following frame end.
    read(() -> null);
    return read(() -> new float[] {q.oldx, q.oldy});
  }

  MouseEvent click(int x, int y) {
    return new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PConstants.LEFT, 1);
  }

  MouseEvent[] clicks(int n) {
    MouseEvent[] m = new MouseEvent[n];
    // Each click gets a distinct x (100, 101, ...) at y 300.
    for (int i = 0; i < n; i++) m[i] = click(100 + i, 300);
    return m;
  }

  static float radius(orbit6.Planet q) {
    // The field d is treated as a circumference, so d = 200π gives radius 100.
    return q.d / (2 * PConstants.PI);
  }

  static int channel(int c, int shift) {
    // Shift 24 gives alpha, 16 red, 8 green and 0 blue; for example, 0xFFEFEFEF at shift 16 gives
    // 239.
    return (c >> shift) & 255;
  }

  @Test
  void startOpensTheWindowWithHelpAndSun() throws Exception {
    assertEquals(1000, s.width);
    assertEquals(800, s.height);
    assertEquals(0, s.np);
    assertTrue(s.help);
    // The window's centre pixel is expected to be opaque yellow, where the sun is drawn.
    assertEquals(0xFFFFFF00, (int) read(() -> s.get(500, 400)));
  }

  @Test
  void clickMakesPlanetOnCircularOrbitAtTheClick() throws Exception {
    send(click(560, 480));
    orbit6.Planet q = s.p[0];
    assertEquals("Unknown 0", q.name);
    // The click lies 60 right and 80 below the centre (500, 400), so the radius is √(60²+80²) =
    // 100.
    assertEquals(100, radius(q), 1e-3);
    assertEquals(0.1f, q.dtheta, 1e-6);
    assertArrayEquals(new float[] {560, 480}, start(q), 1);
    for (int i = 0; i < 10; i++) read(() -> null);
    assertEquals(100, (float) read(() -> PApplet.dist(q.oldx, q.oldy, 500, 400)), 0.01);
    send(clicks(8));
    assertEquals(9, s.np);
    for (int i = 0; i < 8; i++) assertEquals(s.colorlist[i], s.p[i].c);
  }

  @Test
  void planetFromXYLeftOfTheSunStartsAtTheClick() throws Exception {
    keys("x");
    send(click(300, 250));
    orbit6.Planet q = s.p[0];
    assertEquals("Planet-XY 0", q.name);
    assertEquals(250, radius(q), 1e-3);
    // The expected angular step is orbital speed √(GM/r) divided by r, here with r = 250.
    assertEquals(PApplet.sqrt(s.GM / 250) / 250, q.dtheta, 1e-6);
    assertArrayEquals(new float[] {300, 250}, start(q), 1);
  }

  @Test
  void populateRingsSaturnAndJupiterAfterOtherPlanets() throws Exception {
    send(click(560, 480));
    keys("pP");
    assertEquals(17, s.np);
    assertEquals(0, s.p[0].ring);
    for (int i = 0; i < 16; i++) {
      orbit6.Planet q = s.p[1 + i];
      assertEquals(s.namelist[i % 8], q.name);
      assertEquals(s.rlist[i % 8], radius(q), 1e-3);
      assertEquals(s.rplist[i % 8], q.pR);
      assertEquals(s.colorlist[i % 8], q.c);
      // Entry 5 of the lists gets ring 3 and entry 4 gets .0001; every other planet gets no ring.
      assertEquals(i % 8 == 5 ? 3 : i % 8 == 4 ? .0001f : 0, q.ring);
    }
  }

  @Test
  void reverseOrbitsTheOtherWayAndDarkensSolarPlanets() throws Exception {
    keys("c");
    send(click(560, 480));
    keys("p");
    assertEquals(-0.1f, s.p[0].dtheta, 1e-6);
    for (int i = 0; i < 8; i++) {
      orbit6.Planet q = s.p[1 + i];
      assertEquals("Anti-" + s.namelist[i], q.name);
      assertTrue(q.dtheta < 0);
      assertEquals(255, channel(q.c, 24));
      for (int shift = 0; shift < 24; shift += 8) {
        // Each RGB channel drops by 64 and is clamped at 0, while alpha stays 255.
        assertEquals(Math.max(0, channel(s.colorlist[i], shift) - 64), channel(q.c, shift));
      }
    }
  }

  @Test
  void displayKeysToggleAndBackgroundSteps() throws Exception {
    keys("?ntld");
    assertFalse(s.help);
    assertFalse(s.names);
    assertFalse(s.tails);
    assertTrue(s.lines);
    assertTrue(s.debug);
    // Each b press halves the background from 32 down to 1, then goes to 0, wraps to 255 and then
    // drops to 239.
    int[] steps = {32, 16, 8, 4, 2, 1, 0, 255, 239};
    for (int b : steps) {
      keys("b");
      assertEquals(b, s.back);
    }
    // A pixel near the bottom-left corner shows background 239 as gray 0xEF.
    assertEquals(0xFFEFEFEF, (int) read(() -> s.get(2, 790)));
  }

  @Test
  void speedKeysSetTheFrameRate() throws Exception {
    keys("f");
    assertEquals(2, (float) read(() -> s.target()));
    keys("f");
    assertEquals(30, (float) read(() -> s.target()));
    queue(key('F'));
    // The queued F is handled before this frame ends, giving 0.2 for one frame only; the next
    // frame end reads 30 again.
    assertEquals(0.2f, (float) read(() -> s.target()));
    assertEquals(30, (float) read(() -> s.target()));
  }

  @Test
  void restartClearsPlanetsAndShowsHelpNamesAndTails() throws Exception {
    send(click(560, 480));
    keys("p?ntR");
    assertEquals(0, s.np);
    assertTrue(s.help);
    assertTrue(s.names);
    assertTrue(s.tails);
    send(click(560, 480));
    assertEquals("Unknown 0", s.p[0].name);
  }

  @Test
  void quitAsksThenOtherKeyCancelsAndYEnds() throws Exception {
    keys("q");
    assertTrue(s.quit);
    keys("n");
    assertFalse(read(() -> s.quit));
    keys("Qy");
    assertTrue(s.exited.await(60, TimeUnit.SECONDS));
  }

  @Test
  void secondQEnds() throws Exception {
    keys("qq");
    assertTrue(s.exited.await(60, TimeUnit.SECONDS));
  }

  @Test
  void fullSystemWarnsAndPopulateAddsOnlyWhatFits() throws Exception {
    send(clicks(200));
    queue(click(560, 480));
    // With 200 planets, the queued extra click lights the bottom-right corner pixel white, and the
    // planet count stays at 200.
    assertEquals(0xFFFFFFFF, (int) read(() -> s.get(990, 790)));
    assertEquals(200, s.np);
    keys("r");
    send(clicks(195));
    keys("p");
    assertEquals(200, s.np);
    // Only five slots remain free, so populate adds the first five list entries; the fifth gets
    // the .0001 ring.
    for (int i = 0; i < 5; i++) {
      assertEquals(s.namelist[i], s.p[195 + i].name);
      assertEquals(i == 4 ? .0001f : 0, s.p[195 + i].ring);
    }
  }
}
