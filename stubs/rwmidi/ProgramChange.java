// Replacement for the rwmidi library: a program change event.
package rwmidi;

public class ProgramChange extends MidiEvent {
  public ProgramChange(int status, int number) {
    super(status, number, 0);
  }

  public int getNumber() {
    return getData1();
  }
}
