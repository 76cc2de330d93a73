import com.ibm.di.eventhandler.MailboxSwitchboard;

/**
 * <p>
 * Does the host's part for a MailboxSwitchboard: each argument name=value becomes
 * a parameter, each event prints one line, and a line entered or the end of
 * standard input stops the switchboard.
 * </p>
 */
public class MailboxExample {
   public static void main(String[] args) throws Exception {
      MailboxSwitchboard switchboard = new MailboxSwitchboard();
      for (String arg : args) {
         int eq = arg.indexOf('=');
         switchboard.setParam(arg.substring(0, eq), arg.substring(eq + 1));
      }
      switchboard.setEventHandler(event -> System.out.println(
            event.getProperty("mailbox.operation")
            + " subject=" + event.getProperty("mail.subject")
            + " from=" + event.getProperty("mail.from")
            + " to=" + event.getProperty("mail.to")));
      switchboard.start();
      System.in.read();
      switchboard.exitProcess("exit_status=stopped", null);
      switchboard.join();
   }
}
