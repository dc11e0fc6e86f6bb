/*
 * Runs posted Runnables on at most two lazily started worker threads, each of which calls
 * jniInitThreadForNotes once and then loops taking tasks. Tasks wait in the pending list, whose
 * monitor guards the list and the waiting slots. A worker stores itself in m_waitingThreads while
 * idle and clears that slot when it takes a task. Worker 0 takes tasks in arrival order,
 * prioritized or not, while worker 1 only takes non-prioritized ones, so prioritized tasks run
 * only on worker 0.
 */
package com.pelrara.noteslib;

import java.util.ArrayList;

public class MessageQueue implements Runnable {
   private static MessageQueue instance = null;
   private int m_threadCount = 0;
   private Thread[] m_threads;
   private Thread[] m_waitingThreads;
   private final ArrayList<MessageQueue.QueuedTask> pending;

   private MessageQueue() {
      this.m_threads = new Thread[2];
      this.m_waitingThreads = new Thread[2];
      this.pending = new ArrayList<>();
   }

   public static MessageQueue getInstance() {
      if (instance == null) {
         instance = new MessageQueue();
      }

      return instance;
   }

   public void post(Runnable task, boolean prioritized) {
      synchronized(this.pending) {
         this.pending.add(new MessageQueue.QueuedTask(task, prioritized));
         // Prioritized tasks are left to the first worker thread while it is busy.
         if (!prioritized || this.m_waitingThreads[0] != null || this.m_threads[0] == null) {
            // notifyAll rather than notify, since a single notify could wake only worker 1, which
            // would skip the prioritized task.
            if (prioritized && this.m_waitingThreads[0] != null) {
               this.pending.notifyAll();
               return;
            }

            Thread waiting = null;
            for (int i = 0; i < this.m_waitingThreads.length; i++) {
               if (this.m_waitingThreads[i] != null) {
                  waiting = this.m_waitingThreads[i];
                  break;
               }
            }

            // With no idle worker, a new one starts while fewer than two exist; otherwise the task
            // stays queued for whichever worker finishes first. Example: the first post on a fresh
            // queue starts SendMessageQueue-0.
            if (waiting == null) {
               if (this.m_threadCount < 2) {
                  Thread thread = new Thread(this, "SendMessageQueue-" + this.m_threadCount);
                  this.m_threads[this.m_threadCount++] = thread;
                  thread.start();
               }
               return;
            }

            // Wakes one waiting worker; either worker can take a non-prioritized task.
            this.pending.notify();
         }
      }
   }

   @Override
   public void run() {
      Thread current = Thread.currentThread();
      int index = 0;

      while(true) {
         if (index >= this.m_threads.length) {
            index = -1;
            break;
         }

         if (this.m_threads[index] == current) {
            break;
         }

         ++index;
      }

      // The first worker thread takes any task, the others only non-prioritized ones.
      boolean takesAny = index == 0;
      NotesLib.getInstance().getUi().jniInitThreadForNotes();

      while(true) {
         MessageQueue.QueuedTask next = null;
         synchronized(this.pending) {
            if (this.pending.size() > 0) {
               if (takesAny) {
                  next = this.pending.remove(0);
               } else {
                  for (int i = 0; i < this.pending.size(); i++) {
                     if (!this.pending.get(i).prioritized) {
                        next = this.pending.remove(i);
                        break;
                     }
                  }
               }
            }

            if (next == null) {
               this.m_waitingThreads[index] = current;
               try {
                  this.pending.wait();
               } catch (InterruptedException e) {
               }
               continue;
            }

            this.m_waitingThreads[index] = null;
         }

         // Runs outside the lock so posts and the other worker are not blocked for the length of
         // the task.
         next.task.run();
      }
   }

   private class QueuedTask {
      Runnable task;
      boolean prioritized;

      QueuedTask(Runnable task, boolean prioritized) {
         this.task = task;
         this.prioritized = prioritized;
      }
   }
}
