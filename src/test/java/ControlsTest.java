// Probabilities, sliders and boxes, keys, full screen, alt+h and the logo link.
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.Event;

/**
 * The tests drive the sketch only through Run's posted clicks and keys and then read its fields,
 * its labels' texts and its window pixels.
 */
public class ControlsTest {

  // GMS with link() noted instead of handed to a browser.
  public static class Probe extends GMS {
    /**
     * Stays null until link() is called, so a null after a click shows that the click opened no
     * link.
     */
    String linked;

    public void link(String url, String target) {
      linked = url;
    }
  }

  Probe gms;

  @Before
  public void start() {
    gms = Run.start(new Probe());
  }

  @After
  public void stop() {
    Run.stop(gms);
  }

  /**
   * Text labels keep their text in a field that GMS does not read, so Run.field reads it by
   * reflection.
   */
  String text(Object label) {
    return (String) Run.field(label, "text");
  }

  /**
   * A delta of 0 makes each check an exact float match: every slider must show its weight, and the
   * weights must add up to the sum the sketch keeps.
   */
  void assertSlidersMatch(String[] names, int[] weights, int sum) {
    int total = 0;
    for (int i = 0; i < names.length; i++) {
      assertEquals(gms.controlP5.controller(names[i]).value(), weights[i], 0);
      total += weights[i];
    }
    assertEquals(total, sum);
  }

  @Test
  public void noteAndDurationProbabilities() {
    Run.click(gms, 360, 157); // C to 0
    Run.click(gms, 490, 157); // whole note to 0
    // The sums are checked before randomizing, so the assertNotEquals calls at the end show that
    // Randomize changed them.
    assertEquals(0, gms.note_weights[0]);
    assertEquals(550, gms.nwsum);
    assertEquals(300, gms.wsum);
    // These keys switch the probabilities on, as the labels show, before the Randomize buttons at
    // y 125 are clicked.
    Run.key(gms, ';');
    assertEquals("NOTE PROBABILITIES: ON", text(gms.t10));
    Run.key(gms, '/');
    assertEquals("DURATION PROBABILITIES: ON", text(gms.t9));
    Run.click(gms, 365, 125); // Randomize
    Run.click(gms, 495, 125); // randomize
    assertSlidersMatch(gms.key_pos, gms.note_weights, gms.nwsum);
    assertSlidersMatch(gms.abbr_note_dur, gms.dur_weights, gms.wsum);
    assertNotEquals(550, gms.nwsum);
    assertNotEquals(300, gms.wsum);
  }

  @Test
  public void slidersAndBoxes() {
    Run.click(gms, 69, 25); // BPM to its top
    assertEquals(999, gms.user_bpm);
    // The interval is milliseconds per beat: 999 BPM gives 999 / 60 = 16.65 beats a second, and
    // 1000 / 16.65 is about 60.06 ms.
    assertEquals(1000 / (999 / 60f), gms.interval, 0.001);
    Run.click(gms, 284, 25); // MIDI_OUT to 16
    // The slider shows 16 but midi_out is 15, so the channel is kept zero-based.
    assertEquals(15, gms.midi_out);
    Run.click(gms, 124, 229); // randomness to 100
    assertEquals(100, gms.note_rand);
    // Run.drag moves the mouse only up or down, as a number box expects: in the stub a number box
    // adds pressY - my, and 25 - 5 = 20 would take octave_min from 1 to 21.
    Run.drag(gms, 100, 25, 5); // octave_min up 20: held at octave_max
    assertEquals(10, gms.octave_min);
    assertEquals(108, gms.note_range_min);
    // From 10, 20 down would be -10, so the value is held at 1, and the box shows the held value
    // too.
    Run.drag(gms, 100, 25, 45); // octave_min down 20: held at 1
    assertEquals(1, gms.octave_min);
    assertEquals(1, gms.controlP5.controller("octave_min").value(), 0);
    Run.drag(gms, 118, 25, 45); // octave_max down 20: held at octave_min
    assertEquals(1, gms.octave_max);
    assertEquals(19, gms.note_range_max);
    // Dragging from y 25 to y 0 adds 25, which would give 26, so the value is held at 10.
    Run.drag(gms, 118, 25, 0); // octave_max up 25: held at 10
    assertEquals(10, gms.octave_max);
    assertEquals(10, gms.controlP5.controller("octave_max").value(), 0);
  }

  @Test
  public void keys() {
    // With one char, Run.key sends the upper-case char as the key code.
    Run.key(gms, '5');
    assertEquals("Current Transposition: F#", text(gms.t7));
    Run.key(gms, 'x');
    Run.key(gms, '.');
    assertEquals("Current Duration: Dotted Half Note", text(gms.t6));
    Run.key(gms, 'm'); // the sixty-fourth clears the dot
    assertEquals("Current Duration: Sixty Fourth Note", text(gms.t6));
    Run.key(gms, '.');
    assertEquals("Current Duration: Sixty Fourth Note", text(gms.t6));
    Run.key(gms, 'j');
    assertEquals("Current Scale: Major", text(gms.t8));
    // BPM starts at 120, so one UP gives 121.
    Run.key(gms, (char) PApplet.CODED, PApplet.UP, 0);
    assertEquals(121, gms.user_bpm);
    assertEquals(121, gms.controlP5.controller("BPM").value(), 0);
    Run.key(gms, 'f');
    assertEquals("Duration Mode: free", text(gms.t5));
    // In free mode UP and DOWN change ft_calib and leave the BPM at 121.
    Run.key(gms, (char) PApplet.CODED, PApplet.UP, 0);
    Run.key(gms, (char) PApplet.CODED, PApplet.DOWN, 0);
    Run.key(gms, (char) PApplet.CODED, PApplet.UP, 0);
    assertEquals(0.25f, gms.ft_calib, 0);
    assertEquals(121, gms.user_bpm);
    // midi_out goes 0 + 2 - 1 = 1, and the slider shows that value one-based, as 2.
    Run.key(gms, (char) PApplet.CODED, PApplet.RIGHT, 0);
    Run.key(gms, (char) PApplet.CODED, PApplet.RIGHT, 0);
    Run.key(gms, (char) PApplet.CODED, PApplet.LEFT, 0);
    assertEquals(1, gms.midi_out);
    assertEquals(2, gms.controlP5.controller("MIDI_OUT").value(), 0);
    Run.key(gms, PApplet.TAB, PApplet.TAB, 0);
    assertFalse(gms.box_on);
    // Shift+3 is sent as the char '#' with key code '3'.
    Run.key(gms, '#', '3', Event.SHIFT);
    assertEquals("Filter POSTERIZE set to true", text(gms.t11));
  }

  @Test
  public void fullScreenHideAndLogoLink() {
    Rectangle window = gms.frame.getBounds();
    Run.key(gms, PApplet.ESC, PApplet.ESC, 0);
    // Full screen takes up the whole 1280 x 800 display, and the 640-wide sketch sits centred at x
    // (1280 - 640) / 2 = 320.
    assertEquals(new Rectangle(0, 0, 1280, 800), gms.frame.getBounds());
    assertTrue(gms.frame.isUndecorated());
    assertEquals(320, gms.getX());
    Run.key(gms, PApplet.ESC, PApplet.ESC, 0);
    assertEquals(window, gms.frame.getBounds());
    assertFalse(gms.frame.isUndecorated());
    // Back quote, key code 192, also switches full screen on and off.
    Run.key(gms, '`', 192, 0);
    assertEquals(new Rectangle(0, 0, 1280, 800), gms.frame.getBounds());
    Run.key(gms, '`', 192, 0);
    assertEquals(window, gms.frame.getBounds());

    Run.key(gms, 'h', 72, Event.ALT);
    assertFalse(gms.logo_on);
    gms.loadPixels();
    // The index is row * 640 + column in the 640-wide window, so these pixels are row 32, column
    // 21 and row 14, column 345.
    assertEquals(0xff000000, gms.pixels[32 * 640 + 21]); // the BPM slider is hidden
    assertEquals(0xff000000, gms.pixels[14 * 640 + 345]); // and the logo
    // While the logo is hidden, a click where it stands must not open a link.
    Run.click(gms, 500, 25);
    assertEquals(null, gms.linked);
    Run.key(gms, 'h', 72, Event.ALT);
    assertTrue(gms.logo_on);
    gms.loadPixels();
    // The slider bar shows its foreground colour again.
    assertEquals(0xff6fa0ce, gms.pixels[32 * 640 + 21]);
    Run.click(gms, 500, 25); // the logo
    assertTrue(gms.linked.startsWith("http://"));
  }
}
