package com.pelrara.noteslib;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.logging.Level;

public class Trace {
   static final Level severe = Level.SEVERE;
   static final Level warning = Level.WARNING;
   static final Level info = Level.INFO;
   static final Level config = Level.CONFIG;
   static final Level fine = Level.FINE;
   static final Level finer = Level.FINER;
   static final Level finest = Level.FINEST;
   static final Level traceLevel = finest;
   private Thread loggerThread = null;
   private static Trace instance = new Trace();
   /**
    * Bit mask set through setFlags: 1 enables fine, 2 finer, 4 finest and 0x10000 JNI tracing,
    * while 0x4000 and 0x8000 are read by their own checks.
    */
   static int flags = 0;
   private static boolean obfuscate = true;
   private static boolean releaseLogged = false;
   static final Level minLogLevel;
   boolean notesInitialized = false;
   private LinkedList<Trace.LogRecord> queue = new LinkedList<>();
   private NotesLib notesLib = null;

   Trace() {
   }

   static void logNomad(String message) {
      try {
         // Writes to logcat only when isReleaseBuild() returns false; otherwise it logs a single
         // marker line per process.
         if (!NotesLib.isReleaseBuild()) {
            Log.d("Nomad", message);
         } else if (!releaseLogged) {
            Log.d("Nomad", "Release build");
            releaseLogged = true;
         }
      } catch (NoSuchMethodError e) {
      }

   }

   public static void finerIfEnabled(String tag, String message) {
      if (isFinerEnabled()) {
         instance.log(finer, tag, message);
      }

   }

   public static void info(String tag, String message) {
      instance.log(info, tag, message);
   }

   public static void finestIfEnabled(String tag, String message) {
      if (isFinestEnabled()) {
         instance.log(traceLevel, tag, message);
      }

   }

   public static void logStackElement(StackTraceElement element, int level, String message) {
      instance.enqueueReport(element.getFileName(), element.getMethodName(), element.getLineNumber(), level, message);
   }

   public static void logThrowable(Throwable throwable) {
      // callerElement reads a fixed stack depth, so calling logThrowable through an extra wrapper
      // method shifts which frame is reported.
      logStackElement(instance.callerElement(), 0, Log.getStackTraceString(throwable));
   }

   public static void fineIfEnabled(String tag, String message) {
      if (isFineEnabled()) {
         instance.log(fine, tag, message);
      }

   }

   static boolean isFinerEnabled() {
      return (flags & 2) != 0;
   }

   static boolean isBit15Enabled() {
      return (flags & 0x8000) != 0;
   }

   static boolean isBit14Enabled() {
      return (flags & 0x4000) != 0;
   }

   // Replaces the value by the first three bytes of its SHA-256 hash and its length.
   public static String hashForLog(String value) {
      if (shouldObfuscateLogs() && !TextUtils.isEmpty(value)) {
         String result;
         try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(16);

            for(int i = 0; i < 3; ++i) {
               // %02X formats a negative byte as its unsigned value, so each byte gives exactly
               // two hex digits. A 5-character value therefore becomes six hex digits, a colon and
               // 5.
               builder.append(String.format("%02X", hash[i]));
            }

            builder.append(':').append(value.length());
            result = builder.toString();
         } catch (Exception e) {
            // If hashing fails, the value is fully masked rather than logged as is.
            result = maskForLog(value);
         }

         return result;
      } else {
         return value;
      }
   }

   public static boolean isLoggable(Level level) {
      return level.intValue() >= minLogLevel.intValue();
   }

   static void traceCaller() {
      if (isJniTraceEnabled()) {
         StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
         // Index 1 of the new Throwable's trace is the method that called traceCaller. Cutting
         // five characters drops ".java", so Foo.java with method open gives "Foo::open".
         String fileName = stackTrace[1].getFileName();
         traceJni(fileName.substring(0, fileName.length() - 5) + "::" + stackTrace[1].getMethodName());
      }

   }

   static void traceJni(String tag) {
      if (isJniTraceEnabled()) {
         info(tag, "jniTrace java _impl");
      }

   }

   static boolean isJniTraceEnabled() {
      return (flags & 0x10000) != 0;
   }

   @Keep
   public static boolean shouldObfuscateLogs() {
      return NotesLib.isReleaseBuild() || obfuscate;
   }

   static boolean isFinestEnabled() {
      return (flags & 4) != 0;
   }

   static String maskForLog(String value) {
      return shouldObfuscateLogs() ? "******" : value;
   }

   static void setObfuscate(boolean enabled) {
      obfuscate = enabled;
   }

   static void setFlags(int newFlags) {
      flags = newFlags;
   }

   static boolean isFineEnabled() {
      return (flags & 1) != 0;
   }

   static {
      // The lowest accepted level is FINEST, so every level from FINEST up, which covers all the
      // Trace constants, passes isLoggable and log's check, leaving the filtering to the flag
      // bits.
      minLogLevel = traceLevel;
   }

   private void startLoop() {
      while(true) {
         Trace.LogRecord record;
         synchronized(this) {
            // Waits in a loop so that a wakeup with an empty queue goes back to waiting.
            while (this.queue.size() == 0) {
               try {
                  this.wait();
               } catch (InterruptedException e) {
               }
            }

            record = this.queue.removeFirst();
         }

         try {
            this.deliver(record);
         } catch (Throwable t) {
            // Put the record back and retry once NotesLib is available.
            synchronized(this) {
               // Adding at the head keeps this record ahead of newer ones; the sleep below spaces
               // retries 500 ms apart.
               this.queue.addFirst(record);
            }

            logNomad("Trace::startThread - noteslib not loaded, " + record.tag + " - " + record.message + " - " + t.getLocalizedMessage());

            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   public void log(Level level, String tag, String message) {
      if (level.intValue() >= minLogLevel.intValue()) {
         // Maps java.util.logging levels to native levels: SEVERE and WARNING give 1, INFO 2,
         // CONFIG 3, FINE 4, FINER 5, and FINEST stays 6. The result is never 0, so these records
         // always take the debugMessage path in deliver.
         int nativeLevel = 6;
         if (level.intValue() >= warning.intValue()) {
            nativeLevel = 1;
         } else if (level.intValue() >= info.intValue()) {
            nativeLevel = 2;
         } else if (level.intValue() >= config.intValue()) {
            nativeLevel = 3;
         } else if (level.intValue() >= fine.intValue()) {
            nativeLevel = 4;
         } else if (level.intValue() >= finer.intValue()) {
            nativeLevel = 5;
         }

         Trace.LogRecord record = new Trace.LogRecord(nativeLevel, tag, message);
         synchronized(this) {
            this.queue.addLast(record);
            // The logger thread is started lazily under the same lock, so each instance starts at
            // most one; notify then wakes it if it is waiting.
            if (this.loggerThread == null) {
               this.startThread();
            }

            this.notify();
         }
      }

   }

   public void enqueueReport(String fileName, String methodName, int lineNumber, int level, String message) {
      // Records built here keep level 0, which deliver routes to reportErrorMessage with the file,
      // method, line and report level.
      Trace.LogRecord record = new Trace.LogRecord(fileName, methodName, lineNumber, level, message);
      synchronized(this) {
         this.queue.addLast(record);
         if (this.loggerThread == null) {
            this.startThread();
         }

         this.notify();
      }

   }

   public StackTraceElement callerElement() {
      return Thread.currentThread().getStackTrace()[4];
   }

   void deliver(Trace.LogRecord record) throws Exception {
      if (this.notesLib == null) {
         // If getOrCreate throws, deliver returns normally, and the record, already taken off the
         // queue, is not retried. A null result throws instead, which sends the record back for
         // retry.
         try {
            this.notesLib = NotesLib.getOrCreate();
         } catch (Exception e) {
            return;
         }

         if (this.notesLib == null) {
            throw new Exception("NotesLib not initialized");
         }
      }

      // jniInitThreadForNotes runs once, on the logger thread, before the first native call; a
      // missing UI throws so the record is retried later.
      if (!this.notesInitialized) {
         if (this.notesLib.getUi() == null) {
            throw new Exception("uiInstance not initialized");
         }

         this.notesLib.getUi().jniInitThreadForNotes();
         this.notesInitialized = true;
      }

      if (record.getLevel() == 0) {
         this.notesLib.reportErrorMessage(record.fileName, record.methodName, record.lineNumber, record.reportLevel, record.message);
      } else {
         this.notesLib.debugMessage(record.getLevel(), record.tag, record.message);
      }

   }

   void startThread() {
      this.loggerThread = new Thread(new TraceStarter(this), "LoggerThread");
      this.loggerThread.start();
   }

   public void runLogger() {
      this.startLoop();
      throw null;
   }

   class LogRecord {
      String fileName;
      String methodName;
      int lineNumber;
      int reportLevel;
      String message;
      /**
       * Defaults to 0, marking a report record; leveled records set 1 to 6.
       */
      int level = 0;
      String tag;

      int getLevel() {
         return this.level;
      }

      LogRecord(int level, String tag, String message) {
         this.level = level;
         // A null tag or message becomes the string "null", so the native calls get that text
         // rather than null.
         this.tag = tag == null ? "null" : tag;
         this.message = message == null ? "null" : message;
      }

      LogRecord(String fileName, String methodName, int lineNumber, int reportLevel, String message) {
         this.fileName = fileName == null ? "null" : fileName;
         this.methodName = methodName == null ? "null" : methodName;
         this.lineNumber = lineNumber;
         this.reportLevel = reportLevel;
         this.message = message == null ? "null" : message;
      }
   }
}
