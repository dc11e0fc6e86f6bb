package com.pelrara.noteslib;

public final class TraceStarter implements Runnable {
   public final Trace trace;

   public TraceStarter(Trace trace) {
      this.trace = trace;
   }

   @Override
   public final void run() {
      // startLoop() must not return; the throw null turns a return into a NullPointerException.
      this.trace.runLogger();
      // not reached: startLoop() does not return normally
      throw null;
   }
}
