// GMS started as its main starts it opens its 640x480 window with its controls and logo.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void mainOpensTheWindowWithItsControls() {
    GMS gms = Run.main();
    assertEquals(640, gms.width);
    assertEquals(480, gms.height);
    assertEquals(120, gms.controlP5.controller("BPM").value(), 0);
    assertEquals(1, gms.controlP5.controller("MIDI_OUT").value(), 0);
    assertEquals(1, gms.controlP5.controller("octave_min").value(), 0);
    assertEquals(10, gms.controlP5.controller("octave_max").value(), 0);
    assertEquals(50, gms.controlP5.controller("C").value(), 0);
    assertEquals(0, gms.controlP5.controller("Dot").value(), 0);
    assertEquals(300, gms.logo.width);
    int frame = gms.frameCount;
    Run.frames(gms);
    assertTrue(gms.frameCount > frame);
    // The logo is drawn at (335, 4) and the BPM slider's bar fills from x = 20.
    gms.loadPixels();
    assertEquals(gms.logo.get(10, 10), gms.pixels[14 * 640 + 345]);
    assertEquals(0xff6fa0ce, gms.pixels[32 * 640 + 21]);
  }
}
