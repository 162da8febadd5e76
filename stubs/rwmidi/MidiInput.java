// Replacement for the rwmidi library over javax.sound.midi: hands incoming events to plugged methods.
package rwmidi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.Transmitter;

/**
 * Passes on only control change, note-on with velocity above zero, program change, and clock,
 * start and stop messages; note-off, pitch bend, aftertouch, continue and system exclusive
 * messages never reach plugged methods.
 */
public class MidiInput {
  private final MidiDevice device; // null (with transmitter) when the device could not be opened
  private final Transmitter transmitter;
  private final int clockRepeat;
  private final List<Object[]> plugs = new CopyOnWriteArrayList<>(); // {target, method}

  MidiInput(MidiDevice device, Transmitter transmitter, int clockRepeat) {
    this.device = device;
    this.transmitter = transmitter;
    this.clockRepeat = clockRepeat;
    if (transmitter != null) transmitter.setReceiver(new In());
  }

  // Calls target.methodName(event) for each event of the exact class of its one parameter.
  public synchronized void plug(Object target, String methodName) {
    for (Method m : target.getClass().getMethods()) {
      if (!m.getName().equals(methodName) || m.getParameterCount() != 1) continue;
      for (Object[] p : plugs) if (p[0] == target && p[1].equals(m)) return;
      plugs.add(new Object[] {target, m});
      return;
    }
    System.err.println("rwmidi: no public method " + methodName + "(event) in " + target.getClass().getName());
  }

  public void closeMidi() {
    if (transmitter == null) return;
    transmitter.close();
    if (device.getTransmitters().isEmpty()) device.close();
  }

  private void fire(MidiEvent e) {
    for (Object[] p : plugs) {
      Method m = (Method) p[1];
      if (m.getParameterTypes()[0] != e.getClass()) continue;
      try {
        m.invoke(p[0], e);
      } catch (InvocationTargetException x) {
        x.getCause().printStackTrace();
      } catch (Exception x) {
        x.printStackTrace();
      }
    }
  }

  private class In implements Receiver {
    public void send(MidiMessage msg, long timeStamp) {
      byte[] b = msg.getMessage();
      int status = msg.getStatus(), cmd = status & 0xF0;
      int d1 = b.length > 1 ? b[1] & 0xFF : 0, d2 = b.length > 2 ? b[2] & 0xFF : 0;
      if (cmd == 0xB0) fire(new MidiEvent(status, d1, d2));
      else if (cmd == 0x90 && d2 > 0) fire(new Note(status, d1, d2));
      else if (cmd == 0xC0) fire(new ProgramChange(status, d1));
      else if (status == 0xF8) for (int i = 0; i < clockRepeat; i++) fire(new SyncEvent(status));
      else if (status == 0xFA || status == 0xFC) fire(new SyncEvent(status));
    }

    public void close() {
    }
  }
}
