// Replacement for the rwmidi library over javax.sound.midi: a MIDI device that gives messages.
package rwmidi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;

public class MidiInputDevice {
  private final MidiDevice.Info info;

  MidiInputDevice(MidiDevice.Info info) {
    this.info = info;
  }

  public String getName() {
    return info.getName();
  }

  public String toString() {
    return info.getName();
  }

  public MidiInput createInput() {
    return createInput(24);
  }

  // MIDI clock has 24 pulses a quarter note; each clock pulse is handed on pulsesPerQuarter/24 times.
  public MidiInput createInput(int pulsesPerQuarter) {
    try {
      MidiDevice d = MidiSystem.getMidiDevice(info);
      d.open();
      return new MidiInput(d, d.getTransmitter(), pulsesPerQuarter / 24);
    } catch (Exception e) {
      System.err.println("rwmidi: cannot open input " + info.getName() + ": " + e);
      return new MidiInput(null, null, 1);
    }
  }
}
