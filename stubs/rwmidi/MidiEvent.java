// Replacement for the rwmidi library: a MIDI event (control changes arrive as this class).
package rwmidi;

public class MidiEvent {
  private final int status, data1, data2;

  public MidiEvent(int status, int data1, int data2) {
    this.status = status;
    this.data1 = data1;
    this.data2 = data2;
  }

  public int getStatus() {
    return status;
  }

  public int getData1() {
    return data1;
  }

  public int getData2() {
    return data2;
  }
}
