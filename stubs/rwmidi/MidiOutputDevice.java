// Replacement for the rwmidi library over javax.sound.midi: a MIDI device that takes messages.
package rwmidi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;

public class MidiOutputDevice {
  private final MidiDevice.Info info;

  MidiOutputDevice(MidiDevice.Info info) {
    this.info = info;
  }

  public String getName() {
    return info.getName();
  }

  public String toString() {
    return info.getName();
  }

  // Opens the device; on failure the returned output sends nothing.
  public MidiOutput createOutput() {
    MidiDevice d = null;
    Receiver r = null;
    try {
      d = MidiSystem.getMidiDevice(info);
      d.open();
      r = d.getReceiver();
    } catch (Exception e) {
      System.err.println("rwmidi: cannot open output " + info.getName() + ": " + e);
    }
    return new MidiOutput(d, r);
  }
}
