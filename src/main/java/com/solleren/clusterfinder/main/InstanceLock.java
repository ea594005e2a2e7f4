/*
 * Keeps a single running instance by holding an exclusive OS file lock on the given file for the
 * life of the process. tryAcquire retries opening and locking the file after I/O errors, and stops
 * at once when another process or channel already holds the lock. On success it writes the current
 * PID and start time into the file; when the lock is held elsewhere, the text read back from the
 * file becomes the message. release runs once, either called directly or from a shutdown hook: it
 * unlocks, closes and deletes the file, and the object cannot lock again afterwards.
 */
package com.solleren.clusterfinder.main;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstanceLock {
  /**
   * Three attempts with 500 ms between them means at most two sleeps, so repeated I/O failures
   * give up after about one second plus the attempt time.
   */
  private static final int MAX_ATTEMPTS = 3;
  private static final long RETRY_DELAY_MS = 500L;
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final Logger LOG = LoggerFactory.getLogger(InstanceLock.class);

  private final File lockFile;
  private final AtomicBoolean released = new AtomicBoolean(false);
  private final AtomicBoolean hookRegistered = new AtomicBoolean(false);

  /**
   * channel, lock and randomAccessFile are only touched in synchronized methods; message is
   * volatile because tryAcquire also sets it outside the monitor.
   */
  private FileChannel channel;
  private FileLock lock;
  private RandomAccessFile randomAccessFile;
  private volatile String message;

  public InstanceLock(File lockFile) {
    if (lockFile == null) {
      throw new IllegalArgumentException("Lock file must not be null");
    }
    this.lockFile = lockFile;
  }

  public boolean tryAcquire() {
    // Once released, the object stays unusable, even if the caller tries again.
    if (released.get()) {
      message = "Lock has been released and cannot be reacquired.";
      return false;
    }

    synchronized (this) {
      if (lock != null && lock.isValid()) {
        return true;
      }
    }

    // Clears any earlier message so the default text below applies only when no attempt recorded
    // one.
    message = null;

    for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
      LockResult result = attemptAcquire();
      if (result == LockResult.ACQUIRED) {
        return true;
      }

      // Only TEMPORARY_FAILURE is retried; a lock held elsewhere returns false at once, with its
      // message already set.
      if (result == LockResult.HELD_BY_ANOTHER) {
        return false;
      }

      if (attempt < MAX_ATTEMPTS) {
        try {
          Thread.sleep(RETRY_DELAY_MS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          message = "Lock acquisition interrupted.";
          return false;
        }
      }
    }

    if (message == null) {
      message = "Another instance is already running.";
    }
    return false;
  }

  private enum LockResult {
    ACQUIRED,
    HELD_BY_ANOTHER,
    TEMPORARY_FAILURE
  }

  private synchronized LockResult attemptAcquire() {
    try {
      ensureParentDirectory();

      randomAccessFile = new RandomAccessFile(lockFile, "rw");
      channel = randomAccessFile.getChannel();
      // tryLock does not block; it returns null when another process holds the lock.
      lock = channel.tryLock();

      if (lock == null) {
        // This side's handles are closed before the owner text is read through a separate
        // read-only handle.
        closeResources();
        message = readOwnerInfo();
        return LockResult.HELD_BY_ANOTHER;
      }

      writeOwnerInfo();
      registerShutdownHook();
      return LockResult.ACQUIRED;
    } catch (OverlappingFileLockException e) {
      message = "Lock already held by this JVM.";
      closeResources();
      return LockResult.HELD_BY_ANOTHER;
    } catch (IOException e) {
      message = "Failed to acquire lock: " + e.getMessage();
      closeResources();
      return LockResult.TEMPORARY_FAILURE;
    }
  }

  private String readOwnerInfo() {
    try (RandomAccessFile raf = new RandomAccessFile(lockFile, "r")) {
      long length = raf.length();
      if (length == 0L) {
        return "Another instance is already running.";
      }

      // At most 256 bytes are read, so the int cast stays in range; a 1000-byte file yields its
      // first 256 bytes.
      byte[] data = new byte[(int) Math.min(length, 256L)];
      raf.readFully(data);
      String content = new String(data, StandardCharsets.UTF_8).trim();
      if (!content.isEmpty()) {
        return "Another instance is running:\n" + content;
      }
    } catch (IOException e) {
      // Unable to read metadata; fall back to default message.
    }
    return "Another instance is already running.";
  }

  public String getMessage() {
    return message;
  }

  public synchronized void release() {
    // compareAndSet lets the cleanup steps run once, so an explicit call and the shutdown hook
    // never both perform them.
    if (!released.compareAndSet(false, true)) {
      return;
    }

    releaseFileLock();
    closeResources();
    // The file is deleted only after it is unlocked and closed; if deletion fails, it is scheduled
    // for deletion at JVM exit.
    deleteLockFile();
  }

  public synchronized boolean isLocked() {
    return lock != null && lock.isValid();
  }

  private void ensureParentDirectory() {
    File parent = lockFile.getParentFile();
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
  }

  private void writeOwnerInfo() {
    try {
      if (channel != null && channel.isOpen()) {
        String payload = String.format("PID: %s%nStarted: %s%n", currentPid(),
            LocalDateTime.now().format(TIMESTAMP_FORMAT));
        ByteBuffer buffer = ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8));
        // Writes from the start, then truncates at the bytes just written, so a longer text left
        // by an earlier run leaves no tail.
        channel.position(0L);
        channel.write(buffer);
        channel.truncate(buffer.position());
        channel.force(true);
      }
    } catch (IOException e) {
      // Writing metadata failed; ignore as locking semantics still hold.
    }
  }

  private String currentPid() {
    try {
      var runtime = ManagementFactory.getRuntimeMXBean();
      String name = runtime.getName();
      // A runtime name such as "4321@host" yields "4321"; a name with no '@', or one that starts
      // with it, is returned whole.
      int idx = name.indexOf('@');
      return idx > 0 ? name.substring(0, idx) : name;
    } catch (Exception e) {
      return "unknown";
    }
  }

  private void releaseFileLock() {
    if (lock != null) {
      try {
        if (lock.isValid()) {
          lock.release();
        }
      } catch (Exception e) {
        LOG.error("Error releasing application lock", e);
      } finally {
        lock = null;
      }
    }
  }

  private void closeResources() {
    if (channel != null) {
      try {
        channel.close();
      } catch (Exception e) {
        LOG.error("Error closing lock file channel", e);
      } finally {
        channel = null;
      }
    }

    if (randomAccessFile != null) {
      try {
        randomAccessFile.close();
      } catch (Exception e) {
        LOG.error("Error closing lock file", e);
      } finally {
        randomAccessFile = null;
      }
    }
  }

  private void deleteLockFile() {
    if (lockFile.exists() && !lockFile.delete()) {
      lockFile.deleteOnExit();
    }
  }

  private void registerShutdownHook() {
    // The hook is added at most once per object, however many times attemptAcquire succeeds.
    if (hookRegistered.compareAndSet(false, true)) {
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          release();
        } catch (Exception e) {
          LOG.error("Error in shutdown hook", e);
        }
      }, "SingleInstanceLock-Shutdown"));
    }
  }
}
