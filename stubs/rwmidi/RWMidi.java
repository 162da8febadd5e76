// Replacement for the rwmidi library over javax.sound.midi: only the members GMS.java calls.
package rwmidi;

import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

public class RWMidi {
  // Devices that take messages (outputs) or give messages (inputs), sequencers left out.
  public static MidiOutputDevice[] getOutputDevices() {
    return devices(true).stream().map(MidiOutputDevice::new).toArray(MidiOutputDevice[]::new);
  }

  public static MidiInputDevice[] getInputDevices() {
    return devices(false).stream().map(MidiInputDevice::new).toArray(MidiInputDevice[]::new);
  }

  private static List<MidiDevice.Info> devices(boolean out) {
    List<MidiDevice.Info> list = new ArrayList<>();
    for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
      try {
        MidiDevice d = MidiSystem.getMidiDevice(info);
        if (!(d instanceof Sequencer) && (out ? d.getMaxReceivers() : d.getMaxTransmitters()) != 0) list.add(info);
      } catch (MidiUnavailableException e) {
        // not available: leave it out
      }
    }
    return list;
  }
}
