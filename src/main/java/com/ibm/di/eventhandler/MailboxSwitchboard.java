package com.ibm.di.eventhandler;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.ResourceHash;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountEvent;
import javax.mail.event.MessageCountListener;
import javax.mail.internet.InternetAddress;

public class MailboxSwitchboard extends Switchboard implements MessageCountListener {
   // copyright
   private static final String COPYRIGHT
          = "Licensed Materials - Property of IBM \n"
          + "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n"
          + "US Government Users Restricted Rights - Use, duplication or \n"
          + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

   private static final String PROPERTIES_FILE = "mailboxeventhandler";
   
   private Session                      session;
   private Store                        store;
   private Folder                       folder;
   private int                          pollInterval;
   private String                       protocol;

   private static ResourceHash sResHash = null;
   static {
      sResHash = new ResourceHash(PROPERTIES_FILE);
   }

   /**
    * Constructor.
    */
   public MailboxSwitchboard() {
      // make sure the thread has a name for debugging purposes
      setName("MailboxSwitchboard");
   }

   /**
    * <p>
    * Invoked to start this mailbox switchboard.
    * </p>
    */
   public void run() {
      // where the mailbox polling starts.
      Exception exception = null;
      threadStarted(this, null);
      try {
         connectServer();
         pollMailbox();
      } catch (InterruptedException ex) {
         // not important for graceful stop.
      } catch (Exception ex) {
         exitProcess("exit_status=failed", ex);
         exception = ex;
      }
      // close runs after both normal and failed polling, before the stop is reported.
      close();
      threadStopped(this, null, exception);
   }

   /**
    * <p>
    * Initialize the connection to the mail server.
    * </p>
    */
   public void connectServer() throws Exception {
      String           interval;

      // Get the JavaMail session.
      session = Session.getInstance(System.getProperties(), null);

      // Set this to true to debug JavaMail.
      if (getDebug()) {
         session.setDebug(true);
      }

      // Get a Store object for the configured protocol.
      protocol = (String)getParam("mailProtocol");
      store = session.getStore(protocol);

      // Connect to the mail server and look up the folder
      // specified in the mailFolder property.
      store.connect((String)getParam("mailServer"),
                    (String)getParam("mailUser"),
                    (String)getParam("mailPassword"));
      folder = store.getFolder((String)getParam("mailFolder"));
      // A missing folder aborts the connection with a localized message naming the configured
      // folder.
      if (folder == null || !folder.exists()) {
         throw new Exception(sResHash.getString(
               "EVENTHANDLER.MAILBOX.FOLDERNOTEXIST.EXCEP",
               getParam("mailFolder")));
      }
      // Open the folder in READ_WRITE mode.
      folder.open(Folder.READ_WRITE);

      // Get the poll interval.
      interval = (String)getParam("pollInterval");
      // A missing pollInterval falls back to 60 seconds; a non-numeric value throws here and ends
      // run through the failure path.
      if (interval == null) {
         interval = "60";
      }
      pollInterval = Integer.parseInt(interval);

      return;
   }

   /**
    * <p>
    * Poll the mailbox to look for event.
    * </p>
    */
   public void pollMailbox() throws Exception {

      // Add a listener to monitor message changes.
      if (protocol.equalsIgnoreCase("imap")) {
         // The listener is registered once, before the loop, and the first check waits one full
         // interval.
         folder.addMessageCountListener(this);
         Thread.sleep(pollInterval * 1000);
      }

      // Wait for message events and handle them until
      // exit is requested.
      while (!exitRequested()) {
         // IMAP has been taken care by
         // Messages Added and Messages Removed handler.
         folder.getMessageCount();
         // POP has no count listener, so each cycle closes the store and reconnects, which
         // re-reads every parameter and reopens the folder; every message still in it is then
         // dispatched again as EXISTING. For IMAP the getMessageCount call above is what lets the
         // server's pending changes fire messagesAdded and messagesRemoved on this thread.
         if (!protocol.equalsIgnoreCase("imap")) {
            store.close();
            connectServer();
            pollPOP();
         }
         // The interval is in seconds, so the default 60 gives a 60000 ms sleep.
         Thread.sleep(pollInterval * 1000);
      }
   }

   /**
    * <p>
    * Poll the mailbox to look for event.
    * </p>
    */
   public void pollPOP() throws Exception {
      Message messages[] = folder.getMessages();
      // The exit check runs per message, so a stop does not wait for the whole folder.
      for (int i = 0; i < messages.length && !exitRequested(); i++) {
         handleEvent(messages[i], "EXISTING");
      }
   }

   /**
    * <p>
    * Close the open folder without expunging, then the store.
    * </p>
    */
   public void close() {
      try {
         if (folder != null && folder.isOpen()) {
            folder.close(false);
         }
         if (store != null) {
            store.close();
         }
      } catch (MessagingException ex) {
         logmsg(ex.toString());
      }
   }

   /**
    * <p>
    * Provide the getter method for the From
    * property of the mail message.
    * </p>
    */
   public InternetAddress getFrom(Message message) throws MessagingException
   {
         return (InternetAddress)message.getFrom()[0];
   }

   /**
    * <p>
    * Provide the getter method for the To
    * property of the mail message.  This
    * returns the first To recipient.
    * </p>
    */
   public InternetAddress getTo(Message message) throws MessagingException
   {
         return (InternetAddress)message.getRecipients(Message.RecipientType.TO)[0];
   }

   /**
    * <p>
    * Provide the getter method for the Subject
    * property of the mail message.
    * </p>
    */
   public String getSubject(Message message) throws MessagingException
   {
         return message.getSubject();
   }

   /**
    * <p>
    * This will be triggers when mail is deleted
    * </p>
    */
   public void messagesRemoved(MessageCountEvent event) {
      // Removed messages may already be expunged, so header reads can fail and land in the
      // exception-valued properties.
      for (Message message : event.getMessages()) {
         handleEvent(message, "DELETED");
      }
   }

   /**
    * <p>
    * This will be triggered when new mails are added in mailbox
    * </p>
    */
   public void messagesAdded(MessageCountEvent event) {
      for (Message message : event.getMessages()) {
         handleEvent(message, "NEW");
      }
   }

   /**
    * <p>
    * Handle mailbox events.
    * </p>
    *
    * @param message the mail message.
    * @param operation the mailbox operation.
    */
   @SuppressWarnings("unchecked") public void handleEvent(Message message, String operation) {

      // bailout if exit requested.
      if (exitRequested()) {
         // Events that arrive after exit is requested are dropped without dispatch.
         return;
      }

      // setup mailbox event.
      Entry event = new Entry();
      event.setProperty("event.originator", this);
      event.setProperty("mailbox.session", session);
      event.setProperty("mailbox.store", store);
      event.setProperty("mailbox.folder", folder);
      event.setProperty("mailbox.operation", operation);

      if (message != null) {
         event.setProperty("mailbox.message", message);

         // Each header is read on its own; a failure stores the exception as the property value,
         // so the others are still filled.
         try {
            event.setProperty("mail.subject",message.getSubject());
         } catch (Exception e) {
            event.setProperty("mail.subject", e);
         }

         try {
            Address in[] = message.getFrom();
            // Only the first address is kept; with none, the property is left unset.
            if (in != null && in.length > 0) {
               event.setProperty("mail.from", in[0]);
            }
         } catch (Exception e) {
            event.setProperty("mail.from", e);
         }

         try {
            Address out[] = message.getRecipients(Message.RecipientType.TO);
            if (out != null && out.length > 0) {
               event.setProperty("mail.to", out[0]);
            }
         } catch (Exception e) {
            event.setProperty("mail.to", e);
         }
      }

      // dispatch mailbox event.
      try {
         // Dispatch failures are logged, not rethrown, so polling and listener callbacks keep
         // going.
         dispatchEvent(event);
      } catch (Exception e) {
         logmsg(sResHash.getString(
               "EVENTHANDLER.MAILBOX.HANDLEEVENT.EXCEP", new Object[]{operation, e.toString()}));
      }
   }


   /**
    * Get the current version of this class.
    *
    * @return version, build and date.
    */
   public String getVersion() {

       return("2.1-di6.1.1 1.15 2006/08/22");
   }

}
