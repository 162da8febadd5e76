// Stand-in for the Processing video library's camera: no camera is attached here, so each
// "camera" is an image file named by the system property camera.image, shown as its frames.
package processing.video;

import java.io.File;
import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
  private final String name;
  private final int fps;
  private final int[] frame;
  private long lastRead = -1;
  private boolean stopped;

  private static String[] paths() {
    String p = System.getProperty("camera.image");
    return p == null || p.isEmpty() ? new String[0] : p.split(File.pathSeparator);
  }

  public static String[] list() {
    String[] paths = paths();
    String[] names = new String[paths.length];
    for (int i = 0; i < paths.length; i++) names[i] = new File(paths[i]).getName();
    return names;
  }

  public Capture(PApplet parent, int width, int height, String name, int fps) {
    super(width, height, RGB);
    this.parent = parent;
    this.name = name;
    this.fps = fps;
    String path = null;
    for (String p : paths()) if (new File(p).getName().equals(name)) { path = p; break; }
    PImage picture = parent.loadImage(path);
    picture.resize(width, height);
    picture.loadPixels();
    frame = picture.pixels;
    for (int i = 0; i < frame.length; i++) frame[i] |= 0xff000000; // opaque, like a camera
  }

  public boolean available() {
    return !stopped && (lastRead < 0 || System.currentTimeMillis() - lastRead >= 1000 / fps);
  }

  public void read() {
    loadPixels();
    System.arraycopy(frame, 0, pixels, 0, frame.length);
    updatePixels();
    lastRead = System.currentTimeMillis();
  }

  // Like a camera that is switched off: no frame arrives after this.
  public void stop() {
    stopped = true;
  }

  public void settings() {
    System.out.println("Camera " + name + ": " + width + "x" + height + " at " + fps + " fps");
  }
}
