// Presets saved and loaded through their dialogs, and chosen by radio and ctrl+digit.
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dialogs block the sketch, so save and load press their button without waiting for frames and let
 * Run.answer pick the file.
 */
public class PresetTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  GMS gms;

  @Before
  public void start() {
    gms = Run.start(new GMS());
  }

  @After
  public void stop() {
    Run.stop(gms);
  }

  void save(File f) {
    Run.press(gms, 365, 385);
    Run.answer(gms, f);
  }

  void load(File f) {
    Run.press(gms, 365, 415);
    Run.answer(gms, f);
  }

  @Test
  public void presetsAreSavedAndLoadedBack() throws Exception {
    Run.click(gms, 360, 157); // C to 0 in preset 0
    Run.key(gms, 'w'); // transposition D
    File f = new File(tmp.getRoot(), "p.gms");
    save(f);
    assertEquals("Presets saved: p.gms", Run.field(gms.t11, "text"));
    assertEquals(340, Files.readAllLines(f.toPath()).size());
    // The settings are changed after saving, so the checks that follow show what loading put back.
    Run.click(gms, 459, 157); // C to 100
    Run.key(gms, 'q');
    load(f);
    assertEquals("Presets loaded: p.gms", Run.field(gms.t11, "text"));
    assertEquals(0, gms.note_weights[0]);
    assertEquals(0, gms.controlP5.controller("C").value(), 0);
    assertEquals(2, gms.transposition);
    // The radio's index 0 is the item labelled "1".
    assertEquals(0, Run.field(gms.presets, "chosen")); // item "1"
  }

  @Test
  public void wrongNamesAndLengthsAreRefused() throws Exception {
    save(new File(tmp.getRoot(), "p.txt"));
    assertEquals("Not saved. Preset files must end with .gms", Run.field(gms.t11, "text"));
    load(new File(tmp.getRoot(), "p.txt"));
    assertEquals("Not loaded. Preset files must end with .gms", Run.field(gms.t11, "text"));
    File f = new File(tmp.getRoot(), "short.gms");
    // This file has too few lines and must be refused, so preset 0 and the C weight stay at 50.
    Files.write(f.toPath(), Arrays.asList("0\t0\t0\t7", "1\t0\t1\t7"));
    load(f);
    assertEquals(50, gms.np_preset[0][0]);
    assertEquals(50, gms.note_weights[0]);
  }

  @Test
  public void radioAndCtrlDigitChooseAPreset() {
    // The radio items are 23 px apart from y 152, and the + 5 lands inside item "4".
    Run.click(gms, 305, 152 + 23 * 3 + 5); // radio item "4": preset 3
    assertEquals(3, gms.c_preset);
    Run.click(gms, 360, 157);
    Run.key(gms, 'w');
    Run.key(gms, 'k'); // Minor
    Run.key(gms, 'f'); // free mode
    // Choosing preset 0 brings back its own settings, while preset 3 keeps the changes made to it.
    Run.click(gms, 305, 157); // item "1": preset 0
    assertEquals(50, gms.note_weights[0]);
    assertEquals(0, gms.transposition);
    assertEquals(false, gms.free_time);
    // Ctrl+3 brings back those changes in the C slider and the labels.
    Run.ctrl(gms, '3');
    assertEquals(3, gms.c_preset);
    assertEquals(3, Run.field(gms.presets, "chosen")); // item "4"
    assertEquals(0, gms.controlP5.controller("C").value(), 0);
    assertEquals("Current Transposition: D", Run.field(gms.t7, "text"));
    assertEquals("Current Scale: Minor", Run.field(gms.t8, "text"));
    assertEquals("Duration Mode: free", Run.field(gms.t5, "text"));
  }
}
