// Replacement for the rwmidi library: a note-on event with velocity > 0.
package rwmidi;

public class Note extends MidiEvent {
  public Note(int status, int pitch, int velocity) {
    super(status, pitch, velocity);
  }

  public int getPitch() {
    return getData1();
  }
}
