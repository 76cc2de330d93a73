package com.ibm.di.eventhandler;

import com.ibm.di.entry.Entry;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * <p>
 * The base of an event handler thread: it holds the parameters its host configured,
 * hands each event entry to the host's handler, and stops when exit is requested.
 * </p>
 */
public class Switchboard extends Thread {
   private Map<String, Object>          params = new HashMap<String, Object>();
   private Consumer<Entry>              eventHandler;
   private volatile boolean             exit;

   /**
    * <p>
    * Set the named parameter.
    * </p>
    */
   public void setParam(String name, Object value) {
      params.put(name, value);
   }

   /**
    * <p>
    * Get the named parameter, or null when it is not set.
    * </p>
    */
   public Object getParam(String name) {
      return params.get(name);
   }

   /**
    * <p>
    * True when the parameter debug is set to "true".
    * </p>
    */
   public boolean getDebug() {
      return "true".equals(getParam("debug"));
   }

   /**
    * <p>
    * Register the handler that receives each event entry.
    * </p>
    */
   public void setEventHandler(Consumer<Entry> handler) {
      eventHandler = handler;
   }

   /**
    * <p>
    * Hand the event entry to the registered handler.
    * </p>
    */
   public void dispatchEvent(Entry event) {
      eventHandler.accept(event);
   }

   /**
    * <p>
    * True once exit was requested.
    * </p>
    */
   public boolean exitRequested() {
      return exit;
   }

   /**
    * <p>
    * Log the exit status and request the exit. Called from another thread,
    * it also interrupts this thread's wait.
    * </p>
    */
   public void exitProcess(String status, Exception ex) {
      logmsg(status + (ex == null ? "" : " " + ex));
      exit = true;
      if (Thread.currentThread() != this) {
         interrupt();
      }
   }

   /**
    * <p>
    * Report that the thread started.
    * </p>
    */
   public void threadStarted(Thread thread, Object context) {
      logmsg(thread.getName() + " started");
   }

   /**
    * <p>
    * Report that the thread stopped, with the exception that ended it, if any.
    * </p>
    */
   public void threadStopped(Thread thread, Object context, Exception ex) {
      logmsg(thread.getName() + " stopped" + (ex == null ? "" : ": " + ex));
   }

   /**
    * <p>
    * Print the message, with the thread's name, to standard output.
    * </p>
    */
   public void logmsg(String msg) {
      System.out.println("[" + getName() + "] " + msg);
   }
}
