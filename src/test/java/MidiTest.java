// MIDI output, internal and external sync, MIDI control and the MIDI keys, through the MIDI port
// stand-in's files.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import rwmidi.RWMidi;

/**
 * The output file is read back as the MIDI bytes GMS sent, and bytes appended to the input file
 * reach GMS as incoming MIDI.
 */
public class MidiTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  Path out, in;
  GMS gms;

  @Before
  public void start() throws Exception {
    out = tmp.newFile("out.mid").toPath();
    in = tmp.newFile("in.mid").toPath();
    // Both properties are set before Run.start, so they are in place when the sketch starts.
    System.setProperty("midi.out", out.toString());
    System.setProperty("midi.in", in.toString());
    gms = Run.start(new GMS());
  }

  @After
  public void stop() {
    // Either input is null when no device was chosen for it.
    if (gms.syncIn != null) gms.syncIn.closeMidi();
    if (gms.ctrlIn != null) gms.ctrlIn.closeMidi();
    Run.stop(gms);
  }

  /**
   * Run.pick clicks the row whose name matches, at y 65 + 14 * index in the scroll list at that x.
   */
  void chooseOutput() {
    Run.pick(gms, 180, RWMidi.getOutputDevices(), "File MIDI Out");
  }

  void chooseInput() {
    Run.pick(gms, 400, RWMidi.getInputDevices(), "File MIDI In");
  }

  void send(int... bytes) throws Exception {
    // Each byte is appended with a separate write.
    for (int b : bytes) Files.write(in, new byte[] { (byte) b }, StandardOpenOption.APPEND);
  }

  void clocks(int n) throws Exception {
    // 0xF8 is the MIDI timing clock, sent 24 times per quarter note.
    for (int i = 0; i < n; i++) send(0xF8);
  }

  // Note-ons written so far (every message GMS sends is three bytes).
  int noteOns(int status) {
    byte[] b = Run.read(out);
    int n = 0;
    // i + 2 < length skips a message that has not been fully written yet.
    for (int i = 0; i + 2 < b.length; i += 3) if ((b[i] & 0xFF) == status) n++;
    return n;
  }

  @Test
  public void internalSyncPlaysAtTheBpmOnTheChosenChannel() {
    chooseOutput();
    assertEquals("File MIDI Out selected.", Run.field(gms.t11, "text"));
    // Channel 3 is index 2, so its note-ons carry status 0x90 + 2 = 0x92.
    Run.click(gms, 264, 25); // MIDI_OUT slider: channel 3
    Run.click(gms, 495, 300); // Internal Sync
    Run.key(gms, ' ');
    Run.sleep(1100); // 120 BPM: a quarter note every 500 ms
    Run.key(gms, ' ');
    int notes = noteOns(0x92);
    // At 500 ms a beat, 1100 ms holds two or three note starts, depending on when the first one
    // falls.
    assertTrue("notes: " + notes, notes >= 2 && notes <= 3);
    assertEquals(0, noteOns(0x90));
  }

  @Test
  public void externalSyncNeedsASyncDeviceThenFollowsTheClock() throws Exception {
    Run.click(gms, 495, 312); // External Sync
    assertEquals("Select a sync device before enabling external sync.", Run.field(gms.t11, "text"));
    // The sync radio stays with nothing chosen.
    assertEquals(-1, Run.field(gms.midisync, "chosen"));
    chooseOutput();
    chooseInput();
    Run.click(gms, 495, 312);
    assertTrue(gms.external_sync);
    Run.key(gms, ' ');
    // 0xFA is MIDI Start.
    send(0xFA);
    clocks(24); // the first quarter note boundary
    Run.waitFor(() -> noteOns(0x90) == 1);
    // After 23 more clocks only 47 pulses have passed, so no second note comes; the 48th clock
    // brings it.
    clocks(23);
    Run.sleep(300);
    assertEquals(1, noteOns(0x90));
    clocks(1);
    Run.waitFor(() -> noteOns(0x90) == 2);
    // 0xFC is MIDI Stop; after it the last message written must be a note-off on channel 1 (0x80).
    send(0xFC);
    Run.waitFor(() -> !gms.playing);
    byte[] b = Run.read(out);
    assertEquals(0x80, b[b.length - 3] & 0xFF);
  }

  @Test
  public void dottedSixtyFourthsKeepPlayingInExternalSync() throws Exception {
    chooseOutput();
    chooseInput();
    Run.click(gms, 495, 312);
    // The six duration sliders above 1/64 sit 18 px apart at x 490, and the clicks set them all to
    // 0.
    for (int i = 0; i < 6; i++) Run.click(gms, 490, 157 + 18 * i); // all weight on 1/64
    Run.click(gms, 589, 157 + 18 * 7); // Dot always
    Run.key(gms, '/');
    Run.key(gms, ' ');
    send(0xFA);
    clocks(96); // four quarter notes: one note on the first boundary, then one every 3 pulses
    // More than 40 note-ons must come, so playback must keep going through all 96 clocks.
    Run.waitFor(() -> noteOns(0x90) > 40);
  }

  @Test
  public void midiControlMovesSlidersPresetsAndTransposition() throws Exception {
    Run.click(gms, 609, 67); // ctrl
    chooseInput();
    // Control change on channel 1 with value 127.
    send(0xB0, 21, 127); // the C slider's CC in GMSMidiController.xml
    Run.waitFor(() -> gms.note_weights[0] == 100);
    // Program change 3 chooses preset 3, whose C weight is still 50.
    send(0xC0, 3);
    Run.waitFor(() -> gms.c_preset == 3 && gms.note_weights[0] == 50);
    assertEquals(3, Run.field(gms.presets, "chosen"));
    // MIDI note 50 gives 50 mod 12 = 2, which is D.
    send(0x90, 50, 64);
    Run.waitFor(() -> "Current Transposition: D".equals(Run.field(gms.t7, "text")));
  }

  @Test
  public void shiftSendsSustainAndDeleteAllNotesOff() {
    chooseOutput();
    Run.key(gms, (char) PApplet.CODED, PApplet.SHIFT, 0);
    // The expected bytes are the sustain message (CC 64, value 127) followed by CC 123 on each of
    // the 16 channels, and nothing else.
    Run.key(gms, (char) PApplet.DELETE, PApplet.DELETE, 0);
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.writeBytes(new byte[] { (byte) 0xB0, 64, 127 });
    for (int ch = 0; ch < 16; ch++) expected.writeBytes(new byte[] { (byte) (0xB0 + ch), 123, 1 });
    assertArrayEquals(expected.toByteArray(), Run.read(out));
    assertFalse(gms.playing);
  }
}
