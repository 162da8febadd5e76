// Replacement for the rwmidi library: a real-time sync event (0xF8 clock, 0xFA start, 0xFC stop).
package rwmidi;

public class SyncEvent extends MidiEvent {
  public SyncEvent(int status) {
    super(status, 0, 0);
  }
}
