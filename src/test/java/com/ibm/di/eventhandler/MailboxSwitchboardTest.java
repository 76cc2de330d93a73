/*
 * Tests a MailboxSwitchboard against an in-process GreenMail server that offers SMTP, POP3 and
 * IMAP. Each test configures and starts a switchboard through start, sends mail through GreenMail,
 * and reads the entries its handler puts on a blocking queue. setUp redirects standard output into
 * a buffer so that logged messages can be asserted. tearDown stops the switchboard and restores
 * the output. Every test calls start, which tearDown relies on, since it uses the switchboard
 * field.
 */
package com.ibm.di.eventhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.di.entry.Entry;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class MailboxSwitchboardTest {
   @Rule
   public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP_POP3_IMAP);

   private final BlockingQueue<Entry> events = new LinkedBlockingQueue<Entry>();
   private final ByteArrayOutputStream log = new ByteArrayOutputStream();
   /**
    * start reads this field when it registers the handler, so a test that replaces it must do so
    * before calling start.
    */
   private Consumer<Entry> handler = events::add;
   private PrintStream stdout;
   private MailboxSwitchboard switchboard;

   @BeforeClass
   public static void pointJavaMailAtGreenMail() {
      // These are set once for the class, so that sessions built from the System properties, such
      // as the second Store in the IMAP test, connect to GreenMail's test ports instead of the
      // protocol defaults.
      System.setProperty("mail.imap.port", String.valueOf(ServerSetupTest.IMAP.getPort()));
      System.setProperty("mail.pop3.port", String.valueOf(ServerSetupTest.POP3.getPort()));
   }

   @Before
   public void setUp() {
      // The login user and password secret match the mailUser and mailPassword parameters that
      // start sets.
      greenMail.setUser("to@localhost", "user", "secret");
      stdout = System.out;
      // Autoflush is on so that each println reaches the buffer at once and the log assertions see
      // it.
      System.setOut(new PrintStream(log, true));
   }

   @After
   public void tearDown() throws Exception {
      switchboard.exitProcess("exit_status=stopped", null);
      // The timeout keeps a switchboard that fails to stop from hanging the whole suite.
      switchboard.join(5000);
      System.setOut(stdout);
   }

   private void start(String protocol, String folder, String pollInterval) {
      switchboard = new MailboxSwitchboard();
      switchboard.setParam("mailProtocol", protocol);
      switchboard.setParam("mailServer", "127.0.0.1");
      switchboard.setParam("mailUser", "user");
      switchboard.setParam("mailPassword", "secret");
      switchboard.setParam("mailFolder", folder);
      switchboard.setParam("pollInterval", pollInterval);
      switchboard.setEventHandler(handler);
      switchboard.start();
   }

   private void send(String subject) {
      GreenMailUtil.sendTextEmailTest("to@localhost", "from@localhost", subject, "body");
   }

   private Entry next() throws InterruptedException {
      // Waits up to 10 seconds; a null result means nothing was dispatched in that time and fails
      // the test.
      Entry event = events.poll(10, TimeUnit.SECONDS);
      assertNotNull("no event dispatched", event);
      return event;
   }

   @Test
   public void imapDispatchesNewAndDeletedMail() throws Exception {
      start("imap", "INBOX", "1");
      // let the switchboard open the folder first, so the mail arrives as new
      Thread.sleep(1500);
      send("hello");
      Entry added = next();
      assertEquals("NEW", added.getProperty("mailbox.operation"));
      assertEquals("hello", added.getProperty("mail.subject"));
      assertEquals("from@localhost", added.getProperty("mail.from").toString());
      assertEquals("to@localhost", added.getProperty("mail.to").toString());
      Message message = (Message)added.getProperty("mailbox.message");
      assertEquals("from@localhost", switchboard.getFrom(message).getAddress());
      assertEquals("to@localhost", switchboard.getTo(message).getAddress());

      // A separate IMAP session flags message 1 as deleted and expunges it by closing with true,
      // so the switchboard should report a DELETED event.
      Store other = Session.getInstance(System.getProperties()).getStore("imap");
      other.connect("127.0.0.1", "user", "secret");
      Folder inbox = other.getFolder("INBOX");
      inbox.open(Folder.READ_WRITE);
      inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
      inbox.close(true);
      other.close();
      assertEquals("DELETED", next().getProperty("mailbox.operation"));
   }

   @Test
   public void pop3DispatchesExistingMailEachCycle() throws Exception {
      send("hello");
      // The mail is sent before start, so it is reported as EXISTING, and with interval 1 the same
      // mail is expected again on the next cycle.
      start("pop3", "INBOX", "1");
      assertEquals("EXISTING", next().getProperty("mailbox.operation"));
      Entry again = next();
      assertEquals("EXISTING", again.getProperty("mailbox.operation"));
      assertEquals("hello", again.getProperty("mail.subject"));
   }

   @Test
   public void missingFolderEndsTheThreadWithItsName() throws Exception {
      // The folder Missing does not exist, so the thread is expected to end without dispatching
      // anything and to log the message.
      start("imap", "Missing", "1");
      switchboard.join(10000);
      assertFalse(switchboard.isAlive());
      assertTrue(events.isEmpty());
      assertTrue(log.toString(), log.toString().contains("The mail folder Missing does not exist."));
   }

   @Test
   public void handlerFailureIsLoggedAndTheNextMailDispatched() throws Exception {
      handler = event -> {
         if ("first".equals(event.getProperty("mail.subject"))) {
            throw new IllegalStateException("handler failed");
         }
         events.add(event);
      };
      send("first");
      send("second");
      // Interval 60 keeps the run to one cycle within the wait: first throws in the handler, and
      // second must still arrive.
      start("pop3", "INBOX", "60");
      assertEquals("second", next().getProperty("mail.subject"));
      assertTrue(log.toString(), log.toString().contains(
            "Failed to dispatch the mailbox EXISTING event: java.lang.IllegalStateException: handler failed"));
   }

   @Test
   public void hostStopEndsALongWaitAndClosesTheStore() throws Exception {
      send("hello");
      start("pop3", "INBOX", "600");
      Store store = (Store)next().getProperty("mailbox.store");
      // This is called from the test thread, so exitProcess also interrupts the switchboard's 600
      // wait, and join returns well before it.
      switchboard.exitProcess("exit_status=stopped", null);
      switchboard.join(5000);
      assertFalse(switchboard.isAlive());
      assertFalse(store.isConnected());
   }
}
