// Test helper: starts GMS on the Xvfb display and hands it the clicks and keys a user gives, through
// the sketch's own event queue.
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

class Run {

  // Starts GMS the way its main does, and finds the sketch in its window.
  static GMS main() {
    GMS.main(new String[0]);
    waitFor(() -> find(Frame.getFrames()) != null && find(Frame.getFrames()).frameCount > 2);
    return find(Frame.getFrames());
  }

  static GMS find(Component[] components) {
    for (Component c : components) {
      GMS found = c instanceof GMS ? (GMS) c : c instanceof Container ? find(((Container) c).getComponents()) : null;
      if (found != null) return found;
    }
    return null;
  }

  static <S extends GMS> S start(S sketch) {
    PApplet.runSketch(new String[] { "GMS" }, sketch);
    waitFor(() -> sketch.frameCount > 2);
    return sketch;
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  // Waits until the sketch has drawn two more frames, so posted events have been handled.
  static void frames(PApplet s) {
    int f = s.frameCount + 2;
    waitFor(() -> s.frameCount >= f);
  }

  static void click(PApplet s, int x, int y) {
    press(s, x, y);
    frames(s);
  }

  // Clicks without waiting, for a click that opens a dialog.
  static void press(PApplet s, int x, int y) {
    mouse(s, MouseEvent.PRESS, x, y);
    mouse(s, MouseEvent.RELEASE, x, y);
    mouse(s, MouseEvent.CLICK, x, y);
  }

  static void drag(PApplet s, int x, int y, int toY) {
    mouse(s, MouseEvent.PRESS, x, y);
    mouse(s, MouseEvent.DRAG, x, toY);
    mouse(s, MouseEvent.RELEASE, x, toY);
    frames(s);
  }

  static void mouse(PApplet s, int action, int x, int y) {
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
  }

  // Picks a file in the file dialog that the sketch has opened, as a user would.
  static void answer(PApplet s, File file) {
    // The dialog is answered once the sketch waits in its modal loop, as an answer before that is
    // lost.
    waitFor(() -> dialog() != null && Thread.getAllStackTraces().entrySet().stream()
        .anyMatch(e -> e.getKey().getName().equals("Animation Thread") && e.getValue().length > 0
            && e.getValue()[0].getMethodName().equals("wait")
            && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))));
    FileDialog d = dialog();
    d.setDirectory(file.getParent());
    d.setFile(file.getName());
    d.setVisible(false);
    frames(s);
  }

  static FileDialog dialog() {
    for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isShowing()) return (FileDialog) w;
    return null;
  }

  static void key(PApplet s, char key) {
    key(s, key, Character.toUpperCase(key), 0);
  }

  static void key(PApplet s, char key, int keyCode, int modifiers) {
    long t = System.currentTimeMillis();
    s.postEvent(new KeyEvent(null, t, KeyEvent.PRESS, modifiers, key, keyCode));
    s.postEvent(new KeyEvent(null, t, KeyEvent.RELEASE, modifiers, key, keyCode));
    frames(s);
  }

  static void ctrl(PApplet s, char key) {
    key(s, key, key, Event.CTRL);
  }

  static void stop(GMS s) {
    s.stop();
    s.dispose();
    s.frame.dispose();
  }

  // Clicks the item of that name in the scroll list at x (its items start at y 60, 14 apart).
  static void pick(PApplet s, int x, Object[] items, String name) {
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(name)) click(s, x + 5, 65 + 14 * i);
    }
  }

  // A field of a replacement that GMS does not read itself, such as a text label's text.
  static Object field(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static byte[] read(Path p) {
    try {
      return Files.readAllBytes(p);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
