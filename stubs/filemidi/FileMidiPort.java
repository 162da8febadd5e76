// MIDI port stand-in: an output port appending raw MIDI bytes to a file, or an input port reading them from a file or FIFO.
package filemidi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

/**
 * Stands in for a hardware MIDI port: an output port appends each message's bytes to the file at
 * path, and an input port starts a reader thread that parses bytes from that file into short
 * messages for every transmitter's receiver. Unlike a hardware port under javax.sound.midi, input
 * skips system exclusive and other system common bytes, so no SysexMessage ever arrives.
 */
public class FileMidiPort implements MidiDevice {
  final String path;
  private final boolean output;
  private final Info info;
  private final List<Receiver> receivers = new CopyOnWriteArrayList<>();
  private final List<Transmitter> transmitters = new CopyOnWriteArrayList<>();
  private OutputStream out; // output port, while open
  private Thread reader; // input port, while open
  private volatile int generation; // bumped on close so an old reader stops
  private boolean open;

  FileMidiPort(String name, String path, boolean output) {
    this.path = path;
    this.output = output;
    this.info = new PortInfo(name, path);
  }

  public Info getDeviceInfo() {
    return info;
  }

  public synchronized void open() throws MidiUnavailableException {
    if (open) return;
    if (output) {
      try {
        out = new FileOutputStream(path, true);
      } catch (IOException e) {
        throw new MidiUnavailableException("cannot open " + path + ": " + e);
      }
    } else {
      int gen = ++generation;
      reader = new Thread(() -> readLoop(gen), "File MIDI In reader");
      reader.setDaemon(true);
      reader.start();
    }
    open = true;
  }

  public synchronized void close() {
    if (!open) return;
    open = false;
    generation++;
    if (reader != null) reader.interrupt(); // also closes a FileChannel blocked in read
    reader = null;
    try {
      if (out != null) out.close();
    } catch (IOException e) {
      // nothing to do
    }
    out = null;
    receivers.clear();
    transmitters.clear();
  }

  public synchronized boolean isOpen() {
    return open;
  }

  public long getMicrosecondPosition() {
    return -1;
  }

  public int getMaxReceivers() {
    return output ? -1 : 0;
  }

  public int getMaxTransmitters() {
    return output ? 0 : -1;
  }

  public Receiver getReceiver() throws MidiUnavailableException {
    if (!output) throw new MidiUnavailableException("input port has no receivers");
    Receiver r = new Rx();
    receivers.add(r);
    return r;
  }

  public List<Receiver> getReceivers() {
    return new ArrayList<>(receivers);
  }

  public Transmitter getTransmitter() throws MidiUnavailableException {
    if (output) throw new MidiUnavailableException("output port has no transmitters");
    Transmitter t = new Tx();
    transmitters.add(t);
    return t;
  }

  public List<Transmitter> getTransmitters() {
    return new ArrayList<>(transmitters);
  }

  // Reads raw MIDI bytes; at end of file polls a regular file (like tail -f) and reopens a FIFO.
  private void readLoop(int gen) {
    ByteBuffer buf = ByteBuffer.allocate(256);
    int status = 0, n = 0, d1 = 0;
    while (gen == generation) {
      try (FileChannel ch = FileChannel.open(Path.of(path))) {
        boolean fifo = !Files.isRegularFile(Path.of(path));
        while (gen == generation) {
          buf.clear();
          int r = ch.read(buf);
          if (r < 0) {
            if (fifo) break;
            Thread.sleep(5);
            continue;
          }
          for (int i = 0; i < r && gen == generation; i++) {
            int b = buf.get(i) & 0xFF;
            if (b >= 0xF8) dispatch(b, 0, 0); // real-time: one byte, at once
            else if (b >= 0xF0) status = 0; // system common / SysEx: skipped
            else if (b >= 0x80) {
              status = b;
              n = 0;
            } else if (status != 0) {
              int len = (status & 0xE0) == 0xC0 ? 1 : 2; // 0xC0-0xDF carry one data byte
              if (n == 0) d1 = b;
              if (++n == len) {
                dispatch(status, d1, len == 2 ? b : 0);
                n = 0; // running status: the status byte stays
              }
            }
          }
        }
      } catch (InterruptedException e) {
        return;
      } catch (IOException e) {
        // missing file or closed by close(): retry shortly unless closed
        try {
          Thread.sleep(5);
        } catch (InterruptedException x) {
          return;
        }
      }
    }
  }

  private void dispatch(int status, int d1, int d2) {
    MidiMessage msg;
    try {
      msg = new ShortMessage(status, d1, d2);
    } catch (InvalidMidiDataException e) {
      return;
    }
    for (Transmitter t : transmitters) {
      Receiver r = t.getReceiver();
      try {
        if (r != null) r.send(msg, -1);
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
  }

  private static class PortInfo extends Info {
    PortInfo(String name, String path) {
      super(name, "filemidi", "raw MIDI bytes via " + path, "1.0");
    }
  }

  private class Rx implements Receiver {
    public void send(MidiMessage msg, long timeStamp) {
      synchronized (FileMidiPort.this) {
        // After the port is closed this drops the message silently, where the Receiver interface
        // lets a closed receiver throw IllegalStateException; closing this receiver also does not
        // stop it from writing while the port stays open.
        if (out == null) return;
        try {
          out.write(msg.getMessage(), 0, msg.getLength());
          out.flush();
        } catch (IOException e) {
          System.err.println("filemidi: cannot write " + path + ": " + e);
        }
      }
    }

    public void close() {
      receivers.remove(this);
    }
  }

  private class Tx implements Transmitter {
    private volatile Receiver receiver;

    public void setReceiver(Receiver receiver) {
      this.receiver = receiver;
    }

    public Receiver getReceiver() {
      return receiver;
    }

    public void close() {
      transmitters.remove(this);
    }
  }
}
