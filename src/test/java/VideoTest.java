// The camera stand-in's picture and a .mov are shown and tracked.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  GMS gms;

  @After
  public void stop() {
    Run.stop(gms);
  }

  // A white square of 3 x 3 pixels on black, its top left corner at (x, y).
  static BufferedImage spot(int w, int h, int x, int y) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(x, y, 3, 3);
    g.dispose();
    return img;
  }

  @Test
  public void cameraIsShownMirroredAndTracked() throws Exception {
    File picture = tmp.newFile("spot.png");
    ImageIO.write(spot(640, 480, 299, 399), "png", picture);
    System.setProperty("camera.image", picture.getPath());
    gms = Run.start(new GMS());
    Run.click(gms, 25, 65); // "spot.png" in Choose a Camera
    assertEquals("spot.png selected.", Run.field(gms.t11, "text"));
    Run.frames(gms);
    assertEquals(299, gms.brightestX);
    assertEquals(399, gms.brightestY);
    gms.loadPixels();
    assertEquals(0xffffffff, gms.pixels[400 * 640 + 339]);
    assertEquals(0xff000000, gms.pixels[400 * 640 + 300]);
    Run.key(gms, '-');
    gms.loadPixels();
    assertEquals(0xffffffff, gms.pixels[400 * 640 + 300]);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    Run.click(gms, 175, 25); // camera settings
    System.setOut(out);
    assertEquals("Camera spot.png: 640x480 at 15 fps", printed.toString().trim());
  }

  @Test
  public void movieLoopsAndIsTracked() throws Exception {
    File movie = tmp.newFile("dot.mov");
    AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(movie, 10);
    for (int i = 0; i < 8; i++) encoder.encodeImage(spot(64, 48, 4 + 7 * i, 20));
    encoder.finish();
    gms = Run.start(new GMS());
    Run.press(gms, 475, 385); // load video
    Run.answer(gms, new File(tmp.getRoot(), "notes.txt"));
    assertEquals("Not loaded. Quicktime .mov files only", Run.field(gms.t11, "text"));
    Run.press(gms, 475, 385);
    Run.answer(gms, movie);
    assertEquals("Video loaded: dot.mov", Run.field(gms.t11, "text"));
    // Eight frames at 10 fps: in two seconds the spot crosses and starts again.
    Set<Integer> seen = new HashSet<Integer>();
    int previous = -1;
    boolean looped = false;
    for (int i = 0; i < 30; i++) {
      Run.frames(gms);
      looped |= gms.brightestX < previous - 200;
      previous = gms.brightestX;
      seen.add(gms.brightestX / 70);
    }
    assertTrue("looped", looped);
    assertTrue("seen: " + seen, seen.size() >= 6);
    // The 64 x 48 movie fills the 640 x 480 window, so the point is tracked in window pixels.
    assertTrue(Math.abs(gms.brightestY - 210) <= 20);
  }
}
