// Replacement for the rwmidi library over javax.sound.midi: sends short messages to a device.
package rwmidi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MidiOutput {
  private final MidiDevice device;
  private final Receiver receiver; // null when the device could not be opened

  MidiOutput(MidiDevice device, Receiver receiver) {
    this.device = device;
    this.receiver = receiver;
  }

  // Closes this output, and the device once no other output uses it.
  public void closeMidi() {
    if (receiver == null) return;
    receiver.close();
    if (device.getReceivers().isEmpty()) device.close();
  }

  // Channels 0-15; each returns 1 when sent, 0 otherwise.
  public int sendNoteOn(int channel, int note, int velocity) {
    return send(ShortMessage.NOTE_ON, channel, note, velocity);
  }

  public int sendNoteOff(int channel, int note, int velocity) {
    return send(ShortMessage.NOTE_OFF, channel, note, velocity);
  }

  public int sendController(int channel, int cc, int value) {
    return send(ShortMessage.CONTROL_CHANGE, channel, cc, value);
  }

  private int send(int command, int channel, int data1, int data2) {
    if (receiver == null) return 0;
    try {
      receiver.send(new ShortMessage(command, channel, data1, data2), -1);
      return 1;
    } catch (InvalidMidiDataException | IllegalStateException e) {
      return 0;
    }
  }
}
