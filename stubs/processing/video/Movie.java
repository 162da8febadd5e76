// Stand-in for the Processing video library's movie player: decoding is handed on to jcodec,
// frames are played on a daemon thread and handed to read() through an atomic buffer swap.
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;
import processing.core.PApplet;
import processing.core.PImage;

/**
 * Plays only the video track, decoded with jcodec on a daemon thread, and offers only loop,
 * available, read and stop; the library's Movie also plays sound and has play, pause, jump and
 * speed.
 */
public class Movie extends PImage {
  private final File file;
  private double fps = 25;
  private boolean ok;
  private final AtomicReference<int[]> fresh = new AtomicReference<>();
  private volatile Thread player;

  public Movie(PApplet parent, String path) {
    this.parent = parent;
    file = new File(path);
    try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
      FrameGrab grab = FrameGrab.createFrameGrab(ch);
      DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
      if (meta != null && meta.getTotalFrames() > 0 && meta.getTotalDuration() > 0)
        fps = meta.getTotalFrames() / meta.getTotalDuration();
      BufferedImage img = AWTUtil.toBufferedImage(grab.getNativeFrame());
      init(img.getWidth(), img.getHeight(), RGB);
      img.getRGB(0, 0, width, height, pixels, 0, width);
      ok = true;
    } catch (Exception e) {
      System.err.println("Movie " + path + " cannot be read: " + e);
    }
  }

  public void loop() {
    if (!ok || player != null) return;
    Thread t = new Thread(this::play, "Movie " + file.getName());
    t.setDaemon(true);
    player = t;
    t.start();
  }

  private void play() {
    long period = (long) (1e9 / fps), next = System.nanoTime();
    try {
      while (player == Thread.currentThread()) {
        try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
          FrameGrab grab = FrameGrab.createFrameGrab(ch);
          Picture pic;
          while (player == Thread.currentThread() && (pic = grab.getNativeFrame()) != null) {
            BufferedImage img = AWTUtil.toBufferedImage(pic);
            int[] buf = new int[width * height];
            img.getRGB(0, 0, width, height, buf, 0, width);
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            fresh.set(buf);
            next += period;
          }
        }
      }
    } catch (InterruptedException e) {
      // stopped
    } catch (Exception e) {
      System.err.println("Movie " + file + " stopped playing: " + e);
    }
  }

  public boolean available() {
    return fresh.get() != null;
  }

  public void read() {
    int[] buf = fresh.getAndSet(null);
    if (buf == null) return;
    loadPixels();
    System.arraycopy(buf, 0, pixels, 0, buf.length);
    updatePixels();
  }

  public void stop() {
    Thread t = player;
    player = null;
    if (t != null) t.interrupt();
  }
}
