// MIDI port stand-in: offers "File MIDI Out" (midi.out=PATH) and "File MIDI In" (midi.in=PATH) to javax.sound.midi.
package filemidi;

import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class FileMidiDeviceProvider extends MidiDeviceProvider {
  // Static: MidiSystem makes a new provider on each look-up, the ports must outlive it.
  private static FileMidiPort out, in;
  private static final List<FileMidiPort> made = new ArrayList<>(); // every port handed out

  // The properties are read on each call; a port is recreated only when its path changes.
  public MidiDevice.Info[] getDeviceInfo() {
    synchronized (FileMidiDeviceProvider.class) {
      List<MidiDevice.Info> list = new ArrayList<>();
      String o = System.getProperty("midi.out"), i = System.getProperty("midi.in");
      if (o != null) {
        if (out == null || !out.path.equals(o)) made.add(out = new FileMidiPort("File MIDI Out", o, true));
        list.add(out.getDeviceInfo());
      }
      if (i != null) {
        if (in == null || !in.path.equals(i)) made.add(in = new FileMidiPort("File MIDI In", i, false));
        list.add(in.getDeviceInfo());
      }
      return list.toArray(new MidiDevice.Info[0]);
    }
  }

  public boolean isDeviceSupported(MidiDevice.Info info) {
    return port(info) != null;
  }

  public MidiDevice getDevice(MidiDevice.Info info) {
    FileMidiPort p = port(info);
    if (p == null) throw new IllegalArgumentException("not a file MIDI port: " + info);
    return p;
  }

  private static synchronized FileMidiPort port(MidiDevice.Info info) {
    for (FileMidiPort p : made) if (p.getDeviceInfo() == info) return p;
    return null;
  }
}
